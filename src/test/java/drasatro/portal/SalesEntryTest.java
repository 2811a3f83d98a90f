/*
 * Exercises sales entries end to end through MockMvc. Each test signs in as the administrator,
 * points every sales-entry mail event at an in-process SMTP receiver, and creates sales with the
 * base class helpers. It then drives edit, list, document, approval, rejection and delete
 * requests. Every mail is found by its subject, built from the company name, the generated
 * building name (read back through the edit page's model) and the flat number. Accounts entries
 * are counted straight in the database to show that deleting an entry also removes them.
 */
package drasatro.portal;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import java.util.Base64;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpSession;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.SalesEntry;
import jakarta.mail.internet.MimeMessage;

/** J11 sales entries with buyers and documents, J12 their approval; the mail of each event. */
class SalesEntryTest extends PortalTestBase {

	/**
	 * A dynamic port avoids a clash with any fixed SMTP port; mailEvents reads the port at run
	 * time, so it has to run while the server is up.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	/** Saves an SMTP configuration for this test's mail server and points every sales-entry event's format at it. */
	private void mailEvents(MockHttpSession session) throws Exception {
		// Loopback address plus the receiver's own port, so the portal's mail lands in this test's
		// receiver.
		String smtpID = save(session, "/save-smtp-configuration", "configurationName", unique("Test mail"), "server", "127.0.0.1",
				"port", String.valueOf(greenMail.getSmtp().getPort()));
		// The subject puts the event name first and then placeholders the portal fills from the
		// entry, so each event gives a distinct subject that mail() can wait for; the body holds
		// the rejection reason placeholder that the rejection test checks.
		for (String event : new String[] { "SALES_ENTRY_ADDED", "SALES_ENTRY_MODIFIED", "SALES_ENTRY_APPROVED", "SALES_ENTRY_REJECTED" }) {
			// Each event gets its own format record, and save fails the test at once if the portal
			// answers with an "error" model attribute.
			save(session, "/save-email-format", "event", event, "sendEmail", "1", "smtpConfigurationID", smtpID, "from", "portal@portal.example",
					"receipients", "sales@portal.example", "subject", event + " [company] / [building] / [flatno]",
					"body", "<p>Reason: [sales_entry_rejection_reason]</p>");
		}
	}

	/** The mail with this subject, from the format's address, waited for: the listeners send on their own thread, and other tests' mail may arrive too. */
	private MimeMessage mail(String subject) throws Exception {
		// Up to 50 rounds of at most 200 ms each, so about ten seconds before giving up.
		for (int i = 0; i < 50; i++) {
			// The whole received list is rescanned each round, because mail for other events or
			// tests may arrive before the wanted one.
			for (MimeMessage message : greenMail.getReceivedMessages()) {
				if (subject.equals(message.getSubject())) {
					// The sender is checked only on the message whose subject matches.
					assertEquals("portal@portal.example", message.getHeader("From", null));
					return message;
				}
			}
			// Waits until one more message than are there now has arrived, or 200 ms pass; the
			// result is ignored because the outer loop rescans either way.
			greenMail.waitForIncomingEmail(200, greenMail.getReceivedMessages().length + 1);
		}
		// Reaching here means no round found the subject, so the test fails and names it.
		throw new AssertionError("No mail \"" + subject + "\"");
	}

	/**
	 * The entry comes from the edit page's model, which gives the building name that unique()
	 * generated and the mail subjects contain.
	 */
	private SalesEntry entry(MockHttpSession session, String id) throws Exception {
		return (SalesEntry) mvc.perform(get("/edit-sales-entry:" + id).session(session)).andReturn().getModelAndView().getModel().get("entry");
	}

	/**
	 * The filter wraps the id in an ObjectId, because a plain string would not match a field
	 * stored as an ObjectId; the connection is closed after each count.
	 */
	private long count(String collection, String entryID) throws Exception {
		try (PortalDatabaseConnection conn = new PortalDatabaseConnection()) {
			return conn.database().getCollection(collection).countDocuments(new Document("salesEntryID", new ObjectId(entryID)));
		}
	}

