/*
 * Drives the three accounts-entry kinds through MockMvc with a signed-in session. Each test
 * creates an approved sale, saves an entry against its flat, checks the JSON list and the edit
 * form, edits the entry, then deletes it and checks that the list is empty. Dates are posted and
 * expected in day/month/year form, such as 15/01/2027.
 */
package drasatro.portal;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** J15 pre-registration entries, J16 post-registration entries, J17 buyer payments received. */
class AccountsEntriesTest extends PortalTestBase {

	@Test
	void preRegistrationEntryWithStagesIsSavedListedEditedAndDeleted() throws Exception {
		MockHttpSession session = login();
		Sale sale = addApprovedSale(session, "6000000", "600000");
		mvc.perform(get("/sales-entries-buildings-flats-list.js").session(session))
				.andExpect(content().string(containsString("\"flatID\":\"" + sale.flatID() + "\"")));

		// The stage percentages add up to 100, and each amount is that share of the 6000000 price:
		// 20% is 1200000, 30.5% is 1830000 and 49.5% is 2970000.
		String id = save(session, "/save-pre-registration-accounts-entry", "flatID", sale.flatID(), "dateOfBookingAmount", "05/12/2026",
				"reflectBookingAmountOnAgreement", "1", "stageWisePayments", "1",
				"stageName-1", "Plinth", "paymentPercent-1", "20", "stageAmount-1", "1200000",
				"stageName-2", "Slab", "paymentPercent-2", "30.5", "stageAmount-2", "1830000",
				"stageName-3", "Possession", "paymentPercent-3", "49.5", "stageAmount-3", "2970000");
		// Once a flat has a pre-registration entry, the flat picker no longer offers it.
		mvc.perform(get("/sales-entries-buildings-flats-list.js").session(session))
				.andExpect(content().string(not(containsString(sale.flatID()))));
		// With edit=1 and the entry id, the picker offers the flat again, so the edit form can
		// still show its own flat.
		mvc.perform(get("/sales-entries-buildings-flats-list.js").session(session).param("edit", "1").param("id", id))
				.andExpect(content().string(containsString(sale.flatID())));
		// The list is filtered by company, building, wing and flat number, and bookingAmount comes
		// back with thousands separators, hence the substring match on "600,000".
		mvc.perform(get("/pre-registration-accounts-entries-list").session(session).param("company", sale.companyID())
				.param("building", sale.buildingID()).param("wing", "A").param("flatNo", sale.flatNo()))
				.andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].flat").value(sale.flatNo()))
				.andExpect(jsonPath("$[0].bookingAmountDate").value("05/12/2026"))
				.andExpect(jsonPath("$[0].bookingAmount").value(containsString("600,000")));

		// Mode E marks the edit form; the stage rows come back with their posted names and
		// percentages, with 30.5 kept unrounded.
		mvc.perform(get("/edit-pre-registration-account-entry:" + id).session(session)).andExpect(model().attribute("mode", "E"))
				.andExpect(content().string(containsString("data-selected=\"" + sale.flatID() + "\"")))
				.andExpect(content().string(containsString("value=\"05/12/2026\"")))
				.andExpect(content().string(containsString("name=\"stageName-3\" value=\"Possession\"")))
				.andExpect(content().string(containsString("name=\"paymentPercent-2\" value=\"30.5\"")));
		// This edit posts no stageWisePayments or stage fields, and the next check shows the
		// Possession stage is gone, so stages are replaced by what the form sends rather than
		// merged.
		mvc.perform(post("/save-pre-registration-accounts-entry").session(session).param("mode", "E").param("id", id)
				.param("flatID", sale.flatID()).param("dateOfBookingAmount", "06/12/2026"))
				.andExpect(model().attributeDoesNotExist("error"));
		mvc.perform(get("/edit-pre-registration-account-entry:" + id).session(session))
				.andExpect(content().string(containsString("value=\"06/12/2026\"")))
				.andExpect(content().string(not(containsString("value=\"Possession\""))));

