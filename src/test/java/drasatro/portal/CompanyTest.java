/*
 * Checks through MockMvc that the section pages need a session, and that a company can be added,
 * found by part of its name in any case, refused as a duplicate, edited and deleted.
 */
package drasatro.portal;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** J3 section pages, J4 companies. */
class CompanyTest extends PortalTestBase {

	@Test
	void sectionPagesAnswerSignedInUsersOnly() throws Exception {
		MockHttpSession session = login();
		// Each section page renders the view of the same name when signed in and redirects to
		// login without a session.
		for (String page : new String[] { "admin", "masters", "sales", "accounts-entries" }) {
			mvc.perform(get("/" + page).session(session)).andExpect(view().name(page));
			mvc.perform(get("/" + page)).andExpect(redirectedUrl("login"));
		}
		mvc.perform(get("/masters").session(session)).andExpect(content().string(containsString("href=\"/companies\"")));
	}

	@Test
	void companyIsAddedFoundEditedAndDeleted() throws Exception {
		MockHttpSession session = login();
		String name = unique("Acme Homes");
		// The add form supplies a fresh id in its model, and the save posts that id back with mode
		// A.
		String id = (String) mvc.perform(get("/add-company").session(session)).andExpect(model().attribute("mode", "A"))
				.andReturn().getModelAndView().getModel().get("id");
		// Address line one has spaces around it and line two is empty, so the listed "1 Hill Road,
		// Pune" matches what Company.fullAddress gives for these lines.
		mvc.perform(post("/save-company").session(session).param("mode", "A").param("id", id).param("companyName", name)
				.param("address1", " 1 Hill Road ").param("address2", "").param("address3", "Pune").param("reraNumber", "R-1"))
				.andExpect(model().attribute("companyName", name));
		// A lower-cased eight-character prefix still finds the company, so name search ignores
		// case and matches part of the name.
		mvc.perform(get("/companies-list").session(session).param("name", name.substring(0, 8).toLowerCase()))
				.andExpect(jsonPath("$[?(@.companyID == '" + id + "')].address").value("1 Hill Road, Pune"))
				.andExpect(jsonPath("$[?(@.companyID == '" + id + "')].rera").value("R-1"));

		String duplicate = new ObjectId().toHexString();
		// A new id with the same name in upper case is rejected: the model gets an error and no
		// companyName, so name uniqueness ignores case.
		mvc.perform(post("/save-company").session(session).param("mode", "A").param("id", duplicate).param("companyName", name.toUpperCase()))
				.andExpect(model().attributeExists("error")).andExpect(model().attributeDoesNotExist("companyName"));

		mvc.perform(get("/edit-company:" + id).session(session)).andExpect(model().attribute("mode", "E"))
				.andExpect(content().string(containsString("value=\"R-1\"")));
		// This edit omits reraNumber, and the list then shows rera as empty, so an edit replaces
		// all fields rather than merging them.
		mvc.perform(post("/save-company").session(session).param("mode", "E").param("id", id).param("companyName", name)
				.param("email", "sales@acme.example"))
				.andExpect(model().attribute("companyName", name));
		mvc.perform(get("/companies-list").session(session).param("name", name))
				.andExpect(jsonPath("$[0].email").value("sales@acme.example")).andExpect(jsonPath("$[0].rera").isEmpty());

		mvc.perform(get("/delete-company:" + id).session(session)).andExpect(jsonPath("$.result").exists());
		mvc.perform(get("/companies-list").session(session).param("name", name))
				.andExpect(content().string(not(containsString(id))));
	}
}
