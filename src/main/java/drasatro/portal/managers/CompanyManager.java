/*
 * Manages company documents in the "companies" collection. Before inserting or replacing a company
 * it checks for a duplicate name, ignoring case. Deleting a company also removes its sales
 * entries, flats and buildings. Companies can be listed by name prefix or fetched by id. Every
 * method gets its collection from the single connection held in conn, and close() closes that
 * connection, so the manager is used once and then closed, as in try-with-resources.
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
import drasatro.portal.entities.Building;
import drasatro.portal.entities.Company;
import drasatro.portal.entities.Flat;
import drasatro.portal.entities.SalesEntry;

public class CompanyManager implements AutoCloseable {	
	/**
	 * The manager owns this connection: close() closes it even when it came through the second
	 * constructor, so a connection shared with other code is closed along with this manager.
	 */
	private PortalDatabaseConnection conn = null;
	
	public CompanyManager() {
		this.conn = new PortalDatabaseConnection();
	}
	
	public CompanyManager(PortalDatabaseConnection conn) {
		this.conn = conn;
	}
	
	/**
	 * Counts documents whose companyName equals name after stripping, ignoring case. Pattern.quote
	 * keeps characters such as '.' or '(' literal, and the ^ and $ anchors make it a whole-value
	 * match, so " Sunrise " finds a stored "SUNRISE" but not "Sunrise Homes". name must be
	 * non-null because strip() is called on it.
	 */
	private boolean companyNameExistsForAdd(String name) {
		MongoCollection<Company> collection = 
				conn.database().getCollection("companies", Company.class);
		
		Document regEx = new Document("$regex", "^" + Pattern.quote(name.strip()) + "$")
				.append("$options", "i");
		
		Document query = new Document("companyName", regEx);
		
		DrasatroPortalApplication.log("Executed query: " + query.toJson(), getClass());
		return collection.countDocuments(query) > 0;
	}
	
	/**
	 * Uses the same case-insensitive exact match as the add check, but a hit counts only when it
	 * belongs to a different document. Renaming company A to "sunrise" while company B holds
	 * "Sunrise" returns true; A keeping its own name returns false. Only the first match returned
	 * by find() is compared.
	 */
	private boolean companyNameExistsForEdit(String name, ObjectId id) {
		MongoCollection<Company> collection = 
				conn.database().getCollection("companies", Company.class);
		
		Document regEx = new Document("$regex", "^" + Pattern.quote(name.strip()) + "$")
				.append("$options", "i");
		
		Document query = new Document("companyName", regEx);
		
		DrasatroPortalApplication.log("Executed query: " + query.toJson(), getClass());
		Company company = collection.find(query).first();
		
		if (company != null) {
			ObjectId existingID = company.getId();
			return !existingID.equals(id);
		}
		
		return false;
	}
	
	public void addCompany(Company company) {
		// The check runs before any write, so a duplicate name leaves the collection unchanged.
		if (companyNameExistsForAdd(company.getCompanyName())) {
			throw new RuntimeException("Company name \"" + company.getCompanyName() + "\" already exists");
		}
		
		MongoCollection<Company> collection = 
				conn.database().getCollection("companies", Company.class);
		collection.insertOne(company);
		
		DrasatroPortalApplication.log("Added company document: " + company, getClass());
	}
	
	public void editCompany(Company company) {
		if (companyNameExistsForEdit(company.getCompanyName(), company.getId())) {
			throw new RuntimeException("Company name \"" + company.getCompanyName() + "\" already exists");
		}
		
		MongoCollection<Company> collection = 
				conn.database().getCollection("companies", Company.class);
		Document where = new Document("_id", company.getId());
		// The stored document becomes the encoded form of company, with nothing merged in from the
		// old one. If no document has this _id, nothing is replaced and no exception is raised.
		collection.replaceOne(where, company);
		
		DrasatroPortalApplication.log("Replaced company document with where criteria: " + where.toJson() + 
				" with data: " + company, getClass());
	}
	
	/**
	 * new ObjectId(id) throws IllegalArgumentException when id is not a valid 24-character hex
	 * string.
	 */
	public void deleteCompany(String id) {
		this.deleteCompany(new ObjectId(id));
	}
	
	/**
	 * Dependants are removed first (sales entries, then flats, then buildings, each matched on
	 * companyID) and the company itself last. These are separate calls, so a failure partway
	 * leaves the earlier deletions done and the company document still present.
	 */
	public void deleteCompany(ObjectId id) {
		MongoCollection<SalesEntry> salesEntriesCollection = 
				conn.database().getCollection("sales-entries", SalesEntry.class);
		
		Document where = new Document("companyID", id);
		salesEntriesCollection.deleteMany(where);
		
		DrasatroPortalApplication.log("Deleted sales entries documents with where criteria: " + where.toJson(), getClass());
		
		MongoCollection<Flat> flatsCollection = 
				conn.database().getCollection("flats", Flat.class);
		where = null;
		where = new Document("companyID", id);
		flatsCollection.deleteMany(where);
		
		DrasatroPortalApplication.log("Deleted flats documents with where criteria: " + where.toJson(), getClass());
		
		MongoCollection<Building> buildingsCollection = 
				conn.database().getCollection("buildings", Building.class);
		// Reuses the companyID filter built for the flats step.
		buildingsCollection.deleteMany(where);
		
		DrasatroPortalApplication.log("Deleted building documents with where criteria: " + where.toJson(), getClass());
		
		where = null;
		
		MongoCollection<Company> collection = 
				conn.database().getCollection("companies", Company.class);
		where = new Document("_id", id);
		collection.deleteOne(where);
		
		DrasatroPortalApplication.log("Deleted company document with where criteria: " + where.toJson(), getClass());
	}
	
	public List<Company> getCompaniesList(String name) {
		MongoCollection<Company> collection = 
				conn.database().getCollection("companies", Company.class);
		
		Document sort = new Document("companyName", 1);
		Document query = new Document();
		
		// A null or blank name adds no filter and returns every company sorted by name. Otherwise
		// the regex is anchored only at the start, giving a case-insensitive prefix match, so
		// "sun" returns both "Sunrise" and "Sunview".
		if (name != null && !name.strip().isEmpty()) {
			Document regEx = new Document("$regex", "^" + Pattern.quote(name.strip()))
					.append("$options", "i");
			query = query.append("companyName", regEx);
		}
		
		List<Company> list = new ArrayList<>();
		Consumer<Company> consumer = company -> {
			list.add(company);
		};
		
		collection.find(query)
				.sort(sort)
				.forEach(consumer);
		
		DrasatroPortalApplication.log("Executed query: " + query.toJson() +
				" and sort: " + sort.toJson(), getClass());
		return list;
	}
	
	public Company fromID(String id) {
		return this.fromID(new ObjectId(id));
	}
	
	public Company fromID(ObjectId id) {
		MongoCollection<Company> collection = 
				conn.database().getCollection("companies", Company.class);
		
		Document where = new Document("_id", id);
		
		DrasatroPortalApplication.log("Executed query: " + where.toJson(), getClass());
		// Returns null when no company has this id.
		return collection.find(where).first();
	}
	
	@Override
	public void close() throws Exception {
		if (conn != null) conn.close();
	}
}
