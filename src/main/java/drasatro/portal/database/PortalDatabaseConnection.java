/*
 * Opens a MongoDB client from the default connection configuration and prepares the database at
 * startup. It creates missing collections and the two views, seeds a default company, an
 * administrator group and an administrator user, and then creates missing indexes. Every step runs
 * inside connect, which the constructor calls. A failure at any point closes the client and
 * surfaces as a RuntimeException that carries only the original message. Seeding order matters
 * because the default user needs the company and the group stored before it. Callers use
 * database() for the prepared handle and close() to release the client.
 */
package drasatro.portal.database;

import com.mongodb.BasicDBList;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.MongoDriverInformation;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.IndexOptions;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.types.ObjectId;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.entities.Company;
import drasatro.portal.entities.RecordLoggingInfo;
import drasatro.portal.entities.User;
import drasatro.portal.entities.UserGroup;
import drasatro.portal.webappsecurity.PortalSecurityFactory;

public class PortalDatabaseConnection implements AutoCloseable {

	/**
	 * Non-null only between a successful create and close; both close and the failure path reset
	 * it to null, so a later close does nothing.
	 */
	private MongoClient client = null;

	/**
	 * Set once in connect and never cleared, so after close it still refers to a database of the
	 * closed client.
	 */
	private MongoDatabase database = null;

	public PortalDatabaseConnection() {
		// Connecting and all seeding happen during construction, so a configuration or server
		// error makes the constructor throw.
		this.connect();
	}

