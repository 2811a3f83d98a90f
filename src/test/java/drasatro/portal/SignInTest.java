/*
 * Covers sign-in and the behaviour around it: sessions, seeding of an empty database, the login
 * check on action and data URLs, the value encryption page, access logging, response headers and
 * the JSON 404. Most checks go through MockMvc; the 404 goes through a TestRestTemplate on the
 * random port. Some tests change the shared database directly and depend on sign-in reseeding it
 * or on a finally block restoring it, so other tests still find the admin user and the sample
 * company. Two tests exercise helpers without the web layer: a connection configuration built with
 * Mockito, and the settings file reader.
 */
package drasatro.portal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpSession;

import com.mongodb.client.MongoCollection;

import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.database.PortalDatabaseConnectionConfiguration;

/** J1 sign-in, J2 seeding, J18 /enc, J19 access log, headers and errors. */
class SignInTest extends PortalTestBase {

	/**
	 * Sends real HTTP to the running server, which is needed to see the container's error response
	 * for an unknown page.
	 */
	@Autowired
	private TestRestTemplate rest;

	@Test
	void adminSignsInAndOut() throws Exception {
		MockHttpSession session = login();
		// An administrator's dashboard includes the link to the masters page.
		mvc.perform(get("/dashboard").session(session)).andExpect(view().name("dashboard"))
				.andExpect(content().string(org.hamcrest.Matchers.containsString("href=\"/masters\"")));
		// Logging out redirects with the logout flag and invalidates the session, as the next line
		// asserts.
		mvc.perform(post("/logout").session(session)).andExpect(redirectedUrl("/login?logout"));
		assertThat(session.isInvalid()).isTrue();
		// Without a session the dashboard sends the user back to the login page.
		mvc.perform(get("/dashboard")).andExpect(redirectedUrl("login"));
	}

	@Test
	void wrongPasswordShowsTheErrorAndBlankFieldShowsTheForm() throws Exception {
		// A wrong password renders the login view again with the error both in the model and in
		// the page.
		mvc.perform(post("/login").param("userName", "admin").param("password", "wrong"))
				.andExpect(view().name("login"))
				.andExpect(model().attribute("error", "Invalid user name / password"))
				.andExpect(content().string(org.hamcrest.Matchers.containsString("Invalid user name / password")));
		// A password of a single space counts as blank: the form comes back without an error.
		mvc.perform(post("/login").param("userName", "admin").param("password", " "))
				.andExpect(view().name("login")).andExpect(model().attributeDoesNotExist("error"));
	}

	@Test
	void freshDatabaseIsSeeded() throws Exception {
		// Drops the whole database; the login() that follows asserts the dashboard redirect, so
		// reseeding has to recreate the administrator account.
		try (PortalDatabaseConnection conn = new PortalDatabaseConnection()) {
			conn.database().drop();
		}
		login();
		try (PortalDatabaseConnection conn = new PortalDatabaseConnection()) {
			// Seeding creates the views and the collections, the sample company, the
			// administrators group and the users index.
			assertThat(conn.database().listCollectionNames()).contains("flatsView", "salesEntriesView", "users", "access-logs");
			assertThat(conn.database().getCollection("companies").find(new Document("companyName", "Sample Realty")).first()).isNotNull();
			assertThat(conn.database().getCollection("user-groups").find(new Document("groupName", "Administrators")).first()).isNotNull();
			assertThat(conn.database().getCollection("users").listIndexes().map(index -> index.getString("name"))).contains("users-userName");
		}
	}

	@Test
	void actionsAndDataAnswerSignedInUsersOnly() throws Exception {
		// A random id matches no record, so each URL is checked only for refusing a request
		// without a session.
		String id = new ObjectId().toHexString();
		for (String url : new String[] { "/delete-company:" + id, "/toggle-user-activation:" + id, "/delete-user:" + id,
				"/delete-user-group:" + id, "/delete-building:" + id, "/delete-flat-type:" + id, "/delete-flat:" + id,
				"/delete-sales-agent:" + id, "/delete-sales-entry:" + id, "/delete-smtp-configuration:" + id,
				"/delete-pre-registration-accounts-entry:" + id, "/delete-post-registration-accounts-entry:" + id,
				"/delete-buyer-payment-received-entry:" + id, "/balance-payment-amount-for-flat?flat=" + id + "&dateTime=01/12/2026 10:00 AM",
				"/approve-sales-entry:" + id, "/reject-sales-entry-approval?id=" + id + "&reason=Late", "/buildings-list-for-companies.js",
				"/sales-agents-list.js", "/buildings-and-flats-details.js", "/buildings-and-flats-details-full.js" }) {
			// With no session, every one of these URLs answers the same JSON error.
			mvc.perform(get(url)).andExpect(jsonPath("$.error").value("Not logged in"));
		}
		// The document viewer answers a request without a session with an HTML page instead of the
		// document.
		mvc.perform(post("/view-sales-entry-document").param("documentContent", "JVBERi0xLjQ=").param("documentFileName", "a.pdf")
				.param("documentMimeType", "application/pdf")).andExpect(content().contentTypeCompatibleWith("text/html"));
	}

