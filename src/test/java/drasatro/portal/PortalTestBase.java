package drasatro.portal;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.jayway.jsonpath.JsonPath;

import org.bson.types.ObjectId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Runs the whole portal against the MongoDB stand-in and the settings that portal.sh puts in place.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class PortalTestBase {

	@Autowired
	protected MockMvc mvc;

	protected MockHttpSession login(String userName, String password) throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(post("/login").session(session).param("userName", userName).param("password", password))
				.andExpect(redirectedUrl("dashboard"));
		return session;
	}

	protected MockHttpSession login() throws Exception {
		return login("admin", "admin");
	}

	/** A name no other test run has used, as the stand-in keeps its data while it runs. */
	protected static String unique(String name) {
		return name + " " + Long.toString(System.nanoTime(), 36);
	}

	/** Posts a new record (mode A, a fresh id) with the given name/value pairs to a save-* URL and returns its id. */
	protected String save(MockHttpSession session, String url, String... params) throws Exception {
		String id = new ObjectId().toHexString();
		MockHttpServletRequestBuilder request = post(url).session(session).param("mode", "A").param("id", id);
		for (int i = 0; i < params.length; i += 2) {
			request = request.param(params[i], params[i + 1]);
		}
		mvc.perform(request).andExpect(model().attributeDoesNotExist("error"));
		return id;
	}

	protected String sampleRealtyID(MockHttpSession session) throws Exception {
		String json = mvc.perform(get("/companies-list").session(session).param("name", "Sample Realty"))
				.andExpect(jsonPath("$[0].companyName").value("Sample Realty")).andReturn().getResponse().getContentAsString();
		return JsonPath.read(json, "$[0].companyID");
	}

	/** The ids of a flat sold in a new building of Sample Realty, and of its sales entry. */
	protected record Sale(String companyID, String buildingID, String flatID, String flatNo, String entryID) {
	}

	/** Adds a building, a flat type and a flat to Sample Realty, and a sales entry for the flat. */
	protected Sale addSale(MockHttpSession session, String totalAmount, String bookingAmount) throws Exception {
		String companyID = sampleRealtyID(session);
		String buildingID = save(session, "/save-building", "companyID", companyID, "buildingName", unique("Tower"), "totalFloors", "10");
		String flatTypeID = save(session, "/save-flat-type", "flatTypeName", unique("2 BHK"), "totalBedRooms", "2");
		String flatNo = "10" + (System.nanoTime() % 90 + 10);
		String flatID = save(session, "/save-flat", "companyID", companyID, "buildingID", buildingID, "flatTypeID", flatTypeID,
				"flatNo", flatNo, "floor", "1", "wing", "A", "carpetArea", "650");
		String entryID = save(session, "/save-sales-entry", "companyID", companyID, "buildingID", buildingID, "flat", flatID,
				"salesDate", "01/12/2026", "saleType", "INDIVIDUAL", "ratePerSqFt", "9000", "totalAmount", totalAmount,
				"bookingAmount", bookingAmount, "buyer-name-1", "Asha Rao", "buyer-address1-1", "4 Lake View",
				"buyer-city-1", "Pune", "buyer-pincode-1", "411001", "buyer-state-1", "MH", "buyer-pan-1", "ABCDE1234F");
		return new Sale(companyID, buildingID, flatID, flatNo, entryID);
	}

	protected Sale addApprovedSale(MockHttpSession session, String totalAmount, String bookingAmount) throws Exception {
		Sale sale = addSale(session, totalAmount, bookingAmount);
		mvc.perform(get("/approve-sales-entry:" + sale.entryID()).session(session)).andExpect(jsonPath("$.result").value("OK"));
		return sale;
	}
}