		// Delete answers with JSON that carries a result field; the test checks only that the
		// field exists, not its value.
		mvc.perform(get("/delete-pre-registration-accounts-entry:" + id).session(session)).andExpect(jsonPath("$.result").exists());
		mvc.perform(get("/pre-registration-accounts-entries-list").session(session).param("flat", sale.flatID()))
				.andExpect(content().string("[]"));
	}

	@Test
	void postRegistrationEntryIsSavedListedEditedAndDeleted() throws Exception {
		MockHttpSession session = login();
		Sale sale = addApprovedSale(session, "6000000", "600000");
		// A flat with an approved sale appears in the post-registration flat picker before any
		// entry exists for it.
		mvc.perform(get("/post-registration-accounts-entries-buildings-flats-list.js").session(session))
				.andExpect(content().string(containsString("\"flatID\":\"" + sale.flatID() + "\"")));

		// fundingType is posted as the code LOAN and listed as the label Loan.
		String id = save(session, "/save-post-registration-accounts-entry", "flatID", sale.flatID(), "dateOfPossession", "15/01/2027",
				"fundingType", "LOAN", "loanInstitution", "State Bank", "loanAmount", "4000000", "loanDetails", "20 years",
				"nocIssued", "1", "nocIssuedDate", "10/01/2027", "maintainceCharges", "36000");
		mvc.perform(get("/post-registration-accounts-entries-list").session(session).param("flat", sale.flatID()))
				.andExpect(jsonPath("$[0].flat").value(sale.flatNo())).andExpect(jsonPath("$[0].dateOfPossession").value("15/01/2027"))
				.andExpect(jsonPath("$[0].fundingType").value("Loan")).andExpect(jsonPath("$[0].loanInstitution").value("State Bank"));

		mvc.perform(get("/edit-post-registration-account-entry:" + id).session(session))
				.andExpect(content().string(containsString("data-selected=\"" + sale.flatID() + "\"")))
				.andExpect(content().string(containsString("<option value=\"LOAN\" selected=\"selected\">")))
				.andExpect(content().string(containsString("value=\"10/01/2027\"")))
				.andExpect(content().string(containsString("value=\"36000\"")));
		// Switching to SELF without loan fields leaves loanInstitution empty in the list, so
		// fields left out of an edit are cleared rather than kept.
		mvc.perform(post("/save-post-registration-accounts-entry").session(session).param("mode", "E").param("id", id)
				.param("flatID", sale.flatID()).param("dateOfPossession", "15/01/2027").param("fundingType", "SELF")
				.param("maintainceCharges", "36000"))
				.andExpect(model().attributeDoesNotExist("error"));
		mvc.perform(get("/post-registration-accounts-entries-list").session(session).param("flat", sale.flatID()))
				.andExpect(jsonPath("$[0].fundingType").value("Self Funded")).andExpect(jsonPath("$[0].loanInstitution").isEmpty());

		mvc.perform(get("/delete-post-registration-accounts-entry:" + id).session(session)).andExpect(jsonPath("$.result").exists());
		mvc.perform(get("/post-registration-accounts-entries-list").session(session).param("flat", sale.flatID()))
				.andExpect(content().string("[]"));
	}

	@Test
	void paymentsReduceTheBalanceFromTheirDateOn() throws Exception {
		MockHttpSession session = login();
		Sale sale = addApprovedSale(session, "5000000", "500000");
		String first = save(session, "/save-buyer-payment-received-entry", "flatID", sale.flatID(), "paymentReceivedDate", "01/12/2026",
				"paymentReceivedTime", "10:00 AM", "paymentAmount", "100000", "paymentType", "NEFT");
		// The cheque number keeps its leading zeros, as the edit form later shows 004512.
		String second = save(session, "/save-buyer-payment-received-entry", "flatID", sale.flatID(), "paymentReceivedDate", "10/12/2026",
				"paymentReceivedTime", "02:30 pm", "paymentAmount", "250000", "paymentType", "CHEQUE", "chequeNo", "004512");

		// Balance is the 5000000 price minus payments dated before the given moment; at exactly
		// 02:30 PM on 10/12 the second payment is not yet counted, so 5000000 - 100000 = 4900000.
		mvc.perform(get("/balance-payment-amount-for-flat").session(session).param("flat", sale.flatID()).param("dateTime", "10/12/2026 02:30 PM"))
				.andExpect(jsonPath("$.balance").value(4900000));
		// A day later both payments count: 5000000 - 100000 - 250000 = 4650000.
		mvc.perform(get("/balance-payment-amount-for-flat").session(session).param("flat", sale.flatID()).param("dateTime", "11/12/2026 09:00 AM"))
				.andExpect(jsonPath("$.balance").value(4650000));
		// The range 05/12 to 10/12 takes in the 10/12 payment but not the 01/12 one, so the end
		// date is inclusive.
		mvc.perform(get("/buyer-payments-received-entries-list").session(session).param("flat", sale.flatID())
				.param("start", "05/12/2026").param("end", "10/12/2026"))
				.andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].paymentDate").value("10/12/2026"))
				.andExpect(jsonPath("$[0].paymentAmount").value(containsString("250,000")));
		// The time was posted as "02:30 pm" and the form shows "02:30 PM", so case is ignored on
		// input and upper case is used on output.
		mvc.perform(get("/edit-buyer-payment-received-entry:" + second).session(session))
				.andExpect(content().string(containsString("value=\"02:30 PM\"")))
				.andExpect(content().string(containsString("value=\"004512\"")));

		mvc.perform(get("/delete-buyer-payment-received-entry:" + first).session(session)).andExpect(jsonPath("$.result").exists());
		// With the first payment deleted, only the second is subtracted: 5000000 - 250000 =
		// 4750000.
		mvc.perform(get("/balance-payment-amount-for-flat").session(session).param("flat", sale.flatID()).param("dateTime", "11/12/2026 09:00 AM"))
				.andExpect(jsonPath("$.balance").value(4750000));
		mvc.perform(get("/buyer-payments-received-entries-list").session(session).param("flat", sale.flatID()))
				.andExpect(jsonPath("$.length()").value(1));
	}
}
