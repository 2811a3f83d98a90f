/*
 * Stores and reads buyer payment entries in the "buyer-payments-received-entries" collection. Add,
 * edit and delete act on single documents by _id, while every read runs the aggregateDocs
 * pipeline, which joins each payment to its sales entry and, through that, to the sales entry's
 * company, building and flat, then blanks a few nested fields. Filters are matched after those
 * joins because they test fields under salesEntryObject. The balance of a flat comes from its
 * sales entry total minus the payments recorded before a given time.
 */
package drasatro.portal.managers;

import com.mongodb.BasicDBList;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.BuyerPaymentReceivedEntry;
import drasatro.portal.entities.SalesEntry;

public class BuyerPaymentsReceivedEntryManager implements AutoCloseable,QueryAggregateWrapper{
	/**
	 * Set by either constructor, and close() closes it in both cases, including a connection
	 * handed in by the caller.
	 */
	private PortalDatabaseConnection conn = null;

	public BuyerPaymentsReceivedEntryManager() {
		this.conn = new PortalDatabaseConnection();
	}
	
	public BuyerPaymentsReceivedEntryManager(PortalDatabaseConnection conn) {
		this.conn = conn;
	}
	
	public void addBuyerPaymentReceivedEntry(BuyerPaymentReceivedEntry entry) {
		MongoCollection<BuyerPaymentReceivedEntry> collection = conn.database().getCollection("buyer-payments-received-entries",BuyerPaymentReceivedEntry.class);
		
		collection.insertOne(entry);
		DrasatroPortalApplication.log("Added buyer payment received entry document: "+entry,getClass());
	}
	
	/**
	 * replaceOne matches on _id only and does not upsert, so an entry whose id is not already
	 * stored changes nothing.
	 */
	public void editBuyerPaymentReceivedEntry(BuyerPaymentReceivedEntry entry) {
		MongoCollection<BuyerPaymentReceivedEntry> collection = conn.database().getCollection("buyer-payments-received-entries",BuyerPaymentReceivedEntry.class);
		
		Document where = new Document("_id",entry.getId());
		
		collection.replaceOne(where, entry);
		DrasatroPortalApplication.log("Edited buyer payment received entry document with where criteria: "+where+" with data: "+entry,getClass());
	}
	
	/**
	 * The ObjectId constructor throws IllegalArgumentException when the string is not a valid hex
	 * id.
	 */
	public void deleteBuyerPaymentReceivedEntry(String id) {
		deleteBuyerPaymentReceivedEntry(new ObjectId(id));
	}
	
	public void deleteBuyerPaymentReceivedEntry(ObjectId id) {
		MongoCollection<BuyerPaymentReceivedEntry> collection = conn.database().getCollection("buyer-payments-received-entries",BuyerPaymentReceivedEntry.class);
		Document where = new Document("_id",id);
		collection.deleteOne(where);
		
		DrasatroPortalApplication.log("Deleted buyer payment received entry document with where criteria: "+where,getClass());
	}
	