	@PostConstruct
	private void connect() {
		try {
			// Set up database codec registry using default one and others
			CodecRegistry codecRegistry = CodecRegistries.fromRegistries(MongoClientSettings.getDefaultCodecRegistry(),
					CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build()));

			// Get default database configuration
			PortalDatabaseConnectionConfiguration connectionConfiguration = PortalDatabaseConnectionConfiguration
					.defaultConnectionConfiguration();

			// Convert connection string to object
			ConnectionString connectionString = connectionConfiguration.toURI();

			// Credential that we can use to connect
			MongoCredential credential = MongoCredential.createScramSha256Credential(
					connectionConfiguration.userName(), connectionConfiguration.database(),
					connectionConfiguration.password().toCharArray());

			// Construct client settings builder
			MongoClientSettings settings = MongoClientSettings.builder().codecRegistry(codecRegistry)
					.applicationName(connectionConfiguration.appName()).applyConnectionString(connectionString)
					.credential(credential).build();

			// If we have database driver information then set it too
			PortalDatabaseConnectionConfiguration.DatabaseDriverInformation databaseDriverInformation = connectionConfiguration
					.databaseDriverInformation();
			// Driver information is added to the client's metadata only when the configuration
			// supplies it; otherwise the client is built from the settings alone.
			if (databaseDriverInformation != null) {
				MongoDriverInformation driverInfo = MongoDriverInformation.builder()
						.driverName(databaseDriverInformation.driverName())
						.driverPlatform(databaseDriverInformation.driverPlatform())
						.driverVersion(databaseDriverInformation.driverVersion()).build();
				client = MongoClients.create(settings, driverInfo);
			}

			// Else just create a client using the settings
			else {
				client = MongoClients.create(settings);
			}

			// Print connected to mongodb
			DrasatroPortalApplication.log("Connected to database using connection string: " + connectionString);

			// Connect to database
			database = client.getDatabase(connectionConfiguration.database());

			// Create required collections
			List<PortalDatabaseCollection> collections = connectionConfiguration.collections();
			// Configured collections are created with their capped options before the seeding
			// inserts, since an insert into a missing collection would create it implicitly and
			// uncapped.
			this.createCollections(collections);

			// Create default company
			this.createDefaultCompany();

			// Create default user and group
			this.createDefaultUserAndGroup();

			// Create indexes
			List<PortalDatabaseIndex> indexes = connectionConfiguration.indexes();
			// A null or empty index list skips index creation entirely.
			if (indexes != null && !indexes.isEmpty()) {
				this.createIndexes(indexes);
			}

		} catch (Throwable t) {
			// Closing here leaves no open client behind after a failed start.
			if (client != null) {
				client.close();
				client = null;
			}
			// Only the message survives, not the exception type or cause; a missing or blank
			// message becomes the fixed text below.
			String msg = t.getMessage();
			if (msg == null || msg.strip().isEmpty()) {
				msg = "Unspecified Error";
			}
			throw new RuntimeException(msg);
		}
	}

	public final MongoDatabase database() {
		return database;
	}

	private void createCollections(final List<PortalDatabaseCollection> collections) {

		// Names are read once, before anything is created; MongoDB also lists views here, so the
		// same snapshot tells createViews which views already exist.
		ArrayList<String> collectionsList = new ArrayList<String>();
		database.listCollectionNames().forEach(col -> collectionsList.add(col));

		for (PortalDatabaseCollection collection : collections) {

			String name = collection.name();
			DrasatroPortalApplication.log("Checking if collection exists: " + name, getClass());

			// Only absence by name is checked, so an existing collection with different capped
			// settings is left unchanged.
			if (!collectionsList.contains(name)) {
				DrasatroPortalApplication.log("Collection " + name + " did not exist. Creating it...", getClass());
				// A capped collection gets both limits, e.g. maxSize 1048576 and maxDocuments 1000
				// bound it to 1 MiB or 1000 documents, whichever is reached first.
				if (collection.capped()) {
					final long size = collection.maxSize();
					final long documentCount = collection.maxDocuments();
					CreateCollectionOptions createCollectionOptions = new CreateCollectionOptions().capped(true)
							.sizeInBytes(size).maxDocuments(documentCount);
					database.createCollection(name, createCollectionOptions);
				} else {
					database.createCollection(name);
				}
			}

		}

		this.createViews(collectionsList);

	}

	private void createDefaultCompany() throws Exception {

		MongoCollection<Company> collection = database.getCollection("companies", Company.class);
		long count = collection.countDocuments();
		// Seeds only when companies is completely empty; any existing company, even one with
		// another name, suppresses it, and getDefaultCompany may then return null.
		if (count == 0) {

			RecordLoggingInfo recordLoggingInfo = new RecordLoggingInfo();
			recordLoggingInfo.setIpAddress("127.0.0.1");

			Company company = new Company();
			company.setAddress1("1 Sample Street");
			company.setAddress2("Sample Town");
			company.setAddress3("Sample State - 000000");
			company.setCompanyName("Sample Realty");
			company.setEmail("info@portal.example");
			company.setRecordLoggingInfo(recordLoggingInfo);
			company.setReraNumber("P00000000000");

			collection.insertOne(company);

			DrasatroPortalApplication.log("Added default company", getClass());
		}
	}

	private Company getDefaultCompany() {
		MongoCollection<Company> collection = database.getCollection("companies", Company.class);
		// The anchored, case-insensitive regex matches the whole name only, so sample REALTY
		// matches but Sample Realty Ltd does not; with several matches, first returns whichever
		// the server yields first.
		Document query = new Document("companyName", new Document("$regex", "^Sample Realty$").append("$options", "i"));
		DrasatroPortalApplication.log("Executed query: " + query.toJson(), getClass());
		return collection.find(query).first();
	}

	private void createDefaultUserAndGroup() throws Exception {

		MongoCollection<UserGroup> groupCollection = database.getCollection("user-groups", UserGroup.class);
		long count = groupCollection.countDocuments();

		// This one logging-info object is shared by the group and the user inserted below.
		RecordLoggingInfo recordLoggingInfo = new RecordLoggingInfo();
		recordLoggingInfo.setIpAddress("127.0.0.1");

		// Group seeding is independent of users: it runs whenever user-groups is empty, even if
		// users already exist.
		if (count == 0) {

			UserGroup.UserGroupRights adminGroupRights = new UserGroup.UserGroupRights();
			adminGroupRights.setAccountsRights(true);
			adminGroupRights.setAdminRights(true);
			adminGroupRights.setReportsRights(true);
			adminGroupRights.setSalesRights(true);

			UserGroup adminGroup = new UserGroup();
			adminGroup.setGroupName("Administrators");
			adminGroup.setGroupRights(adminGroupRights);
			adminGroup.setRecordLoggingInfo(recordLoggingInfo);

			groupCollection.insertOne(adminGroup);

			DrasatroPortalApplication.log("Added default administrator group", getClass());
		}

		MongoCollection<User> userCollection = database.getCollection("users", User.class);
		count = userCollection.countDocuments();

		if (count == 0) {

			// A user is created only if a group named Administrators with all four rights and a
			// company named Sample Realty exist. If other groups or companies exist without them,
			// no default user is added.
			ObjectId groupID = this.getAdministratorGroup();
			Company company = this.getDefaultCompany();
			// The seeded user is tied to exactly one company, the default one.
			List<ObjectId> userCompanies = company != null ? List.of(company.getId()) : null;

			if (groupID != null && userCompanies != null) {

				User user = new User();
				user.setActive(true);
				user.setFullName("Administrator");
				user.setGroupID(groupID);
				// The stored password is the output of PortalSecurityFactory.encrypt, not the
				// plain text.
				user.setPassword(new PortalSecurityFactory().encrypt("admin"));
				user.setUserName("admin");
				user.setEmail("info@portal.example");
				user.setRecordLoggingInfo(recordLoggingInfo);
				user.setUserCompanies(userCompanies);

				userCollection.insertOne(user);

				DrasatroPortalApplication.log("Added default administrative user", getClass());
			}

		}
	}

	private ObjectId getAdministratorGroup() {

		MongoCollection<UserGroup> groupCollection = database.getCollection("user-groups", UserGroup.class);

		// All five conditions must hold together, so a group named Administrators that lacks any
		// one right is not found.
		Document document = new Document("groupName", "Administrators").append("groupRights.adminRights", true)
				.append("groupRights.salesRights", true).append("groupRights.accountsRights", true)
				.append("groupRights.reportsRights", true);

		UserGroup group = groupCollection.find(document).first();

		DrasatroPortalApplication.log("Executed query: " + document, getClass());

		return group != null ? group.getId() : null;
	}

	private void createViews(final List<String> collections) {

		DrasatroPortalApplication.log("Checking if view exists: flatsView", getClass());
		// Checks against the snapshot from createCollections; a view created here shows up in that
		// listing on the next start, so it is not created again.
		if (!collections.contains("flatsView")) {
			this.createFlatsView();
		}

		if (!collections.contains("salesEntriesView")) {
			this.createSalesEntriesView();
		}

	}

	private void createFlatsView() {
		DrasatroPortalApplication.log("View flatsView did not exist. Creating it...", getClass());

		// Each $lookup yields an array even for a single match; the $unwind stages further down
		// collapse those arrays.
		Document flatTypeLookup = new Document("$lookup", new Document("from", "flat-types")
				.append("localField", "flatTypeID").append("foreignField", "_id").append("as", "flatTypeObject"));

		Document companyLookup = new Document("$lookup", new Document("from", "companies")
				.append("localField", "companyID").append("foreignField", "_id").append("as", "companyObject"));

		Document buildingLookup = new Document("$lookup", new Document("from", "buildings")
				.append("localField", "buildingID").append("foreignField", "_id").append("as", "buildingObject"));

		// Runs while buildingObject is still an array and matches the companyID of its elements.
		Document buildingCompanyLookup = new Document("$lookup",
				new Document("from", "companies").append("localField", "buildingObject.companyID")
						.append("foreignField", "_id").append("as", "buildingCompany"));

		// Copies the looked-up companies into the building entries; the $unset stage then drops
		// the temporary top-level field.
		Document addFieldsDocument = new Document("$addFields",
				new Document("buildingObject.companyObject", "$buildingCompany"));

		BasicDBList unsetList = new BasicDBList();
		unsetList.add("buildingCompany");
		Document unsetDocument = new Document("$unset", unsetList);

		// preserveNullAndEmptyArrays keeps flats whose reference matches nothing; such a flat
		// simply lacks that object field.
		Document flatTypeUnwind = new Document("$unwind",
				new Document("path", "$flatTypeObject").append("preserveNullAndEmptyArrays", true));

		Document companyUnwind = new Document("$unwind",
				new Document("path", "$companyObject").append("preserveNullAndEmptyArrays", true));

		Document buildingUnwind = new Document("$unwind",
				new Document("path", "$buildingObject").append("preserveNullAndEmptyArrays", true));

		Document buildingCompanyUnwind = new Document("$unwind",
				new Document("path", "$buildingObject.companyObject").append("preserveNullAndEmptyArrays", true));

		// Order matters: the building-company lookup and $addFields need buildingObject before it
		// is unwound, and the nested company can only be unwound after it has been added.
		List<Document> aggregate = List.of(flatTypeLookup, companyLookup, buildingLookup, buildingCompanyLookup,
				addFieldsDocument, unsetDocument, flatTypeUnwind, companyUnwind, buildingUnwind, buildingCompanyUnwind);
		database.createView("flatsView", "flats", aggregate);

		DrasatroPortalApplication.log("Created view: flatsView using aggregate: " + aggregate, getClass());

	}

	private void createSalesEntriesView() {

		DrasatroPortalApplication.log("View salesEntriesView did not exist. Creating it...", getClass());

		Document companyLookup = new Document("$lookup", new Document("from", "companies")
				.append("localField", "companyID").append("foreignField", "_id").append("as", "companyObject"));

		// A plain $unwind drops any sales entry whose company, building or flat is not found, so
		// the view can hold fewer entries than sales-entries.
		Document companyUnwind = new Document("$unwind", "$companyObject");

		Document buildingLookup = new Document("$lookup", new Document("from", "buildings")
				.append("localField", "buildingID").append("foreignField", "_id").append("as", "buildingObject"));

		Document buildingUnwind = new Document("$unwind", "$buildingObject");

		Document flatLookup = new Document("$lookup", new Document("from", "flats").append("localField", "flatID")
				.append("foreignField", "_id").append("as", "flatObject"));

		Document flatUnwind = new Document("$unwind", "$flatObject");

		// When salesAgents is an array of ids, each element is matched; the result stays an array
		// and is not unwound.
		Document salesAgentsLookup = new Document("$lookup", new Document("from", "sales-agents")
				.append("localField", "salesAgents").append("foreignField", "_id").append("as", "salesAgentsObjects"));

		Document approvedByLookup = new Document("$lookup", new Document("from", "users")
				.append("localField", "approvedBy").append("foreignField", "_id").append("as", "approvedByUser"));

		// Unlike the earlier unwinds, this one keeps an entry that has no matching approver, e.g.
		// one not yet approved.
		Document approvedByUnwind = new Document("$unwind",
				new Document("path", "$approvedByUser").append("preserveNullAndEmptyArrays", true));

		List<Document> aggregate = List.of(companyLookup, companyUnwind, buildingLookup, buildingUnwind, flatLookup,
				flatUnwind, salesAgentsLookup, approvedByLookup, approvedByUnwind);

		database.createView("salesEntriesView", "sales-entries", aggregate);

		DrasatroPortalApplication.log("Created view: salesEntriesView using aggregate: " + aggregate, getClass());
	}

	private void createIndexes(final List<PortalDatabaseIndex> indexes) {

		for (PortalDatabaseIndex index : indexes) {

			final String indexName = index.name();
			final String collectionName = index.on();
			DrasatroPortalApplication.log("Checking if index " + indexName + " exists on collection " + collectionName,
					getClass());

			MongoCollection<Document> collection = database.getCollection(collectionName);
			// Indexes are listed again for each entry, so two entries with the same name on one
			// collection create the index only once.
			List<String> existingIndexes = this.getIndexesForCollection(collection);
			// Existence is judged by name only; an index with that name but different fields is
			// left as it is.
			if (!existingIndexes.contains(indexName)) {

				DrasatroPortalApplication.log("Index " + indexName + " did not exist on collection " + collectionName
						+ ". Creating it...", getClass());

				List<String> indexFields = index.fields();

				// Document keeps insertion order, so a compound key follows the order of the
				// fields list and every field is ascending, e.g. fields [companyID, flatNo] give
				// {companyID: 1, flatNo: 1}.
				Document fields = new Document();
				for (String indexField : indexFields) {
					fields = fields.append(indexField, 1);
				}

				// Options start with just the name; each flag is added only when set, so an unset
				// flag leaves the server default.
				IndexOptions indexOptions = new IndexOptions().name(indexName);
				if (index.isBackground()) {
					indexOptions = indexOptions.background(true);
				}
				if (index.isSparse()) {
					indexOptions = indexOptions.sparse(true);
				}
				if (index.isUnique()) {
					indexOptions = indexOptions.unique(true);
				}

				collection.createIndex(fields, indexOptions);

				DrasatroPortalApplication.log("Created index " + indexName + " on collection " + collectionName
						+ " on fields: " + fields.toJson() + " and index options: " + indexOptions, getClass());
			}

		}

	}

	private List<String> getIndexesForCollection(MongoCollection<Document> collection) {
		ArrayList<String> indexes = new ArrayList<String>();
		// Collects the name of each index specification, including the default _id_ index, so an
		// existing collection never yields an empty list.
		Consumer<Document> consumer = document -> {
			String name = document.getString("name");
			indexes.add(name);
		};
		collection.listIndexes().forEach(consumer);
		return indexes;
	}

	@SuppressWarnings("resource")
	@Override
	@PreDestroy
	public void close() throws Exception {
		// The null check makes repeated close calls, including one after a failed connect, do
		// nothing.
		if (client != null) {
			this.client.close();
			this.client = null;

			DrasatroPortalApplication.log("Closed database connection", getClass());

		}
	}

}
