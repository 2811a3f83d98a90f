/*
 * Holds a login's identity, password, active flag and two kinds of links: raw ObjectId references
 * to a group and to companies, and slots for the joined UserGroup and Company objects. Setters
 * store whatever they get, so any of these may be null.
 */
package drasatro.portal.entities;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * A portal login. The password is stored encrypted. groupObject and companyObjects are filled
 * only by the joins in UserManager; they are not kept consistent with groupID and userCompanies.
 */
public class User extends EntityBase {

	private static final long serialVersionUID = -4705395527351861178L;
	private String userName = null;
	private String fullName = null;
	private String email = null;
	/**
	 * The setter stores whatever string it gets; this class does no encoding itself.
	 */
	private String password = null;
	/**
	 * Defaults to false, so a User built without calling setActive starts inactive.
	 */
	private boolean active = false;
	private ObjectId groupID = null;
	/**
	 * Null until set, which is distinct from an empty list; readers must check for both.
	 */
	private List<ObjectId> userCompanies = null;
	private UserGroup groupObject = null;
	private List<Company> companyObjects = null;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ObjectId getGroupID() {
		return groupID;
	}

	public void setGroupID(ObjectId groupID) {
		this.groupID = groupID;
	}

	public List<ObjectId> getUserCompanies() {
		return userCompanies;
	}

	public void setUserCompanies(List<ObjectId> userCompanies) {
		this.userCompanies = userCompanies;
	}

	public UserGroup getGroupObject() {
		return groupObject;
	}

	public void setGroupObject(UserGroup groupObject) {
		this.groupObject = groupObject;
	}

	public List<Company> getCompanyObjects() {
		return companyObjects;
	}

	public void setCompanyObjects(List<Company> companyObjects) {
		this.companyObjects = companyObjects;
	}
}
