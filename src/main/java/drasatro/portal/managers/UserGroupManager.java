/*
 * Adds, edits, deletes, lists and looks up user groups in the "user-groups" collection, over a
 * PortalDatabaseConnection opened by the constructor and released by close. Before adding or
 * editing, it checks case-insensitively that no other group holds the same name, and throws a
 * RuntimeException if one does. Deleting a group also deletes every user assigned to it.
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
import drasatro.portal.entities.User;
import drasatro.portal.entities.UserGroup;

public class UserGroupManager implements AutoCloseable {
	private PortalDatabaseConnection conn = null;
	
	public UserGroupManager() {
		this.conn = new PortalDatabaseConnection();
	}
	
	/**
	 * Anchored, case-insensitive exact match, so "Sales" collides with an existing "sales" but not
	 * with "Sales Team".
	 */
	private boolean groupNameExistsForAdd(UserGroup group) {
		MongoCollection<UserGroup> collection =
				conn.database().getCollection("user-groups", UserGroup.class);
		Document query = new Document("groupName", new Document("$regex",
				"^" + Pattern.quote(group.getGroupName()) + "$").append("$options", "i"));
		DrasatroPortalApplication.log("Executed query: " + query, getClass());
		return collection.countDocuments(query) > 0;
	}
	
	/**
	 * Uses the same name match as for add, but a hit on the group's own id is not a conflict.
	 * Renaming "sales" to "Sales" therefore finds the group itself and is allowed.
	 */
	private boolean groupNameExistsForEdit(UserGroup group) {
		MongoCollection<UserGroup> collection =
				conn.database().getCollection("user-groups", UserGroup.class);
		Document query = new Document("groupName", new Document("$regex",
				"^" + Pattern.quote(group.getGroupName()) + "$").append("$options", "i"));
		UserGroup existingGroup = collection.find(query).first();
		DrasatroPortalApplication.log("Executed query: " + query, getClass());
		if (existingGroup != null) {
			ObjectId existingID = existingGroup.getId();
			return !(existingID.equals(group.getId()));
		} else {
			return false;
		}
	}
	
	public void addGroup(UserGroup group) {
		if (groupNameExistsForAdd(group)) {
			throw new RuntimeException("Group name " + group.getGroupName() + " already exists");
		} else {
			MongoCollection<UserGroup> collection =
					conn.database().getCollection("user-groups", UserGroup.class);
			collection.insertOne(group);
			DrasatroPortalApplication.log("Added user group document: " + group, getClass());
		}
	}
	
	public void editGroup(UserGroup group) {
		if (groupNameExistsForEdit(group)) {
			throw new RuntimeException("Group name " + group.getGroupName() + " already exists");
		} else {
			MongoCollection<UserGroup> collection =
					conn.database().getCollection("user-groups", UserGroup.class);
			Document where = new Document("_id", group.getId());
			collection.replaceOne(where, group);
			DrasatroPortalApplication.log("Replaced user group document with where criteria: " +
					where + " with data: " + group, getClass());
		}
	}
	
	public void deleteGroup(String id) {
		deleteGroup(new ObjectId(id));
	}
	
	/**
	 * Users holding this group id are removed before the group, so once both steps succeed no
	 * stored user points at the deleted group.
	 */
	public void deleteGroup(ObjectId id) {
		// Delete all users whose group has to be deleted
		MongoCollection<User> userCollection =
				conn.database().getCollection("users", User.class);
		Document where = new Document("groupID", id);
		userCollection.deleteMany(where);
		DrasatroPortalApplication.log("Deleted users document with where criteria: " + where,
				getClass());
		
		// Delete user group
		MongoCollection<UserGroup> collection = conn.database().getCollection("user-groups",
				UserGroup.class);
		where = new Document("_id", id);
		collection.deleteOne(where);
		DrasatroPortalApplication.log("Deleted user group document with where criteria: " + where, 
				getClass());
	}
	
	/**
	 * A null or blank name lists every group. Otherwise it returns groups whose name starts with
	 * the given text, ignoring case, sorted by name ascending. The name is quoted as passed,
	 * without stripping.
	 */
	public List<UserGroup> getGroupsList(String name) {
		MongoCollection<UserGroup> collection =
				conn.database().getCollection("user-groups", UserGroup.class);
		Document sort = new Document("groupName", 1);
		Document query = new Document();
		if (name != null && !name.strip().isEmpty()) {
			Document regEx = new Document("$regex", "^" + Pattern.quote(name)).append("$options", "i");
			query = query.append("groupName", regEx);
		}
		
		List<UserGroup> list = new ArrayList<>();
		Consumer<UserGroup> consumer = group -> list.add(group);
		collection.find(query).sort(sort).forEach(consumer);
		DrasatroPortalApplication.log("Executed query: " + query + " with sort: " + sort, getClass());
		
		return list;
	}
	
	public UserGroup fromID(String id) {
		return fromID(new ObjectId(id));
	}
	
	public UserGroup fromID(ObjectId id) {
		MongoCollection<UserGroup> collection =
				conn.database().getCollection("user-groups", UserGroup.class);
		Document where = new Document("_id", id);
		// Returns null when no group has this id.
		UserGroup group = collection.find(where).first();
		DrasatroPortalApplication.log("Executed query: " + where, getClass());
		return group;
	}

	@Override
	public void close() throws Exception {
		// Closes the connection opened by the constructor.
		if (conn != null) {
			conn.close();
		}
	}
}
