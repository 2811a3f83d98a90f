/*
 * Serves user-group administration: a JSON list of groups matching a name, a view that adds or
 * edits a group from request parameters, and a JSON result for deleting a group. Each method opens
 * its own UserGroupManager in try-with-resources. Rights are held as four booleans in
 * UserGroup.UserGroupRights and shown in the list as YES or NO. Save and delete catch every
 * Throwable and report its message, while the list method lets exceptions escape.
 */
package drasatro.portal.controllers;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.web.servlet.ModelAndView;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.entities.RecordLoggingInfo;
import drasatro.portal.entities.UserGroup;
import drasatro.portal.managers.UserGroupManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;

class UserGroupControllerUtility {

	/**
	 * Returns the literal "[]" when no groups match. Unlike the user list, each row also carries
	 * the group's hex id as groupID.
	 */
	String userGroupsListJson(String name) throws Exception {

		try (UserGroupManager manager = new UserGroupManager()) {

			List<UserGroup> groupsList = manager.getGroupsList(name);

			if (groupsList == null || groupsList.isEmpty()) {

				return "[]";

			}

			var list = new ArrayList<UserGroupsListResponse>(groupsList.size());

			for (UserGroup userGroup : groupsList) {

				String id = userGroup.getId().toHexString();
				String groupName = userGroup.getGroupName();
				UserGroup.UserGroupRights rights = userGroup.getGroupRights();

				UserGroupsListResponse response = new UserGroupsListResponse();
				response.accountsRights = rights.isAccountsRights() ? "YES" : "NO";
				response.adminRights = rights.isAdminRights() ? "YES" : "NO";
				response.groupID = id;
				response.groupName = DrasatroPortalApplication.htmlEncode(groupName);
				response.reportsRights = rights.isReportsRights() ? "YES" : "NO";
				response.salesRights = rights.isSalesRights() ? "YES" : "NO";

				// The menu type is "groups-menu-" plus the hex id. The edit and delete items carry
				// the group id, and the delete item also carries the group name as
				// data-group-name.
				ListDropdownMenu menu = new ListDropdownMenu().withButtonIcon("arrow_drop_down")
				        .withMenuType("groups-menu-" + id);

				ListDropdownMenuEntry editEntry = new ListDropdownMenuEntry("Edit group \"" + groupName + "\"")
				        .setAttribute("data-group-id", id).setAttribute("data-menu-type", "edit-group");

				ListDropdownMenuEntry deleteEntry = new ListDropdownMenuEntry("Delete group \"" + groupName + "\"")
				        .setAttribute("data-group-id", id).setAttribute("data-group-name", groupName)
				        .setAttribute("data-menu-type", "delete-group");

				menu = menu.withEntries(List.of(editEntry, deleteEntry));

				response.menu = menu.build();

				list.add(response);

			}

			return DrasatroPortalApplication.streamedJsonFromList(list, UserGroupsListResponse.class);

		}

	}

	/**
	 * Mode defaults to "A"; after stripping, "A" in any case adds and any other value edits. In
	 * both modes the id parameter is turned into an ObjectId, so it must be a valid hex id.
	 */
	ModelAndView saveUserGroup(HttpServletRequest request) {

		var view = new ModelAndView("save-user-group");

		try (UserGroupManager manager = new UserGroupManager()) {

			String mode = request.getParameter("mode");

			if (mode == null || mode.strip().isEmpty()) {

				mode = "A";

			}

			String id = request.getParameter("id");

			String groupName = request.getParameter("groupName");

			String adminRightsValue = request.getParameter("adminRights");

			// Each right is on only when its parameter strips to exactly "1".
			boolean adminRights = adminRightsValue != null && adminRightsValue.strip().equals("1");

			boolean salesRights = false;
			boolean accountsRights = false;
			boolean reportsRights = false;

			// Admin rights imply every other right, and the individual parameters are then not
			// read. So adminRights=1 with salesRights=0 still stores sales as true.
			if (adminRights) {

				salesRights = true;
				accountsRights = true;
				reportsRights = true;

			} else {

				String salesRightsValue = request.getParameter("salesRights");
				String accountsRightsValue = request.getParameter("accountsRights");
				String reportsRightsValue = request.getParameter("reportsRights");

				salesRights = salesRightsValue != null && salesRightsValue.strip().equals("1");
				accountsRights = accountsRightsValue != null && accountsRightsValue.strip().equals("1");
				reportsRights = reportsRightsValue != null && reportsRightsValue.strip().equals("1");

			}

			UserGroup.UserGroupRights rights = new UserGroup.UserGroupRights();
			rights.setAccountsRights(accountsRights);
			rights.setAdminRights(adminRights);
			rights.setReportsRights(reportsRights);
			rights.setSalesRights(salesRights);

			UserGroup group = new UserGroup();
			group.setId(new ObjectId(id));
			group.setGroupName(groupName.strip());
			group.setGroupRights(rights);
			group.setRecordLoggingInfo(RecordLoggingInfo.fromRequest(request));

			if (mode.strip().equalsIgnoreCase("A")) {

				manager.addGroup(group);

			} else {

				manager.editGroup(group);

			}

			// On success the view gets the group name as sent, without stripping. On failure it
			// gets only an "error" object holding the throwable's message.
			view.addObject("groupName", groupName);

		} catch (Throwable t) {

			view.addObject("error", t.getMessage());

		}

		return view;

	}

	/**
	 * Looks the group up first, so an unknown id yields "Invalid group id" and the success message
	 * can name the group. Returns JSON with one "result" or "error" key; a null or blank failure
	 * message is replaced by "Unspecified Error".
	 */
	String deleteUserGroup(String id) {

		var map = new HashMap<String, String>();

		try (UserGroupManager manager = new UserGroupManager()) {

			UserGroup group = manager.fromID(id);

			if (group == null) {

				throw new Exception("Invalid group id: " + id);

			}

			manager.deleteGroup(id);

			String msg = "Group \"" + group.getGroupName() + "\" deleted successfully";

			map.put("result", msg);

		} catch (Throwable t) {

			String msg = t.getMessage();

			if (msg == null || msg.strip().isEmpty()) {

				msg = "Unspecified Error";

			}

			map.put("error", msg);

		}

		Gson gson = DrasatroPortalApplication.defaultGson();

		return gson.toJson(map);

	}

	/**
	 * Row shape handed to streamedJsonFromList, filled field by field in userGroupsListJson.
	 */
	private static class UserGroupsListResponse {

		private String groupID = null;
		private String groupName = null;
		private String adminRights = null;
		private String salesRights = null;
		private String accountsRights = null;
		private String reportsRights = null;
		private String menu = null;

	}

}