	/**
	 * Each filter is added only when given, so with every argument null or empty the $match is an
	 * empty document and all payments are returned, sorted.
	 */
	public List<BuyerPaymentReceivedEntry> getBuyerPaymentsReceivedEntriesList(List<ObjectId> company, List<ObjectId> buildings, String wing, String flatID, LocalDate start, LocalDate end){
		Document query = new Document();
		if(company!=null && !company.isEmpty()) {
			BasicDBList companies = new BasicDBList();
			companies.addAll(company);
			query = query.append("salesEntryObject.companyID", new Document("$in",companies));
		}
		if(buildings!=null && !buildings.isEmpty()) {
			BasicDBList buildingsList = new BasicDBList();
			buildingsList.addAll(buildings);
			query = query.append("salesEntryObject.buildingID", new Document("$in",buildingsList));
		}
		if(wing!=null && !wing.strip().isEmpty()) {
			// The wing is compared exactly against the joined flat's stored wing, with no trimming
			// or case folding.
			query = query.append("salesEntryObject.flatObject.wing", wing);
		}
		if(flatID!=null && !flatID.strip().isEmpty()) {
			// A non-empty flatID that is not a valid ObjectId string makes this throw.
			query = query.append("salesEntryObject.flatID", new ObjectId(flatID));
		}
		if(start!=null) {
			
			LocalDateTime startDateTime = start.atStartOfDay();
			query = query.append("paymentReceivedDate", new Document("$gte",startDateTime));
		}
		if(end!=null) {
			// The end day is taken up to 23:59:59, so payments made any time on that day fall
			// inside the range.
			LocalDateTime endDateTime = end.atTime(23, 59,59);
			//keep the start bound, if any, together with the end bound
			Document dateRange = start!=null ? (Document) query.get("paymentReceivedDate") : new Document();
			query = query.append("paymentReceivedDate", dateRange.append("$lte",endDateTime));
		}
		
		Document match = new Document("$match",query);
		// Ascending by payment date, then ties by company id and building id of the joined sales
		// entry.
		Document sort = new Document("paymentReceivedDate",1).append("salesEntryObject.companyID", 1).append("salesEntryObject.buildingID", 1);
		sort = new Document("$sort",sort);
		
		ArrayList<Document> aggregate = new ArrayList<Document>();
		// The joins must run before the $match, since the filter fields only exist once
		// salesEntryObject has been looked up and unwound.
		aggregate.addAll(this.aggregateDocs());
		aggregate.add(match);
		aggregate.add(sort);
		
		MongoCollection<BuyerPaymentReceivedEntry> collection = conn.database().getCollection("buyer-payments-received-entries",BuyerPaymentReceivedEntry.class);
		
		ArrayList<BuyerPaymentReceivedEntry> list = new ArrayList<>();
		DrasatroPortalApplication.log("Executed aggregate queries: "+aggregate,getClass());
		collection.aggregate(aggregate).allowDiskUse(true).into(list);
		return list;
	}
	
	public BuyerPaymentReceivedEntry fromID(String id) {
		return fromID(new ObjectId(id));
	}
	
	public BuyerPaymentReceivedEntry fromID(ObjectId id) {
		MongoCollection<BuyerPaymentReceivedEntry> collection = conn.database().getCollection("buyer-payments-received-entries",BuyerPaymentReceivedEntry.class);
		
		Document where = new Document("_id",id);
		
		ArrayList<Document> aggregate = new ArrayList<>();
		aggregate.addAll(this.aggregateDocs());
		aggregate.add(new Document("$match",where));
		
		DrasatroPortalApplication.log("Executed aggregate queries: "+aggregate,getClass());
		return collection.aggregate(aggregate).allowDiskUse(true).first();
	}
	
	public BuyerPaymentReceivedEntry forFlat(String id) {
		return forFlat(new ObjectId(id));
	}
	
	/**
	 * Returns the first payment whose joined sales entry points at this flat, or null if none; the
	 * pipeline has no sort, so which of several payments comes back is not fixed here.
	 */
	public BuyerPaymentReceivedEntry forFlat(ObjectId id) {
		MongoCollection<BuyerPaymentReceivedEntry> collection = conn.database().getCollection("buyer-payments-received-entries",BuyerPaymentReceivedEntry.class);
		
		Document where = new Document("salesEntryObject.flatID",id);
		
		ArrayList<Document> aggregate = new ArrayList<>();
		aggregate.addAll(this.aggregateDocs());
		aggregate.add(new Document("$match",where));
		
		DrasatroPortalApplication.log("Executed aggregate queries: "+aggregate,getClass());
		return collection.aggregate(aggregate).allowDiskUse(true).first();
	}
	
	public int getBalancePaymentForFlat(String id,LocalDateTime asOfDate) {
		return getBalancePaymentForFlat(new ObjectId(id),asOfDate);
	}
	
	/**
	 * The first sales entry for the flat gives the total, cast to int so any fraction is dropped;
	 * for example a total of 500000 with payments of 200000 and 150000 before asOfDate gives
	 * 150000. With no sales entry for the flat a RuntimeException is thrown.
	 */
	public int getBalancePaymentForFlat(ObjectId id,LocalDateTime asOfDate) {
		//Balance will be logic (total amount from the sales entry) - (the sum of all total payments from payments received collection for this sales entry)
		//Gives balance as of the given date
		MongoCollection<SalesEntry> salesEntryCollection = conn.database().getCollection("sales-entries",SalesEntry.class);
		Document query = new Document("flatID",id);
		SalesEntry entry = salesEntryCollection.find(query).first();
		DrasatroPortalApplication.log("Executed query: "+query,getClass());
		if(entry!=null) {
			int totalAmount = (int) entry.getTotalAmount();
			int totalAmountReceived = getTotalPaymentReceivedForFlat(id,asOfDate);
			return totalAmount - totalAmountReceived;
		}
		throw new RuntimeException("No sales entry found for flat id: "+id);
	}
	
