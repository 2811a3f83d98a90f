/*
 * Runs buildings, flat types, flats and sales agents each through add, list, edit and delete with
 * one signed-in session, checking the JSON lists and the rendered edit forms. The flat test
 * creates its own building and flat type and removes the flat before them. The agent test creates
 * a second company and deletes it last.
 */
package drasatro.portal;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** J7 buildings, J8 flat types, J9 flats, J10 sales agents. */
class MastersTest extends PortalTestBase {

	@Test
	void buildingIsAddedListedForItsCompanyEditedAndDeleted() throws Exception {
		MockHttpSession session = login();
		// Buildings belong to a company, and the sample company's id comes from the inherited
		// helper.
		String companyID = sampleRealtyID(session);
		String name = unique("Lake Tower");
		String id = (String) mvc.perform(get("/add-building").session(session)).andExpect(model().attribute("mode", "A"))
				.andReturn().getModelAndView().getModel().get("id");
		// address2 is a single space and is skipped in the listed address, matching how
		// Company.fullAddress drops blank lines.
		mvc.perform(post("/save-building").session(session).param("mode", "A").param("id", id).param("companyID", companyID)
				.param("buildingName", name).param("address1", "2 Lake Road").param("address2", " ").param("address3", "Pune")
				.param("buildingDescription", "").param("totalFloors", "10"))
				.andExpect(model().attribute("buildingName", name));
		// The list is filtered by company and a six-character name prefix, and it joins in the
		// company name, checked here against the sample company's name.
		mvc.perform(get("/buildings-list").session(session).param("company", companyID).param("name", name.substring(0, 6)))
				.andExpect(jsonPath("$[?(@.buildingName == '" + name + "')].company").value("Sample Realty"))
				.andExpect(jsonPath("$[?(@.buildingName == '" + name + "')].address").value("2 Lake Road, Pune"))
				.andExpect(content().string(containsString(id)));
		// The script listing buildings by company must include the new building's id.
		mvc.perform(get("/buildings-list-for-companies.js").session(session)).andExpect(content().string(containsString(id)));

		// The edit form marks the building's company through a data-selected attribute rather than
		// a selected option.
		mvc.perform(get("/edit-building:" + id).session(session)).andExpect(model().attribute("mode", "E"))
				.andExpect(content().string(containsString("data-selected=\"" + companyID + "\"")))
				.andExpect(content().string(containsString("value=\"2 Lake Road\"")));
		// This edit sends no address lines, and the list then shows an empty address, so the old
		// lines are not kept; floors is listed as a string.
		mvc.perform(post("/save-building").session(session).param("mode", "E").param("id", id).param("companyID", companyID)
				.param("buildingName", name).param("totalFloors", "12"))
				.andExpect(model().attribute("buildingName", name));
		mvc.perform(get("/buildings-list").session(session).param("name", name))
				.andExpect(jsonPath("$[0].floors").value("12")).andExpect(jsonPath("$[0].address").value(""));

		mvc.perform(get("/delete-building:" + id).session(session)).andExpect(jsonPath("$.result").exists());
		mvc.perform(get("/buildings-list").session(session).param("name", name)).andExpect(content().string("[]"));
	}

