/*
 * Handles post-registration accounts entries in their collection: plain insert, replace and delete
 * by id, plus reads through an aggregation pipeline. The pipeline joins each entry to its sales
 * entry and to that sale's company, building and flat. aggregateDocs() builds the join stages and
 * both read methods reuse them. The list method places its filter after the joins because it
 * filters on joined fields, while the single lookup places its _id match first. All methods share
 * conn, which close() closes.
 */
package drasatro.portal.managers;

import com.mongodb.BasicDBList;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.PostRegistrationAccountsEntry;

public class PostRegistrationAccountsEntryManager implements AutoCloseable, QueryAggregateWrapper {
	private PortalDatabaseConnection conn = null;
	
	public PostRegistrationAccountsEntryManager() {
		conn = new PortalDatabaseConnection();
	}
	
	public PostRegistrationAccountsEntryManager(PortalDatabaseConnection conn) {
		// The given connection is kept as is and is closed by close().
		this.conn = conn;
	}
	
	public void addPostRegistrationAccountsEntry(PostRegistrationAccountsEntry entry) {
		MongoCollection<PostRegistrationAccountsEntry> collection = 
				conn.database().getCollection("post-registration-accounts-entries", PostRegistrationAccountsEntry.class);
				
		// The entry is inserted as given, with no duplicate check.
		collection.insertOne(entry);
		DrasatroPortalApplication.log("Added post registration payment entry document: " + entry, getClass());
	}
	
	public void editPostRegistrationAccountsEntry(PostRegistrationAccountsEntry entry) {
		// Keep the joined sales entry object out of the stored document
		entry.setSalesEntryObject(null);
		
		// The caller's object is modified above, so entry no longer carries its joined sales entry
		// once this method returns.
		MongoCollection<PostRegistrationAccountsEntry> collection = 
				conn.database().getCollection("post-registration-accounts-entries", PostRegistrationAccountsEntry.class);
		
		Document where = new Document("_id", entry.getId());
		// Replaces the whole stored document. If no document has this _id, nothing happens.
		collection.replaceOne(where, entry);
		
		DrasatroPortalApplication.log("Replaced post registration payment entry document with where criteria: " + where + 
				" with data: " + entry, getClass());
	}
	
	public void deletePostRegistrationPaymentEntry(String id) {
		deletePostRegistrationPaymentEntry(new ObjectId(id));
	}
	
	public void deletePostRegistrationPaymentEntry(ObjectId id) {
		MongoCollection<PostRegistrationAccountsEntry> collection = 
				conn.database().getCollection("post-registration-accounts-entries", PostRegistrationAccountsEntry.class);
		
		Document where = new Document("_id", id);
		collection.deleteOne(where);
		
		DrasatroPortalApplication.log("Deleted post registration payment entry document with where criteria: " + where, getClass());
	}
	
	/**
	 * Every argument is optional, and a null or blank value adds no condition, so passing all
	 * nulls returns every entry. flatNo is a case-insensitive prefix, company and buildings become
	 * $in sets, wing must equal the stored value exactly (including case), and flatID is converted
	 * to an ObjectId, which throws when it is not valid hex.
	 */
	public List<PostRegistrationAccountsEntry> getPostRegistrationAccountsEntriesList(
			String flatNo, List<ObjectId> company, List<ObjectId> buildings, String wing, String flatID) {
		
		MongoCollection<PostRegistrationAccountsEntry> collection = 
				conn.database().getCollection("post-registration-accounts-entries", PostRegistrationAccountsEntry.class);
		
		Document query = new Document();
		
		if (flatNo != null && !flatNo.strip().isEmpty()) {
			query = query.append("salesEntryObject.flatObject.flatNo", 
					new Document("$regex", "^" + Pattern.quote(flatNo.strip()))
							.append("$options", "i"));
		}
		
		if (company != null && !company.isEmpty()) {
			BasicDBList companies = new BasicDBList();
			companies.addAll(company);
			query = query.append("salesEntryObject.companyID", new Document("$in", companies));
		}
		
		if (buildings != null && !buildings.isEmpty()) {
			BasicDBList buildingsList = new BasicDBList();
			buildingsList.addAll(buildings);
			query = query.append("salesEntryObject.buildingID", new Document("$in", buildingsList));
		}
		
		if (wing != null && !wing.strip().isEmpty()) {
			query = query.append("salesEntryObject.flatObject.wing", wing);
		}
		
		if (flatID != null && !flatID.strip().isEmpty()) {
			query = query.append("salesEntryObject.flatID", new ObjectId(flatID));
		}
		
		// The $match must follow the join stages because every condition names a salesEntryObject
		// field, and those fields exist only after $lookup has added them.
		Document match = new Document("$match", query);
		
		// Entries are ordered by sale date, then company, then building. Entries whose sale was
		// not found lack these fields and come first in ascending order.
		Document sort = new Document("salesEntryObject.salesDate", 1)
				.append("salesEntryObject.companyID", 1)
				.append("salesEntryObject.buildingID", 1);
		sort = new Document("$sort", sort);
		
		List<Document> aggregate = new ArrayList<>();
		aggregate.addAll(aggregateDocs());
		aggregate.add(match);
		aggregate.add(sort);
		
		List<PostRegistrationAccountsEntry> list = new ArrayList<>();
		DrasatroPortalApplication.log("Executed aggregate queries: " + aggregate, getClass());
		// into() fills list with every result. allowDiskUse lets the $lookup and $sort stages use
		// temporary disk space for large inputs.
		collection.aggregate(aggregate).allowDiskUse(true).into(list);
		
		return list;
	}
	
	
	public PostRegistrationAccountsEntry fromID(String id) {
		return fromID(new ObjectId(id));
	}
	
