/*
 * Manages portal user accounts in the "users" collection and checks logins. Reads run as
 * aggregation pipelines in which the filter stage is followed by the join stages from
 * aggregateDocs, which attach each user's group and companies. Each returned user has its stored
 * password replaced by the value decrypted with PortalSecurityFactory. authLogin builds on
 * fromUserName, so a login sees that same decrypted password and active flag. Add and edit reject
 * a user name already held by another user, ignoring case and surrounding whitespace.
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
import drasatro.portal.entities.User;
import drasatro.portal.webappsecurity.PortalSecurityFactory;

public class UserManager implements AutoCloseable, QueryAggregateWrapper {
	private PortalDatabaseConnection conn = null;
	
	public UserManager() {
		this.conn = new PortalDatabaseConnection();
	}
	
	/**
	 * Anchored, case-insensitive match on the stripped name, so adding " Alice " is rejected when
	 * "alice" exists.
	 */
	private boolean userExistsForAdd(User user) {
		MongoCollection<User> collection =
				conn.database().getCollection("users", User.class);
		Document nameRegEx = new Document("$regex", "^" + Pattern.quote(user.getUserName().strip()) + "$")
				.append("$options", "i");
		Document query = new Document("userName", nameRegEx);
		DrasatroPortalApplication.log("Executed query: " + query, getClass());
		return collection.countDocuments(query) > 0;
	}

	/**
	 * A conflict only when the matching user has a different id, so a user can be saved under
	 * their own name in another letter case.
	 */
	private boolean userExistsForEdit(User user) {
		MongoCollection<User> collection =
			conn.database().getCollection("users", User.class);
		Document nameRegEx = new Document("$regex", "^" + Pattern.quote(user.getUserName().strip()) + "$")
				.append("$options", "i");
		Document query = new Document("userName", nameRegEx);
		DrasatroPortalApplication.log("Executed query: " + query, getClass());
		User existingUser = collection.find(query).first();
		
		if (existingUser != null) {
			ObjectId existingID = existingUser.getId();
			return !(existingID.equals(user.getId()));
		} else {
			return false;
		}
	}
	
	public void addUser(User user) {
		if (userExistsForAdd(user)) {
			throw new RuntimeException("User name " + user.getUserName() + " already exists.");
		} else {
			MongoCollection<User> collection =
					conn.database().getCollection("users", User.class);
			collection.insertOne(user);
			DrasatroPortalApplication.log("Added user document: " + user, getClass());
		}
	}
	
	public void editUser(User user) {
		if (userExistsForEdit(user)) {
			throw new RuntimeException("User name " + user.getUserName() + " already exists.");
		} else {
			MongoCollection<User> collection =
					conn.database().getCollection("users", User.class);
			Document where = new Document("_id", user.getId());
			collection.replaceOne(where, user);
			DrasatroPortalApplication.log("Replaced user document with where criteria: " + where +
					" with data: " + user, getClass());
		}
	}
	
	public void deleteUser(String id) {
		deleteUser(new ObjectId(id));
	}
	
	/**
	 * Removes at most one user by id. No other collection is changed here.
	 */
	public void deleteUser(ObjectId id) {
		MongoCollection<User> collection =
				conn.database().getCollection("users", User.class);
		Document where = new Document("_id", id);
		collection.deleteOne(where);
		DrasatroPortalApplication.log("Deleted user document with where criteria: " + where, getClass());
	}
	
	@Override
	public List<Document> aggregateDocs() {
		Document lookupQueryDoc = new Document("from", "user-groups").
				append("localField", "groupID").
				append("foreignField", "_id").
				append("as", "groupObject");
		Document lookup1 = new Document("$lookup", lookupQueryDoc);
		
		Document lookupQueryDoc2 = new Document("from", "companies").
				append("localField", "userCompanies").
				append("foreignField", "_id").
				append("as", "companyObjects");
		Document lookup2 = new Document("$lookup", lookupQueryDoc2);
		
		// Turns the one-element groupObject array into a single embedded document.
		// preserveNullAndEmptyArrays keeps users with no matching group instead of dropping them
		// from the results.
		Document unwind = new Document("$unwind", new Document("path", "$groupObject").
				append("preserveNullAndEmptyArrays", true));
		
		return List.of(lookup1, lookup2, unwind);
	}
	
	/**
	 * A null or blank name lists all users, sorted by full name ascending. Otherwise only users
	 * whose user name, full name or email starts with the stripped text, ignoring case, are
	 * returned.
	 */
	public List<User> getUserList(String name) {
		MongoCollection<User> collection =
				conn.database().getCollection("users", User.class);
		// Query aggregate steps
		ArrayList<Document> queryDocs = new ArrayList<>();
		
		// Add query filter for user name, full name and email (optional)
		if (name != null && !name.strip().isEmpty()) {
			Document regex = new Document("$regex", "^" + Pattern.quote(name.strip())).append("$options", "i");
			BasicDBList orList = new BasicDBList();
			orList.add(new Document("userName", regex));
			orList.add(new Document("fullName", regex));
			orList.add(new Document("email", regex));
			Document query = new Document("$or", orList);
			Document match = new Document("$match", query);
			// Filtering and sorting run before the lookups, so they only see fields stored on the
			// user document itself.
			queryDocs.add(match);
		}
		
		// Add sort step
		Document sort = new Document("$sort", new Document("fullName", 1));
		queryDocs.add(sort);
		
		List<Document> aggregateDocs = aggregateDocs();
		if (aggregateDocs != null && !aggregateDocs.isEmpty()) {
			queryDocs.addAll(aggregateDocs);
		}
		
		List<User> list = new ArrayList<>();
		PortalSecurityFactory securityFactory = new PortalSecurityFactory();
		
		// Decrypts each user's password before adding the user to the list. If any one decryption
		// fails, the whole listing ends with a RuntimeException that carries only the original
		// message.
		Consumer<User> consumer = user -> {
			try {
				String password = user.getPassword();
				password = securityFactory.decrypt(password);
				user.setPassword(password);
				list.add(user);
			} catch (Throwable t) {
				throw new RuntimeException(t.getMessage());
			}
		};
		// allowDiskUse lets pipeline stages write temporary files rather than fail at the server's
		// memory limit on large result sets.
		collection.aggregate(queryDocs).allowDiskUse(true).forEach(consumer);
		DrasatroPortalApplication.log("Executed query: " + queryDocs, getClass());
		
		return list;
	}
	
	public User fromID(String id) {
		return fromID(new ObjectId(id));
	}
	
	public User fromID(ObjectId id) {
		MongoCollection<User> collection =
				conn.database().getCollection("users", User.class);
		ArrayList<Document> aggregate = new ArrayList<>();
		
		Document where = new Document("_id", id);
		Document match = new Document("$match", where);
		aggregate.add(match);
		
		List<Document> aggregateDocs = aggregateDocs();
		if (aggregateDocs != null && !aggregateDocs.isEmpty()) {
			aggregate.addAll(aggregateDocs);
		}
		
		// first() returns null when no user has this id, and in that case decryption is skipped.
		User user = collection.aggregate(aggregate).allowDiskUse(true).first();
		DrasatroPortalApplication.log("Executed query: " + aggregate, getClass());
		if (user != null) {
			try {
				String password = user.getPassword();
				password = new PortalSecurityFactory().decrypt(password);
				user.setPassword(password);
			} catch (Throwable t) {
				throw new RuntimeException(t.getMessage());
			}
		}
		return user;
	}
	
	public User fromUserName(String userName) {
		MongoCollection<User> collection =
				conn.database().getCollection("users", User.class);
		ArrayList<Document> aggregate = new ArrayList<>();
		// Exact user name match ignoring case, so "ADMIN" finds "admin". A null userName throws at
		// strip.
		Document query = new Document("userName", new Document("$regex", "^"
				+ Pattern.quote(userName.strip()) + "$").append("$options", "i"));
		Document match = new Document("$match", query);
		aggregate.add(match);
		
		List<Document> aggregateDocs = aggregateDocs();
		if (aggregateDocs != null && !aggregateDocs.isEmpty()) {
			aggregate.addAll(aggregateDocs);
		}
		User user = collection.aggregate(aggregate).allowDiskUse(true).first();
		DrasatroPortalApplication.log("Executed query: " + aggregate, getClass());
		if (user != null) {
			try {
				String password = user.getPassword();
				password = new PortalSecurityFactory().decrypt(password);
				user.setPassword(password);
			} catch (Throwable t) {
				throw new RuntimeException(t.getMessage());
			}
		}
		return user;
	}
	
	/**
	 * An unknown user name and a wrong password give the same message. The active check runs only
	 * after the password matches, so only a caller who supplied the right password sees the
	 * inactive-account message.
	 */
	public User authLogin(String userName, String password) {
		User user = fromUserName(userName.strip());
		if (user == null) {
			throw new RuntimeException("Invalid user name / password");
		}
		String userPassword = user.getPassword();
		// Compares the decrypted stored password with the supplied one exactly, including letter
		// case.
		if (userPassword.equals(password)) {
			if (user.isActive()) {
				return user;
			} else {
				throw new RuntimeException("Your account is not active. Please contact administrator");
			}
		} else {
			throw new RuntimeException("Invalid user name / password");
		}
	}
	
	@Override
	public void close() throws Exception {
		// Closes the connection opened by the constructor.
		if (conn != null) {
			this.conn.close();
		}
	}
}
