package drasatro.portal;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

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
}
