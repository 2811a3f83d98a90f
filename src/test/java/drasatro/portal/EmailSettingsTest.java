/*
 * Exercises adding, listing, editing and deleting an SMTP configuration, and saving an e-mail
 * format for one event before reopening the format page for that event. Fields left out of a post
 * are expected to come back empty, and saved values are checked in the rendered HTML.
 */
package drasatro.portal;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** J13 SMTP configurations, J14 e-mail formats. */
class EmailSettingsTest extends PortalTestBase {

	@Test
	void smtpConfigurationIsAddedEditedAndDeleted() throws Exception {
		MockHttpSession session = login();
		String name = unique("Office mail");
		// The security type is posted as the code STARTTLS and listed as the label StartTLS, while
		// the edit form selects the option by its code.
		String id = save(session, "/save-smtp-configuration", "configurationName", name, "server", "localhost", "port", "3025",
				"secure", "1", "securityType", "STARTTLS", "authRequired", "1", "userName", "mailer", "password", "pw");
		mvc.perform(get("/smtp-configurations-list").session(session).param("name", name))
				.andExpect(jsonPath("$[0].securityType").value("StartTLS")).andExpect(jsonPath("$[0].userName").value("mailer"));
		mvc.perform(get("/edit-smtp-configuration:" + id).session(session))
				.andExpect(content().string(containsString("<option value=\"STARTTLS\" selected=\"selected\">")))
				.andExpect(content().string(containsString("value=\"3025\"")));

		// userName is posted again but authRequired is not, and the list then shows userName as
		// empty, so the user name is not kept when authentication is left off.
		mvc.perform(post("/save-smtp-configuration").session(session).param("mode", "E").param("id", id).param("configurationName", name)
				.param("server", "smtp.example").param("port", "465").param("securityType", "SSL").param("userName", "mailer"))
				.andExpect(model().attribute("configurationName", name));
		mvc.perform(get("/smtp-configurations-list").session(session).param("name", name))
				.andExpect(jsonPath("$[0].server").value("smtp.example")).andExpect(jsonPath("$[0].securityType").value("SSL"))
				.andExpect(jsonPath("$[0].userName").isEmpty());

		mvc.perform(get("/delete-smtp-configuration:" + id).session(session)).andExpect(jsonPath("$.result").exists());
		mvc.perform(get("/smtp-configurations-list").session(session).param("name", name)).andExpect(content().string("[]"));
	}

	@Test
	void formatSavedForAnEventIsShownWhenTheEventIsPicked() throws Exception {
		MockHttpSession session = login();
		// Formats are keyed by event name, so the page for this event must show what was just
		// saved.
		String event = "SALES_ENTRY_REJECTED";
		// The id returned for this configuration links the format to it and is later expected as
		// the selected option.
		String smtpID = save(session, "/save-smtp-configuration", "configurationName", unique("Format mail"), "server", "localhost", "port", "3025");
		String subject = unique("Rejected: [flatno]");
		mvc.perform(post("/save-email-format").session(session).param("event", event).param("smtpConfigurationID", smtpID)
				.param("from", "sales@portal.example").param("receipients", "a@portal.example, b@portal.example")
				.param("subject", subject).param("body", "<p>[sales_entry_rejection_reason]</p>"))
				.andExpect(view().name("save-email-format"));
		// The HTML body comes back escaped inside the textarea, and the sendEmail input is
		// expected with value 1 and nothing after it in the tag, since no sendEmail was posted.
		mvc.perform(get("/email-formats").session(session).param("event", event))
				.andExpect(content().string(containsString("value=\"" + subject + "\"")))
				.andExpect(content().string(containsString("value=\"" + smtpID + "\" selected=\"selected\"")))
				.andExpect(content().string(containsString("&lt;p&gt;[sales_entry_rejection_reason]&lt;/p&gt;</textarea>")))
				.andExpect(content().string(containsString("name=\"sendEmail\" value=\"1\">")));
	}
}
