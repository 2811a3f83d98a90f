/*
 * Keeps flat type records in the "flat-types" collection unique by name, ignoring case and
 * surrounding spaces. It provides add, edit and delete, a name-prefix list and lookup by id. It
 * always opens its own connection, which close() closes.
 */
package drasatro.portal.managers;

import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.FlatType;

public class FlatTypeManager implements AutoCloseable {
	private PortalDatabaseConnection conn = null;
	
	public FlatTypeManager() {
		conn = new PortalDatabaseConnection();
	}
	
	/**
	 * Performs a whole-value, case-insensitive match on flatTypeName after stripping, with regex
	 * characters quoted, so "2bhk " matches a stored "2BHK". getFlatTypeName() must be non-null.
	 */
	private boolean flatTypeExistsForAdd(FlatType flatType) {
		MongoCollection<FlatType> collection = 
				conn.database().getCollection("flat-types", FlatType.class);
		
		Document query = new Document("flatTypeName", 
				new Document("$regex", "^" + Pattern.quote(flatType.getFlatTypeName().strip()) + "$")
					.append("$options", "i"));
		DrasatroPortalApplication.log("Executed query: " + query.toJson(), getClass());
		
		return collection.countDocuments(query) > 0;
	}
	
	/**
	 * A matching name is a clash only when it belongs to another document, so saving a type under
	 * its own name passes. Only the first match is compared.
	 */
	private boolean flatTypeExistsForEdit(FlatType flatType) {
		MongoCollection<FlatType> collection = 
				conn.database().getCollection("flat-types", FlatType.class);
		
		Document query = new Document("flatTypeName", 
				new Document("$regex", "^" + Pattern.quote(flatType.getFlatTypeName().strip()) + "$"
						).append("$options", "i"));
		
		FlatType existingFlatType = collection.find(query).first();
		
		if (existingFlatType != null) {
			ObjectId existingID = existingFlatType.getId();
			return !existingID.equals(flatType.getId());
		}
		
		return false;
	}
	
	public void addFlatType(FlatType flatType) {
		// Throws before any write, so a duplicate leaves the collection unchanged.
		if (flatTypeExistsForAdd(flatType)) {
			throw new RuntimeException("Flat type \"" + flatType.getFlatTypeName() + "\" already exists");
		}
		
		MongoCollection<FlatType> collection = 
				conn.database().getCollection("flat-types", FlatType.class);
		collection.insertOne(flatType);
		
		DrasatroPortalApplication.log("Added flat type document: " + flatType, getClass());
	}
	
	public void editFlatType(FlatType flatType) {
		if (flatTypeExistsForEdit(flatType)) {
			throw new RuntimeException("Flat type \"" + flatType.getFlatTypeName() + "\" already exists");
		}
		
		MongoCollection<FlatType> collection = 
				conn.database().getCollection("flat-types", FlatType.class);
		
		Document where = new Document("_id", flatType.getId());
		// Swaps in the whole document. If no document has this _id, nothing changes and no
		// exception is raised.
		collection.replaceOne(where, flatType);
		
		DrasatroPortalApplication.log("Replaced flat type document with where criteria: " + where.toJson()
		+ " with data: " + flatType, getClass());
	}
	
	public void deleteFlatType(String id) {
		this.deleteFlatType(new ObjectId(id));
	}
	
	/**
	 * Only the flat-types document is deleted; unlike company or flat deletion, no related
	 * documents in other collections are removed.
	 */
	public void deleteFlatType(ObjectId id) {
		MongoCollection<FlatType> collection = 
				conn.database().getCollection("flat-types", FlatType.class);
		
		Document where = new Document("_id", id);
		collection.deleteOne(where);
		
		DrasatroPortalApplication.log("Deleted flat type document with where criteria: " + where.toJson(), getClass());
	}
	
	public List<FlatType> getFlatTypesList(String name) {
		MongoCollection<FlatType> collection = 
				conn.database().getCollection("flat-types", FlatType.class);
		
		Document sort = new Document("flatTypeName", 1);
		Document query = new Document();
		
		// A null or blank name returns every type sorted by name. Otherwise this is a
		// case-insensitive prefix match, so "2b" returns "2BHK" and "2bhk deluxe".
		if (name != null && !name.strip().isEmpty()) {
			query = query.append("flatTypeName", new Document("$regex", "^" + Pattern.quote(name.strip()))
					.append("$options", "i"));
		}
		
		List<FlatType> list = new ArrayList<>();
		Consumer<FlatType> consumer = flatType -> {
			list.add(flatType);
		};
		
		collection.find(query)
				.sort(sort)
				.forEach(consumer);
		
		DrasatroPortalApplication.log("Executed query: " + query.toJson() + " with sort: " + sort.toJson(), getClass());
		return list;
	}
	
	public FlatType fromID(String id) {
		return this.fromID(new ObjectId(id));
	}
	
	public FlatType fromID(ObjectId id) {
		MongoCollection<FlatType> collection = 
				conn.database().getCollection("flat-types", FlatType.class);
		
		Document where = new Document("_id", id);
		
		DrasatroPortalApplication.log("Executed query: " + where.toJson(), getClass());
		// Returns null when no flat type has this id.
		return collection.find(where).first();
	}
	
	@Override
	public void close() throws Exception {
		if (conn != null) conn.close();
	}
}