	@Test
	void flatTypeIsAddedEditedAndDeletedAndItsNameIsUnique() throws Exception {
		MockHttpSession session = login();
		String name = unique("3 BHK");
		String id = save(session, "/save-flat-type", "flatTypeName", name, "totalBedRooms", "3", "otherAmenities", "Balcony");
		// A fresh id with the name lower-cased and a leading space is refused, so flat type names
		// are compared after stripping and without regard to case.
		mvc.perform(post("/save-flat-type").session(session).param("mode", "A").param("id", new ObjectId().toHexString())
				.param("flatTypeName", " " + name.toLowerCase()).param("totalBedRooms", "3"))
				.andExpect(model().attributeExists("error")).andExpect(model().attributeDoesNotExist("flatTypeName"));

		mvc.perform(get("/edit-flat-type:" + id).session(session)).andExpect(content().string(containsString("value=\"Balcony\"")));
		// The list check filters by this type's id, and both changed fields come back as strings.
		mvc.perform(post("/save-flat-type").session(session).param("mode", "E").param("id", id).param("flatTypeName", name)
				.param("totalBedRooms", "4").param("flatTypeDescription", "Corner flat"))
				.andExpect(model().attribute("flatTypeName", name));
		mvc.perform(get("/flat-types-list").session(session).param("name", name))
				.andExpect(jsonPath("$[?(@.flatTypeID == '" + id + "')].totalBedRooms").value("4"))
				.andExpect(jsonPath("$[?(@.flatTypeID == '" + id + "')].flatTypeDescription").value("Corner flat"));

		mvc.perform(get("/delete-flat-type:" + id).session(session)).andExpect(jsonPath("$.result").exists());
		mvc.perform(get("/flat-types-list").session(session).param("name", name)).andExpect(content().string(not(containsString(id))));
	}

	@Test
	void flatIsAddedToABuildingListedWithItsJoinsEditedAndDeleted() throws Exception {
		MockHttpSession session = login();
		String companyID = sampleRealtyID(session);
		String buildingName = unique("Hill View");
		// This building and flat type are created here and deleted at the end, after the flat that
		// refers to them.
		String buildingID = save(session, "/save-building", "companyID", companyID, "buildingName", buildingName, "totalFloors", "8");
		String typeName = unique("1 BHK");
		String typeID = save(session, "/save-flat-type", "flatTypeName", typeName, "totalBedRooms", "1");
		// The add-flat form lists flat types as options, so the new type's id must appear.
		mvc.perform(get("/add-flat").session(session)).andExpect(content().string(containsString("value=\"" + typeID + "\"")));

		String id = save(session, "/save-flat", "companyID", companyID, "buildingID", buildingID, "flatTypeID", typeID,
				"flatNo", "101", "floor", "1", "wing", "A", "carpetArea", "540");
		// The flats list joins in the building, flat type and company names along with wing and
		// floor.
		mvc.perform(get("/flats-list").session(session).param("company", companyID).param("building", buildingID))
				.andExpect(jsonPath("$[0].flatNo").value("101")).andExpect(jsonPath("$[0].building").value(buildingName))
				.andExpect(jsonPath("$[0].flatType").value(typeName)).andExpect(jsonPath("$[0].company").value("Sample Realty"))
				.andExpect(jsonPath("$[0].wing").value("A")).andExpect(jsonPath("$[0].floor").value("1"));

		// Same building and flat number 101, another floor, and wing " a " instead of "A": this is
		// still refused as a duplicate, with an error and no flatNo in the model.
		mvc.perform(post("/save-flat").session(session).param("mode", "A").param("id", new ObjectId().toHexString())
				.param("companyID", companyID).param("buildingID", buildingID).param("flatTypeID", typeID)
				.param("flatNo", "101").param("floor", "2").param("wing", " a ").param("carpetArea", "540"))
				.andExpect(model().attributeExists("error")).andExpect(model().attributeDoesNotExist("flatNo"));

		// The edit form selects the building by data-selected and the flat type by a selected
		// option.
		mvc.perform(get("/edit-flat:" + id).session(session))
				.andExpect(content().string(containsString("data-selected=\"" + buildingID + "\"")))
				.andExpect(content().string(containsString("value=\"" + typeID + "\" selected=\"selected\"")))
				.andExpect(content().string(containsString("value=\"540\"")));
		mvc.perform(post("/save-flat").session(session).param("mode", "E").param("id", id).param("companyID", companyID)
				.param("buildingID", buildingID).param("flatTypeID", typeID).param("flatNo", "101").param("floor", "0")
				.param("wing", "B & C").param("carpetArea", "560"))
				.andExpect(model().attribute("flatNo", "101"));
		// Floor 0 is listed as Ground, and the wing "B & C" comes back HTML-escaped as "B &amp; C"
		// inside the JSON.
		mvc.perform(get("/flats-list").session(session).param("building", buildingID))
				.andExpect(jsonPath("$[0].floor").value("Ground")).andExpect(jsonPath("$[0].carpetArea").value("560"))
				.andExpect(jsonPath("$[0].wing").value("B &amp; C"));

		// The flat is deleted first, then its building and flat type are removed.
		mvc.perform(get("/delete-flat:" + id).session(session)).andExpect(jsonPath("$.result").exists());
		mvc.perform(get("/flats-list").session(session).param("building", buildingID)).andExpect(content().string("[]"));
		mvc.perform(get("/delete-building:" + buildingID).session(session)).andExpect(jsonPath("$.result").exists());
		mvc.perform(get("/delete-flat-type:" + typeID).session(session)).andExpect(jsonPath("$.result").exists());
	}

