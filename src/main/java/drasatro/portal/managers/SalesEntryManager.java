/*
 * Stores, edits, deletes, approves and searches sales entries in MongoDB through a
 * PortalDatabaseConnection that each instance holds until close. Writes go to the "sales-entries"
 * collection, while every read goes to "salesEntriesView". Before publishing an event, each write
 * reads the entry back from the view and hands that copy to a newly built
 * SimpleApplicationEventMulticaster. Deleting an entry removes its dependent accounts and payment
 * records before the entry itself. The connection stays open until close is called, which suits
 * try-with-resources.
 */
package drasatro.portal.managers;

import com.mongodb.BasicDBList;
import com.mongodb.client.MongoCollection;

import jakarta.servlet.http.HttpSession;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.context.event.SimpleApplicationEventMulticaster;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.BuyerPaymentReceivedEntry;
import drasatro.portal.entities.PostRegistrationAccountsEntry;
import drasatro.portal.entities.PreRegistrationPaymentEntry;
import drasatro.portal.entities.SalesEntry;
import drasatro.portal.entities.User;
import drasatro.portal.events.SalesEntryApprovedEvent;
import drasatro.portal.events.SalesEntrySaveEvent;
import drasatro.portal.events.handlers.SalesEntryApprovalListener;
import drasatro.portal.events.handlers.SalesEntrySaveListener;

public class SalesEntryManager implements AutoCloseable {
	/**
	 * Used by every method. It is null only if the second constructor is given null, and close
	 * tolerates that.
	 */
	private PortalDatabaseConnection conn = null;
	
	public SalesEntryManager() {
		this.conn = new PortalDatabaseConnection();
	}
	
	/**
	 * Lets a caller reuse an existing connection. close still closes it, so the caller hands
	 * ownership over to this instance.
	 */
	public SalesEntryManager(PortalDatabaseConnection conn) {
		this.conn = conn;
	}
	
	public void addSalesEntry(SalesEntry entry) {
		MongoCollection<SalesEntry> collection =
				conn.database().getCollection("sales-entries", SalesEntry.class);
		collection.insertOne(entry);
		DrasatroPortalApplication.log("Added sales entry document: " + entry, getClass());
		// Reads back through the view rather than reusing the argument, so listeners get the
		// view's form of the stored entry. If the view has no match, the event carries null.
		SalesEntry existingEntry = fromID(entry.getId());
		
		// With no task executor set, the multicaster calls SalesEntrySaveListener on this thread.
		// A listener failure therefore reaches the caller after the insert has already been
		// written.
		SimpleApplicationEventMulticaster multiCaster = new SimpleApplicationEventMulticaster();
		multiCaster.addApplicationListener(new SalesEntrySaveListener());
		// The number tells listeners which operation saved the entry: 1 here for an insert, 2 in
		// editSalesEntry.
		multiCaster.multicastEvent(new SalesEntrySaveEvent(existingEntry, 1));
	}
	
	public void editSalesEntry(SalesEntry entry) {
		MongoCollection<SalesEntry> collection =
				conn.database().getCollection("sales-entries", SalesEntry.class);
		Document where = new Document("_id", entry.getId());
		// Replaces the whole stored document matched by id, so fields absent from the argument are
		// dropped. If no document has that id, nothing is written.
		collection.replaceOne(where, entry);
		DrasatroPortalApplication.log("Edited sales entry document with where criteria: " + where + 
				" with data: " + entry, getClass());
		SalesEntry existingEntry = fromID(entry.getId());
		
		SimpleApplicationEventMulticaster multiCaster = new SimpleApplicationEventMulticaster();
		multiCaster.addApplicationListener(new SalesEntrySaveListener());
		multiCaster.multicastEvent(new SalesEntrySaveEvent(existingEntry, 2));
	}
	
	public void deleteSalesEntry(String id) {
		deleteSalesEntry(new ObjectId(id));
	}
	
	/**
	 * Removes child records before the parent. An exception partway through leaves the sales entry
	 * in place, still reachable by the same id.
	 */
	public void deleteSalesEntry(ObjectId id) {
		// Delete pre reg payment entries of the sales entry
		MongoCollection<PreRegistrationPaymentEntry> preRegistrationPaymentEntryCollection =
			conn.database().getCollection("pre-registration-accounts-entries",
					PreRegistrationPaymentEntry.class);
		Document where = new Document("salesEntryID", id);
		// deleteOne removes at most one matching record, and the post-registration step does the
		// same. The buyer payment step uses deleteMany and removes every match.
		preRegistrationPaymentEntryCollection.deleteOne(where);
		DrasatroPortalApplication.log("Executed query: " + where, getClass());
		
		// Delete post reg accounts entries of the sales entry
		MongoCollection<PostRegistrationAccountsEntry> postRegistrationPaymentEntryCollection =
			conn.database().getCollection("post-registration-accounts-entries",
					PostRegistrationAccountsEntry.class);
		where.clear();
		where = new Document("salesEntryID", id);
		postRegistrationPaymentEntryCollection.deleteOne(where);
		DrasatroPortalApplication.log("Executed query: " + where, getClass());
		
		// Delete from buyer payments received entries
		MongoCollection<BuyerPaymentReceivedEntry> buyerPaymentsReceivedEntriesCollection =
			conn.database().getCollection("buyer-payments-received-entries",
					BuyerPaymentReceivedEntry.class);
		where.clear();
		where = new Document("salesEntryID", id);
		buyerPaymentsReceivedEntriesCollection.deleteMany(where);
		DrasatroPortalApplication.log("Executed query: " + where, getClass());
		
		// Delete from sales entries collection
		MongoCollection<SalesEntry> collection =
				conn.database().getCollection("sales-entries", SalesEntry.class);
		where.clear();
		where = new Document("_id", id);
		collection.deleteOne(where);
		DrasatroPortalApplication.log("Deleted sales entry document with where criteria: " + where, getClass());
	}
	
