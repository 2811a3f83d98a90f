/*
 * Stores, checks and queries flat documents. Additions and edits go to the "flats" collection
 * after a duplicate check on flat number and wing within the same building and company. Deleting a
 * flat first removes its sales entries. List and id lookups read from "flatsView" instead of
 * "flats". All calls share the connection in conn, which close() closes.
 */
package drasatro.portal.managers;

import com.mongodb.BasicDBList;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.Flat;
import drasatro.portal.entities.SalesEntry;

public class FlatManager implements AutoCloseable, QueryAggregateWrapper {
	
	private PortalDatabaseConnection conn = null;
	
	public FlatManager() {
		this.conn = new PortalDatabaseConnection();
	}
	
	public FlatManager(PortalDatabaseConnection conn) {
		// A null argument falls back to a new connection, so conn is never null afterwards. A
		// connection that is passed in is still closed by close().
		this.conn = conn != null ? conn : new PortalDatabaseConnection();
	}

	/**
	 * A flat already exists when a document has the same flatNo and wing, each compared whole and
	 * case-insensitively after stripping, plus an identical buildingID and companyID. Flat "101"
	 * in wing "A" clashes with "101"/"a" in the same building, but not with "101"/"A" in another
	 * building. getFlatNo() and getWing() must be non-null.
	 */
	private boolean flatExistsForAdd(Flat flat) {
		MongoCollection<Flat> collection = 
				conn.database().getCollection("flats", Flat.class);
		
		Document query = new Document(
				"flatNo", 
				new Document("$regex", "^" + Pattern.quote(flat.getFlatNo().strip()) + "$")
					.append("$options", "i")
				).append(
					"wing", 
					new Document("$regex", "^" + Pattern.quote(flat.getWing().strip()) + "$")
						.append("$options", "i")
				)
				.append("buildingID", flat.getBuildingID())
				.append("companyID", flat.getCompanyID());
		
		DrasatroPortalApplication.log("Executed query: " + query.toJson(), getClass());
		return collection.countDocuments(query) > 0;
	}
	
	/**
	 * Applies the same four-field match as the add check but ignores a hit whose id equals the
	 * flat's own. Re-saving a flat unchanged therefore passes, while moving it onto another flat's
	 * number and wing fails.
	 */
	private boolean flatExistsForEdit(Flat flat) {
		MongoCollection<Flat> collection = 
				conn.database().getCollection("flats", Flat.class);
		
		Document query = new Document(
				"flatNo", 
				new Document("$regex", "^" + Pattern.quote(flat.getFlatNo().strip()) + "$")
					.append("$options", "i")
				).append(
					"wing", 
					new Document("$regex", "^" + Pattern.quote(flat.getWing().strip()) + "$")
						.append("$options", "i")
				)
				.append("buildingID", flat.getBuildingID())
				.append("companyID", flat.getCompanyID());
		
		Flat existingFlat = collection.find(query).first();
		
		DrasatroPortalApplication.log("Executed query: " + query.toJson(), getClass());
		if (existingFlat != null) {
			ObjectId existingFlatID = existingFlat.getId();
			return !existingFlatID.equals(flat.getId());
		}
		
		return false;
	}
	
	public void addFlat(Flat flat) {
		if (flatExistsForAdd(flat)) {
			throw new RuntimeException("Flat no \"" + flat.getFlatNo() +"\" already exists");
		}
		
		MongoCollection<Flat> collection = 
				conn.database().getCollection("flats", Flat.class);
		
		collection.insertOne(flat);
		
		DrasatroPortalApplication.log("Added flat document: " + flat, getClass());
	}
	
	public void editFlat(Flat flat) {
		if (flatExistsForEdit(flat)) {
			throw new RuntimeException("Flat no \"" + flat.getFlatNo() +"\" already exists");
		}
		
		MongoCollection<Flat> collection = 
				conn.database().getCollection("flats", Flat.class);
		
		Document where = new Document("_id", flat.getId());
		// Replaces the whole stored document. The duplicate check above has already run, so a
		// clash throws before this write.
		collection.replaceOne(where, flat);
		
		DrasatroPortalApplication.log("Replaced flat document with where criteria: " + where + 
				" with data: " + flat, getClass());
	}
	
	public void deleteFlat(String id) {
		this.deleteFlat(new ObjectId(id));
	}
	
	/**
	 * Sales entries that reference the flat by flatID are deleted before the flat itself. If the
	 * second step fails, those sales entries are already gone.
	 */
	public void deleteFlat(ObjectId id) {
		MongoCollection<SalesEntry> salesEntriesCollection = 
				conn.database().getCollection("sales-entries", SalesEntry.class);
		
		Document where = new Document("flatID", id);
		salesEntriesCollection.deleteMany(where);
		
		DrasatroPortalApplication.log("Deleted sales entries document with where criteria: " + where, getClass());
		
		MongoCollection<Flat> collection = 
				conn.database().getCollection("flats", Flat.class);
		where = null;
		where = new Document("_id", id);
		collection.deleteOne(where);
		
		DrasatroPortalApplication.log("Deleted flat document with where criteria: " + where, getClass());
	}
	
	/**
	 * buildings and companies are required and are not null-checked. Each becomes an $in filter,
	 * so an empty list matches no flats at all rather than meaning "no filter". no is an optional
	 * case-insensitive prefix on flatNo.
	 */
	public List<Flat> getFlatsList(String no, List<ObjectId> buildings, List<ObjectId> companies) {
		MongoCollection<Flat> collection = 
				conn.database().getCollection("flatsView", Flat.class);
		
		Document sort = new Document("flatNo", 1)
				.append("buildingID", 1)
				.append("companyID", 1);
		
		BasicDBList buildingsList = new BasicDBList();
		BasicDBList companiesList = new BasicDBList();
		for (ObjectId building : buildings) {
			buildingsList.add(building);
		}
		
		for (ObjectId company : companies) {
			companiesList.add(company);
		}
		
		Document query = new Document("companyID", new Document("$in", companiesList));
		query = query.append("buildingID", new Document("$in", buildingsList));
		
		if (no != null && !no.strip().isEmpty()) {
			query = query.append("flatNo", new Document("$regex", "^" + Pattern.quote(no.strip()))
					.append("$options", "i"));
		}
		
		List<Flat> list = new ArrayList<>();
		Consumer<Flat> consumer = flat -> {
			list.add(flat);
		};
		
		// Sorting uses flatNo, then buildingID, then companyID. flatNo is compared as text, so
		// "101" comes before "11", which comes before "2". allowDiskUse lets the server spill the
		// sort to disk when it exceeds its memory limit.
		collection.find(query)
				.sort(sort)
				.allowDiskUse(true)
				.forEach(consumer);
		
		DrasatroPortalApplication.log("Executed query: " + query.toJson() + " with sort: " + sort.toJson(), getClass());
		return list;
	}
	
	public Flat fromID(String id) {
		return this.fromID(new ObjectId(id));
	}
	
	/**
	 * Reads from "flatsView", not "flats", and returns null when no document has this _id.
	 */
	public Flat fromID(ObjectId id) {
		MongoCollection<Flat> collection = 
				conn.database().getCollection("flatsView", Flat.class);
		
		Document query = new Document("_id", id);
		
		DrasatroPortalApplication.log("Executed query: " + query.toJson(), getClass());
		return collection.find(query).first();
	}
	
	@Override
	public void close() throws Exception {
		if (conn != null) conn.close();
	}

}
