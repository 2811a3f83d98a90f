/*
 * Groups users under a name with a nested set of rights flags. groupRights is null until a rights
 * object is attached through its setter, so callers must check for null before reading individual
 * rights through getGroupRights.
 */
package drasatro.portal.entities;

public class UserGroup extends EntityBase {

	private static final long serialVersionUID = -9172627227938388987L;
	private String groupName = null;
	private UserGroupRights groupRights = null;
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public UserGroupRights getGroupRights() {
		return groupRights;
	}
	public void setGroupRights(UserGroupRights groupRights) {
		this.groupRights = groupRights;
	}
	
	/**
	 * Holds four independent permission flags, each false until set; setting admin rights here
	 * does not turn on the other three.
	 */
	public static class UserGroupRights {
		private boolean adminRights = false;
		private boolean salesRights = false;
		private boolean accountsRights = false;
		private boolean reportsRights = false;
		public boolean isAdminRights() {
			return adminRights;
		}
		public void setAdminRights(boolean adminRights) {
			this.adminRights = adminRights;
		}
		public boolean isSalesRights() {
			return salesRights;
		}
		public void setSalesRights(boolean salesRights) {
			this.salesRights = salesRights;
		}
		public boolean isAccountsRights() {
			return accountsRights;
		}
		public void setAccountsRights(boolean accountsRights) {
			this.accountsRights = accountsRights;
		}
		public boolean isReportsRights() {
			return reportsRights;
		}
		public void setReportsRights(boolean reportsRights) {
			this.reportsRights = reportsRights;
		}		
	}
}