	/**
	 * Builds one filter from the arguments and returns the matching view rows. companies and
	 * buildings must be non-null, and an empty list for either matches nothing, since $in over an
	 * empty array never matches.
	 */
	public List<SalesEntry> getSalesEntriesList(String no, List<ObjectId> companies, List<ObjectId> buildings,
			String wing, LocalDateTime start, LocalDateTime end, List<ObjectId> agents, boolean pendingApproval,
			boolean approved) {
		MongoCollection<SalesEntry> collection =
			conn.database().getCollection("salesEntriesView", SalesEntry.class);
		
		// Newest sales date comes first. Ties are ordered by building id and then company id, both
		// ascending.
		Document sort = new Document("salesDate", -1).append("buildingID", 1).append("companyID",
				1);
		
		BasicDBList companiesList = new BasicDBList();
		for (ObjectId id: companies) {
			companiesList.add(id);
		}
		
		BasicDBList buildingsList = new BasicDBList();
		for (ObjectId id: buildings) {
			buildingsList.add(id);
		}
		
		Document query = new Document("companyID", new Document("$in", companiesList));
		query = query.append("buildingID", new Document("$in", buildingsList));
		// Case-insensitive prefix match on flat number. Pattern.quote keeps characters such as '.'
		// or '-' literal, so " A-1 " becomes ^\QA-1\E and matches "a-101".
		if (no != null && !no.strip().isEmpty()) {
			query = query.append("flatObject.flatNo", new Document("$regex", "^" + Pattern.quote(no.strip()))
					.append("$options", "i"));
		}
		// Exact, case-sensitive match on wing. A null or blank wing leaves wings unfiltered.
		if (wing != null && !wing.strip().isEmpty()) {
			query = query.append("flatObject.wing", wing);
		}
		if (agents != null && !agents.isEmpty()) {
			BasicDBList agentsList = new BasicDBList();
			for (ObjectId id: agents) {
				agentsList.add(id);
			}
			query = query.append("salesAgents", new Document("$in", agentsList));
		}
		// The date filter applies only when both bounds are given and includes both ends. A single
		// bound on its own is ignored.
		if (start != null && end != null) {
			Document dateQuery = new Document("$gte", start).append("$lte", end);
			query = query.append("salesDate", dateQuery);
		}
		// With both flags false there is no approval filter. With both true, the second append
		// replaces the same key, so only approved entries are returned.
		if (pendingApproval) {
			query = query.append("approved", false);
		}
		if (approved) {
			query = query.append("approved", true);
		}
		
		List<SalesEntry> list = new ArrayList<>();
		Consumer<SalesEntry> consumer = entry -> list.add(entry);
		// Results are copied into a list, so the cursor is fully read before the method returns.
		collection.find(query).sort(sort).forEach(consumer);
		DrasatroPortalApplication.log("Executed query: " + query + " with sort: " + sort, getClass());
		return list;
	}
	
	public SalesEntry forFlat(String id) {
		return forFlat(new ObjectId(id));
	}
	
	/**
	 * Returns the first view row for the flat, or null when the flat has no sales entry.
	 */
	public SalesEntry forFlat(ObjectId id) {
		MongoCollection<SalesEntry> collection =
				conn.database().getCollection("salesEntriesView", SalesEntry.class);
		Document query = new Document("flatID", id);
		DrasatroPortalApplication.log("Executed query: " + query, getClass());
		return collection.find(query).first();
	}
	
	public SalesEntry fromID(String id) {
		// Strips surrounding whitespace before parsing. A string that is not a 24-digit hex id
		// makes the ObjectId constructor throw IllegalArgumentException.
		return fromID(new ObjectId(id.strip()));
	}
	
	public SalesEntry fromID(ObjectId id) {
		MongoCollection<SalesEntry> collection =
			conn.database().getCollection("salesEntriesView", SalesEntry.class);
		Document where = new Document("_id", id);
		DrasatroPortalApplication.log("Executed query: " + where, getClass());
		return collection.find(where).first();
	}
	
	public void approveEntry(String id, HttpSession session) {
		approveEntry(new ObjectId(id), session);
	}
	
	/**
	 * Expects a User under the "user" session attribute. Without one, the call fails before
	 * anything is written.
	 */
	public void approveEntry(ObjectId id, HttpSession session) {
		User user = (User) session.getAttribute("user");
		ObjectId approvedBy = user.getId();
		LocalDateTime approvalDate = LocalDateTime.now();
		
		MongoCollection<SalesEntry> collection =
				conn.database().getCollection("sales-entries", SalesEntry.class);
		Document where = new Document("_id", id);
		
		// $set changes only the three approval fields and leaves the rest of the stored entry as
		// it was.
		Document set = new Document("approved", true).append("approvedBy", approvedBy).
				append("approvalDate", approvalDate);
		set = new Document("$set", set);
		
		collection.updateOne(where, set);
		DrasatroPortalApplication.log("Approved sales entry document with where criteria: " +
				 where + " with data: " + set, getClass());
		
		// Reads back through the view after the update, so the approval listener receives the
		// entry with its new approval fields.
		SalesEntry entry = fromID(id);
		SimpleApplicationEventMulticaster multiCaster = new SimpleApplicationEventMulticaster();
		multiCaster.addApplicationListener(new SalesEntryApprovalListener());
		multiCaster.multicastEvent(new SalesEntryApprovedEvent(entry));
	}

	@Override
	public void close() throws Exception {
		// Guards against a null connection passed to the second constructor.
		if (conn != null) {
			conn.close();
		}
	}
}