	private int getTotalPaymentReceivedForFlat(ObjectId id,LocalDateTime asOfDate) {
		MongoCollection<BuyerPaymentReceivedEntry> collection = conn.database().getCollection("buyer-payments-received-entries",BuyerPaymentReceivedEntry.class);
		
		Document where = new Document("salesEntryObject.flatID",id);
		
		
		
		where = where.append("paymentReceivedDate", new Document("$lt",asOfDate));
		
		
		
		ArrayList<Document> aggregate = new ArrayList<>();
		aggregate.addAll(this.aggregateDocs());
		aggregate.add(new Document("$match",where));
		
		MongoCursor<BuyerPaymentReceivedEntry> cursor = collection.aggregate(aggregate).allowDiskUse(true).cursor();
		
		// Payment amounts are summed one by one in an int as the cursor is read.
		int total = 0;
		
		while (cursor.hasNext()) {
			BuyerPaymentReceivedEntry entry = cursor.next();
			total = total + entry.getPaymentAmount();
		}
		// Closing the cursor releases it on the server once all results are read.
		cursor.close();
		return total;
	}
	
	@Override
	public List<Document> aggregateDocs() {
		
		// The sales entry is found by salesEntryID; with preserveNullAndEmptyArrays a payment with
		// no matching sales entry is kept, but salesEntryObject is then absent, so filters on its
		// fields do not match it.
		Document doc1 = new Document("$lookup",new Document("from","sales-entries")
				.append("localField", "salesEntryID")
				.append("foreignField", "_id")
				.append("as", "salesEntryObject"));
		
		Document doc2 = new Document("$unwind",new Document("path","$salesEntryObject").append("preserveNullAndEmptyArrays", true));
		
		// The company and building lookups key on fields of the unwound sales entry, so they must
		// follow doc2; each result is unwound to a single object and kept even when missing.
		Document doc3  = new Document("$lookup",new Document("from","companies").append("localField", "salesEntryObject.companyID")
                .append("foreignField", "_id").append("as", "salesEntryObject.companyObject"));
		
		Document doc4 = new Document("$unwind",new Document("path","$salesEntryObject.companyObject").append("preserveNullAndEmptyArrays", true));
		
		Document doc5 = new Document("$lookup", new Document("from","buildings").append("localField", "salesEntryObject.buildingID")
                .append("foreignField", "_id").append("as", "salesEntryObject.buildingObject"));
		
		Document doc6 = new Document("$unwind",new Document("path","$salesEntryObject.buildingObject").append("preserveNullAndEmptyArrays", true));
		
		// These stages write null into the nested building's companyObject and the sales entry's
		// approvedByUser, so those fields come back as null in the mapped entity.
		Document doc7 = new Document("$set",new Document("salesEntryObject.buildingObject.companyObject", null));
		Document doc8 = new Document("$set",new Document("salesEntryObject.approvedByUser", null));
		
		// The flat is joined through the sales entry's flatID; the wing and flat filters in the
		// list and lookup methods read from this joined flat.
		Document doc9 = new Document("$lookup",new Document("from","flats").append("localField", "salesEntryObject.flatID")
                .append("foreignField", "_id").append("as", "salesEntryObject.flatObject"));
		
		Document doc10 = new Document("$unwind", new Document("path","$salesEntryObject.flatObject").append("preserveNullAndEmptyArrays", true));
		
		// The flat's own nested type, company and building fields are set to null after the join.
		Document doc11 = new Document("$set",new Document("salesEntryObject.flatObject.flatTypeObject", null));
		Document doc12 = new Document("$set",new Document("salesEntryObject.flatObject.companyObject", null));
		Document doc13 = new Document("$set",new Document("salesEntryObject.flatObject.buildingObject", null));
		
		return List.of(doc1,doc2,doc3,doc4,doc5,doc6,doc7,doc8,doc9,doc10,doc11,doc12,doc13);
	}
	
	@Override
	public void close() throws Exception {
		// The null check lets close() run even if no connection was ever assigned.
		if(conn!=null) {
			conn.close();
		}
		
	}
}
