/*
 * Manages users and user groups through an administrator session. The first test builds a company,
 * a group and a user linked to two companies, checks the list and edit views, a case-insensitive
 * duplicate name, sign-in, and refusal after deactivation. It then deletes the user before the
 * group and company the user refers to. The second test shows that saving a group with admin
 * rights turns every right on, and that an edit posting only some checkboxes turns the unposted
 * ones off.
 */
package drasatro.portal;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** J5 users, J6 user groups. */
class UserTest extends PortalTestBase {

	@Test
	void userWithGroupAndTwoCompaniesSignsInUntilDeactivatedAndIsDeleted() throws Exception {
		MockHttpSession session = login();
		String sample = sampleRealtyID(session);
		String company = unique("Lake Homes");
		String companyID = save(session, "/save-company", "companyName", company);
		// salesRights is posted as "1", the value a checked box sends.
		String groupID = save(session, "/save-user-group", "groupName", unique("Sales desk"), "salesRights", "1");
		// Dots replace the space that unique() adds, so the user name has no spaces.
		String userName = unique("asha").replace(' ', '.');
		// userCompanies is posted twice, once for each company the user may work with.
		String id = save(session, "/save-user", "fullName", "Asha Rao", "userName", userName, "password", "s3cret",
				"groupID", groupID, "active", "1", "userCompanies", sample, "userCompanies", companyID);

		// The list joins the user's company names, and active shows as YES.
		mvc.perform(get("/users-list").session(session).param("name", userName))
				.andExpect(jsonPath("$[0].companies").value(containsString(company)))
				.andExpect(jsonPath("$[0].active").value("YES"));
		// The edit form marks the new company's option as selected.
		mvc.perform(get("/edit-user:" + id).session(session))
				.andExpect(content().string(containsString("value=\"" + companyID + "\" selected=\"selected\"")));
		// The same name in upper case is refused as already existing, so the name check ignores
		// case.
		mvc.perform(post("/save-user").session(session).param("mode", "A").param("id", new ObjectId().toHexString())
				.param("fullName", "Copy").param("userName", userName.toUpperCase()).param("password", "x")
				.param("groupID", groupID).param("userCompanies", sample))
				.andExpect(model().attribute("error", containsString("already exists")));
		// login() asserts the dashboard redirect, proving the new user can sign in; its session is
		// not used further.
		login(userName, "s3cret");

		// The first toggle on an active user reports it deactivated.
		mvc.perform(get("/toggle-user-activation:" + id).session(session)).andExpect(jsonPath("$.result").value(containsString("deactivated")));
		// The correct password is now refused with the inactive-account message.
		mvc.perform(post("/login").param("userName", userName).param("password", "s3cret"))
				.andExpect(model().attribute("error", "Your account is not active. Please contact administrator"));

		// Deletes the user first, then the group and company it refers to.
		mvc.perform(get("/delete-user:" + id).session(session)).andExpect(jsonPath("$.result").exists());
		mvc.perform(get("/users-list").session(session).param("name", userName)).andExpect(content().string("[]"));
		mvc.perform(get("/delete-user-group:" + groupID).session(session)).andExpect(jsonPath("$.result").exists());
		mvc.perform(get("/delete-company:" + companyID).session(session)).andExpect(jsonPath("$.result").exists());
	}

	@Test
	void groupRightsAreStoredAndEditedWithAdminForcingTheOthers() throws Exception {
		MockHttpSession session = login();
		String name = unique("Back office");
		// Admin rights are posted with sales rights off, yet the list below shows all four rights
		// on.
		String id = save(session, "/save-user-group", "groupName", name, "adminRights", "1", "salesRights", "0");
		mvc.perform(get("/user-groups-list").session(session).param("name", name))
				.andExpect(jsonPath("$[0].adminRights").value("YES")).andExpect(jsonPath("$[0].salesRights").value("YES"))
				.andExpect(jsonPath("$[0].accountsRights").value("YES")).andExpect(jsonPath("$[0].reportsRights").value("YES"));

		// Only accountsRights is posted; the rights left out are stored as off, and the model
		// echoes the group name.
		mvc.perform(post("/save-user-group").session(session).param("mode", "E").param("id", id).param("groupName", name)
				.param("accountsRights", "1")).andExpect(model().attribute("groupName", name));
		mvc.perform(get("/user-groups-list").session(session).param("name", name))
				.andExpect(jsonPath("$[0].adminRights").value("NO")).andExpect(jsonPath("$[0].salesRights").value("NO"))
				.andExpect(jsonPath("$[0].accountsRights").value("YES")).andExpect(jsonPath("$[0].reportsRights").value("NO"));
		// The edit form checks the accounts box and leaves the admin box unchecked.
		mvc.perform(get("/edit-user-group:" + id).session(session))
				.andExpect(content().string(containsString("name=\"accountsRights\" value=\"1\" checked=\"checked\"")))
				.andExpect(content().string(not(containsString("name=\"adminRights\" value=\"1\" checked"))));

		mvc.perform(get("/delete-user-group:" + id).session(session)).andExpect(jsonPath("$.result").exists());
		// After deletion a search by the group's unique name finds nothing.
		mvc.perform(get("/user-groups-list").session(session).param("name", name)).andExpect(content().string("[]"));
	}
}
