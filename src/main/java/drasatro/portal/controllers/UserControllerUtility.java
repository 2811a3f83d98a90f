/*
 * Serves user administration: a JSON list of users matching a name, a view that adds or edits a
 * user built from request parameters, and JSON results for toggling a user's active flag and for
 * deleting a user. Each method opens its own UserManager in try-with-resources and closes it
 * before returning. Passwords pass through PortalSecurityFactory.encrypt before any add or edit.
 * The list method lets exceptions escape, while save, toggle and delete catch every Throwable and
 * put its message in the view or under an "error" JSON key.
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
import drasatro.portal.entities.Company;
import drasatro.portal.entities.RecordLoggingInfo;
import drasatro.portal.entities.User;
import drasatro.portal.managers.UserManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;
import drasatro.portal.webappsecurity.PortalSecurityFactory;

class UserControllerUtility {

	/**
	 * Returns the literal "[]" when no users match. Otherwise it builds one UsersListResponse per
	 * user, in the order the manager returns them.
	 */
	String usersListJson(String name) throws Exception {

		try (UserManager manager = new UserManager()) {

			List<User> usersList = manager.getUserList(name);

			if (usersList == null || usersList.isEmpty()) {

				return "[]";

			}

			var list = new ArrayList<UsersListResponse>(usersList.size());

			for (User user : usersList) {

				String id = user.getId().toHexString();
				String fullName = user.getFullName();
				String userName = user.getUserName();
				String email = user.getEmail();
				String group = user.getGroupObject().getGroupName();

				// Stays null for a user without companies, so that row's companies field is null
				// rather than an empty string. Otherwise the names are joined with ", ", so two
				// companies named A and B give "A, B".
				String companies = null;

				List<Company> companyObjects = user.getCompanyObjects();

				if (companyObjects != null && !companyObjects.isEmpty()) {

					var companyNames = new ArrayList<String>();

					companyObjects.forEach(company -> companyNames.add(company.getCompanyName()));

					companies = String.join(", ", companyNames);

				}

				UsersListResponse response = new UsersListResponse();
				response.email = DrasatroPortalApplication.htmlEncode(email);
				response.fullName = DrasatroPortalApplication.htmlEncode(fullName);
				response.group = DrasatroPortalApplication.htmlEncode(group);
				response.userName = DrasatroPortalApplication.htmlEncode(userName);
				// Active is shown as YES or NO and is not encoded. Companies is encoded only when
				// present.
				response.active = user.isActive() ? "YES" : "NO";
				response.companies = companies != null ? DrasatroPortalApplication.htmlEncode(companies) : null;

				ListDropdownMenu menu = new ListDropdownMenu().withButtonIcon("arrow_drop_down")
				        .withMenuType("users-menu-" + id);

				ListDropdownMenuEntry editEntry = new ListDropdownMenuEntry("Edit user \"" + fullName + "\"")
				        .setAttribute("data-user-id", id).setAttribute("data-menu-type", "edit-user");

				// The toggle item's label and data-toggle value name the opposite of the current
				// state. An active user gets "Deactivate" and data-toggle=deactivate; an inactive
				// one gets "Activate" and activate.
				ListDropdownMenuEntry toggleActivationEntry = new ListDropdownMenuEntry(
				        ((user.isActive() ? "Deactivate" : "Activate") + " user \"" + fullName + "\""))
				        .setAttribute("data-user-id", user.getId().toHexString())
				        .setAttribute("data-user-name", fullName).setAttribute("data-menu-type", "toggle-activation")
				        .setAttribute("data-toggle", (user.isActive() ? "deactivate" : "activate"));

				ListDropdownMenuEntry deleteEntry = new ListDropdownMenuEntry("Delete user \"" + fullName + "\"")
				        .setAttribute("data-user-id", id).setAttribute("data-user-name", fullName)
				        .setAttribute("data-menu-type", "delete-user");

				menu = menu.withEntries(List.of(editEntry, toggleActivationEntry, deleteEntry));

				response.menu = menu.build();

				list.add(response);

			}

			return DrasatroPortalApplication.streamedJsonFromList(list, UsersListResponse.class);

		}

	}

	/**
	 * Mode defaults to "A"; after stripping, "A" in any case adds and any other value edits. The
	 * parameters id, fullName, userName, password, groupID and userCompanies are all dereferenced.
	 * A missing one raises an exception, which is caught and shown as the view's "error" object.
	 */
	ModelAndView saveUser(HttpServletRequest request) throws Exception {

		var view = new ModelAndView("save-user");

		try (UserManager manager = new UserManager()) {

			String mode = request.getParameter("mode");

			if (mode == null || mode.strip().isEmpty()) {

				mode = "A";

			}

			String id = request.getParameter("id");

			String fullName = request.getParameter("fullName");

			String userName = request.getParameter("userName");

			String password = request.getParameter("password");

			String email = request.getParameter("email");

			String groupID = request.getParameter("groupID");

			String activeValue = request.getParameter("active");

			// A blank email is stored as null rather than as an empty string.
			if (email != null && email.strip().isEmpty()) {

				email = null;

			}

			// The id is read from the request even when adding, so the caller supplies the new
			// user's ObjectId.
			ObjectId userID = new ObjectId(id.strip());

			password = new PortalSecurityFactory().encrypt(password.strip());

			ArrayList<ObjectId> userCompanies = new ArrayList<>();

			// Each selected company id becomes an ObjectId. An invalid hex string throws and
			// aborts the save before the manager is called.
			String[] companyIDs = request.getParameterValues("userCompanies");

			for (String companyID : companyIDs) {

				userCompanies.add(new ObjectId(companyID));

			}

			User user = new User();
			// The user is marked active only when the value strips to "1". An absent value or
			// anything else means inactive.
			user.setActive(activeValue != null && activeValue.strip().equals("1"));
			user.setEmail(email != null ? email.strip() : null);
			user.setFullName(fullName.strip());
			user.setGroupID(new ObjectId(groupID.strip()));
			user.setId(userID);
			user.setPassword(password);
			user.setRecordLoggingInfo(RecordLoggingInfo.fromRequest(request));
			user.setUserName(userName.strip());
			user.setUserCompanies(userCompanies);

			if (mode.strip().equalsIgnoreCase("A")) {

				manager.addUser(user);

			} else {

				manager.editUser(user);

			}

			// On success the view receives the full name as sent, without stripping.
			view.addObject("fullName", fullName);

		} catch (Throwable t) {

			view.addObject("error", t.getMessage());

		}

		return view;

	}

	/**
	 * Flips the stored active flag and saves the whole user back through editUser, passing the
	 * stored password through encrypt before saving. The message says "activated" or "deactivated"
	 * according to the new state. Returns JSON with a "result" or "error" key; a null or blank
	 * failure message becomes "Unspecified Error".
	 */
	String toggleUserActivation(String id) throws Exception {

		var map = new HashMap<String, String>();

		try (UserManager manager = new UserManager()) {

			User user = manager.fromID(id);

			if (user == null) {

				throw new RuntimeException("Invalid user id: " + id);

			}

			boolean active = !user.isActive();

			String password = user.getPassword();

			password = new PortalSecurityFactory().encrypt(password);

			user.setPassword(password);
			user.setActive(active);

			manager.editUser(user);

			String msg = "User \"" + user.getFullName() + "\" " + (active ? "activated" : "deactivated")
			        + " successfully";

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
	 * Fetches the user first, so an unknown id yields "Invalid user id" and the success message
	 * can name the user. The JSON follows the same result/error shape as toggleUserActivation.
	 */
	String deleteUser(String id) {

		var map = new HashMap<String, String>();

		try (UserManager manager = new UserManager()) {

			User user = manager.fromID(id);

			if (user == null) {

				throw new RuntimeException("Invalid user id: " + id);

			}

			manager.deleteUser(id);

			String msg = "User \"" + user.getFullName() + "\" deleted successfully";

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
	 * Row shape handed to streamedJsonFromList and filled by usersListJson. Companies stays null
	 * for users without companies.
	 */
	private static class UsersListResponse {

		private String fullName = null;
		private String userName = null;
		private String email = null;
		private String group = null;
		private String companies = null;
		private String active = null;
		private String menu = null;

	}

}