	@Test
	void salesAgentOfTwoCompaniesIsListedForEachEditedAndDeletedAndNeedsACompany() throws Exception {
		MockHttpSession session = login();
		String sampleID = sampleRealtyID(session);
		String otherName = unique("Coast Homes");
		// A second company is created so the agent can be assigned to two; it is deleted at the
		// end.
		String otherID = save(session, "/save-company", "companyName", otherName);
		String name = unique("Ravi Kumar");
		// assignedCompanies is posted twice to assign both companies, and reraNumber is sent
		// empty.
		String id = save(session, "/save-sales-agent", "agentName", name, "email", "ravi@agents.example", "contact", "98200 00000",
				"reraNumber", "", "assignedCompanies", sampleID, "assignedCompanies", otherID);
		// The agent is found under either company, and its companies field includes the second
		// company's name.
		for (String company : new String[] { sampleID, otherID }) {
			mvc.perform(get("/sales-agents-list").session(session).param("company", company).param("name", name))
					.andExpect(jsonPath("$[0].agentName").value(name))
					.andExpect(jsonPath("$[0].companies", containsString(otherName)));
		}

		// The edit form lists the assigned company ids in data-checked, separated by a space, in
		// the order they were posted.
		mvc.perform(get("/edit-sales-agent:" + id).session(session))
				.andExpect(content().string(containsString("data-checked=\"" + sampleID + " " + otherID + "\"")));
		// The edit keeps only the second company, so the agent then drops out of the sample
		// company's list, and its omitted email comes back empty.
		mvc.perform(post("/save-sales-agent").session(session).param("mode", "E").param("id", id).param("agentName", name)
				.param("reraNumber", "A5100").param("assignedCompanies", otherID))
				.andExpect(model().attribute("agentName", name));
		mvc.perform(get("/sales-agents-list").session(session).param("company", sampleID).param("name", name))
				.andExpect(content().string("[]"));
		mvc.perform(get("/sales-agents-list").session(session).param("company", otherID).param("name", name))
				.andExpect(jsonPath("$[*].companies", hasItem(otherName))).andExpect(jsonPath("$[0].email").isEmpty());

		// An add with no assignedCompanies is refused with this exact message, so at least one
		// company is required.
		mvc.perform(post("/save-sales-agent").session(session).param("mode", "A").param("id", new ObjectId().toHexString())
				.param("agentName", unique("Nobody")).param("reraNumber", ""))
				.andExpect(model().attribute("error", "You have not assigned any company to this agent"));

		mvc.perform(get("/delete-sales-agent:" + id).session(session)).andExpect(jsonPath("$.result").exists());
		mvc.perform(get("/sales-agents-list").session(session).param("company", otherID).param("name", name))
				.andExpect(content().string("[]"));
		mvc.perform(get("/delete-company:" + otherID).session(session)).andExpect(jsonPath("$.result").exists());
	}
}