	public PostRegistrationAccountsEntry fromID(ObjectId id) {
		MongoCollection<PostRegistrationAccountsEntry> collection = 
				conn.database().getCollection("post-registration-accounts-entries", PostRegistrationAccountsEntry.class);
		
		// Matching _id before the joins means only one entry goes through the lookups instead of
		// the whole collection.
		Document match = new Document("$match", new Document("_id", id));
		
		List<Document> aggregate = new ArrayList<>();
		aggregate.add(match);
		aggregate.addAll(aggregateDocs());
		
		DrasatroPortalApplication.log("Executed aggregate queries: " + aggregate, getClass());
		// first() returns null when no entry has this id.
		return collection.aggregate(aggregate).allowDiskUse(true).first();
	}
	
	@Override
	public List<Document> aggregateDocs() {
		// Joins the sales entry whose _id equals salesEntryID. $lookup always produces an array,
		// which the next $unwind turns into a single embedded document.
		Document doc1 = new Document("$lookup", 
				new Document("from", "sales-entries")
					.append("localField", "salesEntryID")
					.append("foreignField", "_id")
					.append("as", "salesEntryObject")
				);
		// preserveNullAndEmptyArrays keeps entries whose sale is missing, with salesEntryObject
		// absent, instead of dropping them from the results.
		Document doc2 = new Document("$unwind", 
				new Document("path", "$salesEntryObject")
					.append("preserveNullAndEmptyArrays", true));
		// The field is set to null rather than removed, so it is still present in each result.
		Document doc3 = new Document ("$set", new Document("salesEntryObject.buyers", null));
		
		// The company and building are joined into fields nested inside salesEntryObject. Each is
		// then unwound to a single document under the same keep-missing rule.
		Document doc4 = new Document("$lookup", 
				new Document("from", "companies")
					.append("localField", "salesEntryObject.companyID")
					.append("foreignField", "_id")
					.append("as", "salesEntryObject.companyObject")
				);
		
		Document doc5 = new Document("$unwind",
				new Document("path", "$salesEntryObject.companyObject")
					.append("preserveNullAndEmptyArrays", true)
				);
		
		Document doc6 = new Document("$lookup",
				new Document("from", "buildings")
					.append("localField", "salesEntryObject.buildingID")
					.append("foreignField", "_id")
					.append("as", "salesEntryObject.buildingObject")
				);
		
		Document doc7 = new Document("$unwind", 
				new Document("path", "$salesEntryObject.buildingObject")
					.append("preserveNullAndEmptyArrays", true));
		
		// These $set stages, together with the three after the flat join, overwrite further object
		// fields inside the joined documents with null, so results carry those fields as null
		// whatever the stored documents held under those names.
		Document doc8 = new Document("$set", new Document("salesEntryObject.buildingObject.companyObject", null));
		Document doc9 = new Document("$set", new Document("salesEntryObject.approvedByUser", null));
		
		// The flat is joined last; its flatNo and wing are the fields the list filter checks.
		Document doc10 = new Document("$lookup",
				new Document("from", "flats")
				.append("localField", "salesEntryObject.flatID")
				.append("foreignField", "_id")
				.append("as", "salesEntryObject.flatObject")
			);
		
		Document doc11 = new Document("$unwind",
				new Document("path", "$salesEntryObject.flatObject")
					.append("preserveNullAndEmptyArrays", true)
				);
		
		Document doc12 = new Document ("$set", new Document("salesEntryObject.flatObject.flatTypeObject", null));
		Document doc13 = new Document ("$set", new Document("salesEntryObject.flatObject.companyObject", null));
		Document doc14 = new Document ("$set", new Document("salesEntryObject.flatObject.buildingObject", null));
		
		return List.of(doc1, doc2, doc3, doc4, doc5, doc6, doc7, doc8, doc9, doc10, doc11, doc12, doc13, doc14);
	}
	

	@Override
	public void close() throws Exception {
		if (conn != null) conn.close();
	}
}