	@Test
	void entryWithBuyersAndDocumentIsAddedListedEditedMailedAndDeleted() throws Exception {
		MockHttpSession session = login();
		mailEvents(session);
		// Total 7200000 with booking 300000; the edit below raises the total to 7300000.
		Sale sale = addSale(session, "7200000", "300000");
		// Must expand exactly as the subject template does: company, building name and flat number
		// joined by " / ".
		String place = "Sample Realty / " + entry(session, sale.entryID()).getBuildingObject().getBuildingName() + " / " + sale.flatNo();
		mail("SALES_ENTRY_ADDED " + place);

		// Only the bytes matter here: they are sent as base64 and compared byte for byte after the
		// round trip.
		byte[] pdf = "%PDF-1.4 PAN card".getBytes();
		String pdfBase64 = Base64.getEncoder().encodeToString(pdf);
		// Mode E edits the existing id. The second buyer's fields and the PAN document fields
		// share the suffix 2, which ties the document to that buyer.
		mvc.perform(post("/save-sales-entry").session(session).param("mode", "E").param("id", sale.entryID())
				.param("companyID", sale.companyID()).param("buildingID", sale.buildingID()).param("flat", sale.flatID())
				.param("salesDate", "01/12/2026").param("saleType", "JOINT").param("ratePerSqFt", "9000").param("totalAmount", "7300000")
				.param("bookingAmount", "300000").param("buyer-name-1", "Asha Rao").param("buyer-address1-1", "4 Lake View")
				.param("buyer-city-1", "Pune").param("buyer-pincode-1", "411001").param("buyer-state-1", "MH").param("buyer-pan-1", "ABCDE1234F")
				.param("buyer-name-2", "Ravi Rao").param("buyer-address1-2", "4 Lake View").param("buyer-city-2", "Pune")
				.param("buyer-pincode-2", "411001").param("buyer-state-2", "MH").param("buyer-pan-2", "ABCDE5678G")
				.param("pan-doc-content-2", pdfBase64).param("pan-doc-filename-2", "pan.pdf").param("pan-doc-mimetype-2", "application/pdf"))
				.andExpect(model().attributeDoesNotExist("error"));
		// The edit has to raise its own MODIFIED mail for the same flat.
		mail("SALES_ENTRY_MODIFIED " + place);
		// Filtering on the new building and a one-day range leaves only this entry at $[0], whose
		// buyer column joins both names with ", ".
		mvc.perform(get("/sales-entries-list").session(session).param("building", sale.buildingID()).param("start", "01/12/2026")
				.param("end", "01/12/2026")).andExpect(jsonPath("$[0].buyer").value("Asha Rao, Ravi Rao"));

		// The edit form re-posts the stored document, and the details page opens it.
		mvc.perform(get("/edit-sales-entry:" + sale.entryID()).session(session))
				.andExpect(content().string(containsString("name=\"pan-doc-content-2\" value=\"" + pdfBase64 + "\"")));
		// The details page carries the same base64 in a hidden documentContent field, which it
		// posts to the viewer.
		mvc.perform(get("/sales-entry-details:" + sale.entryID()).session(session))
				.andExpect(content().string(containsString("name=\"documentContent\" value=\"" + pdfBase64 + "\"")));
		// The viewer decodes the posted base64 and answers with the posted mime type.
		byte[] opened = mvc.perform(post("/view-sales-entry-document").session(session).param("documentContent", pdfBase64)
				.param("documentFileName", "pan.pdf").param("documentMimeType", "application/pdf"))
				.andExpect(content().contentTypeCompatibleWith("application/pdf")).andReturn().getResponse().getContentAsByteArray();
		// Equal arrays show the document survived storage and decoding unchanged.
		assertArrayEquals(pdf, opened);

		// Both accounts entries name only the flat; the counts below show the portal links them to
		// that flat's sales entry.
		save(session, "/save-pre-registration-accounts-entry", "flatID", sale.flatID(), "dateOfBookingAmount", "02/12/2026");
		save(session, "/save-post-registration-accounts-entry", "flatID", sale.flatID(), "dateOfPossession", "03/12/2026",
				"fundingType", "SELF", "maintainceCharges", "25000");
		assertEquals(1, count("pre-registration-accounts-entries", sale.entryID()));
		assertEquals(1, count("post-registration-accounts-entries", sale.entryID()));
		// Only the presence of a result is checked here; the counts and the empty list that follow
		// prove the effect.
		mvc.perform(get("/delete-sales-entry:" + sale.entryID()).session(session)).andExpect(jsonPath("$.result").exists());
		// Zero counts show the delete cascaded to both accounts collections.
		assertEquals(0, count("pre-registration-accounts-entries", sale.entryID()));
		assertEquals(0, count("post-registration-accounts-entries", sale.entryID()));
		mvc.perform(get("/sales-entries-list").session(session).param("building", sale.buildingID()).param("start", "01/12/2026")
				.param("end", "01/12/2026")).andExpect(content().json("[]"));
	}

	@Test
	void entryIsApprovedAndAnotherRejectedWithItsReason() throws Exception {
		MockHttpSession session = login();
		mailEvents(session);
		// Each addSale call makes its own building, so the two sales never share an approval list.
		Sale approved = addSale(session, "6000000", "200000");
		Sale rejected = addSale(session, "6100000", "200000");

		// Before approval the entry is pending, and its menu markup carries its id.
		mvc.perform(get("/sales-entries-approval-list").session(session).param("building", approved.buildingID())
				.param("start", "01/12/2026").param("end", "01/12/2026")).andExpect(jsonPath("$[0].menu", containsString(approved.entryID())));
		mvc.perform(get("/approve-sales-entry:" + approved.entryID()).session(session)).andExpect(jsonPath("$.result").value("OK"));
		// Once approved, the entry leaves its building's approval list.
		mvc.perform(get("/sales-entries-approval-list").session(session).param("building", approved.buildingID())
				.param("start", "01/12/2026").param("end", "01/12/2026")).andExpect(content().json("[]"));
		mail("SALES_ENTRY_APPROVED Sample Realty / " + entry(session, approved.entryID()).getBuildingObject().getBuildingName()
				+ " / " + approved.flatNo());

		// The reason is posted with the id and fills the body's reason placeholder.
		mvc.perform(post("/reject-sales-entry-approval").session(session).param("id", rejected.entryID())
				.param("reason", "Booking cheque bounced")).andExpect(jsonPath("$.result").value("OK"));
		MimeMessage rejection = mail("SALES_ENTRY_REJECTED Sample Realty / "
				+ entry(session, rejected.entryID()).getBuildingObject().getBuildingName() + " / " + rejected.flatNo());
		// The raw body must show the placeholder replaced by the posted reason.
		assertTrue(GreenMailUtil.getBody(rejection).contains("Reason: Booking cheque bounced"));
		// A fresh random id matches no entry, so the answer is an error instead of OK.
		mvc.perform(post("/reject-sales-entry-approval").session(session).param("id", new ObjectId().toHexString()).param("reason", "x"))
				.andExpect(jsonPath("$.error").exists());
	}
}