	@Test
	void companiesWithoutTheSampleAndNoUsersConnectWithoutSeedingAUser() throws Exception {
		try (PortalDatabaseConnection conn = new PortalDatabaseConnection()) {
			MongoCollection<Document> companies = conn.database().getCollection("companies");
			MongoCollection<Document> users = conn.database().getCollection("users");
			// Every user is copied before deletion so the finally block can put them back with
			// their own ids.
			List<Document> saved = users.find().into(new ArrayList<>());
			// Renaming the sample company and emptying users gives a database with companies but
			// without the sample and without users.
			companies.updateMany(new Document("companyName", "Sample Realty"), new Document("$set", new Document("companyName", "Sample Realty Renamed")));
			users.deleteMany(new Document());
			// A new connection to such a database must leave users empty, not seed an account.
			try (PortalDatabaseConnection again = new PortalDatabaseConnection()) {
				assertThat(again.database().getCollection("users").countDocuments()).isZero();
			} finally {
				// Restores users and the company name even if the assertion fails, so later tests
				// can still sign in.
				users.insertMany(saved);
				companies.updateMany(new Document("companyName", "Sample Realty Renamed"), new Document("$set", new Document("companyName", "Sample Realty")));
			}
		}
	}

	@Test
	void settingsWithoutAppNameGiveAConnectionString() throws Exception {
		// CALLS_REAL_METHODS lets toURI run its own code over the stubbed accessors, and doReturn
		// stubs them without calling the real ones.
		PortalDatabaseConnectionConfiguration configuration = mock(PortalDatabaseConnectionConfiguration.class, CALLS_REAL_METHODS);
		doReturn("portal").when(configuration).userName();
		doReturn("pass").when(configuration).password();
		doReturn("localhost").when(configuration).server();
		doReturn(27017).when(configuration).port();
		doReturn("drasatro-portal").when(configuration).database();
		doReturn("SCRAM-SHA-256").when(configuration).authMechanism();
		// A null appName is the case under test; the built URI must still hold just the one host
		// and port.
		doReturn(null).when(configuration).appName();
		assertThat(configuration.toURI().getHosts()).containsExactly("localhost:27017");
	}

	@Test
	void settingsFileWithAccentedTextIsReadWhole() throws Exception {
		File file = File.createTempFile("settings", ".json");
		file.deleteOnExit();
		// Files.writeString writes UTF-8, and the en dash and accented letter take several bytes,
		// so readString must decode UTF-8 and read to the end to return the same text.
		Files.writeString(file.toPath(), "{\"appName\": \"Portal – Pune é\"}");
		assertThat(DrasatroPortalApplication.readString(file)).isEqualTo("{\"appName\": \"Portal – Pune é\"}");
	}

	@Test
	void encryptedValueDecryptsBack() throws Exception {
		// The page needs no session; the result sits in the model under "result".
		String encrypted = (String) mvc.perform(post("/enc").param("action", "enc").param("data", "secret value"))
				.andExpect(view().name("enc")).andReturn().getModelAndView().getModel().get("result");
		// The encrypted form must be non-blank and differ from the input.
		assertThat(encrypted).isNotBlank().isNotEqualTo("secret value");
		// Decrypting the encrypted value must give back the original text.
		mvc.perform(post("/enc").param("action", "dec").param("data", encrypted))
				.andExpect(model().attribute("result", "secret value"));
	}

	@Test
	void requestIsLoggedWithThePortalHeadersAndUnknownPageIsJson404() throws Exception {
		// A unique User-Agent picks out this request's log record among all others.
		String marker = unique("marker");
		mvc.perform(get("/login").header("User-Agent", marker))
				.andExpect(status().isOk())
				.andExpect(header().string("X-Webapp-Version", "1.0 Alpha 1 Build 41"))
				.andExpect(header().string("X-Content-Type-Options", "nosniff"));
		try (PortalDatabaseConnection conn = new PortalDatabaseConnection()) {
			// The access log stores the user agent under recordLoggingInfo.
			Document log = conn.database().getCollection("access-logs")
					.find(new Document("recordLoggingInfo.userAgent", marker)).first();
			assertThat(log).isNotNull();
			// The record for this GET of /login holds "/" as its url.
			assertThat(log.getString("url")).isEqualTo("/");
		}
		HttpHeaders headers = new HttpHeaders();
		// Asking for JSON makes the error handling answer in JSON instead of an HTML page.
		headers.setAccept(java.util.List.of(MediaType.APPLICATION_JSON));
		ResponseEntity<String> response = rest.exchange("/no-such-page", HttpMethod.GET, new HttpEntity<>(headers), String.class);
		assertThat(response.getStatusCode().value()).isEqualTo(404);
		assertThat(response.getBody()).contains("\"error\"").contains("Page not found");
	}
}
