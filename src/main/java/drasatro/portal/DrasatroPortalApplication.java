/*
 * Starts the Spring application either on its own or as a servlet deployed into a container, with
 * Spring's automatic MongoDB setup switched off, and gathers the static helpers the controllers
 * share. A single Gson is built once in the static block. defaultGson hands it out and
 * streamedJsonFromList reuses it, so its date, BSON binary and object id adapters apply to all
 * JSON written through it. Login state is the presence of a "user" session attribute. addAccessLog
 * opens one database connection per call, stores one record and closes it. The other helpers read
 * files, escape text and fill in date placeholders.
 */
package drasatro.portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.mongodb.client.MongoCollection;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.apache.commons.text.StringEscapeUtils;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.AccessLog;
import drasatro.portal.entities.User;
import drasatro.portal.util.BSONBinaryGsonSerializer;
import drasatro.portal.util.LocalDateGsonSerializer;
import drasatro.portal.util.LocalDateTimeGsonSerializer;
import drasatro.portal.util.ObjectIDGsonSerializer;

/**
 * The three Mongo auto-configurations are excluded, so Spring creates no Mongo client of its own.
 * Database access here goes through PortalDatabaseConnection.
 */
@SpringBootApplication
@EnableAutoConfiguration(exclude = {MongoAutoConfiguration.class,
			                        MongoRepositoriesAutoConfiguration.class,
			                        MongoDataAutoConfiguration.class})
public class DrasatroPortalApplication extends SpringBootServletInitializer implements CommandLineRunner {
	
	private static final Gson gson;
	
	static {
		// serializeNulls keeps null fields as explicit nulls instead of dropping them. Hierarchy
		// adapters also match subclasses of the registered types.
		GsonBuilder gsonBuilder = new GsonBuilder().serializeNulls()
				                                   .registerTypeHierarchyAdapter(LocalDateTime.class, new LocalDateTimeGsonSerializer())
                                                   .registerTypeHierarchyAdapter(LocalDate.class, new LocalDateGsonSerializer())
                                                   .registerTypeHierarchyAdapter(Binary.class, new BSONBinaryGsonSerializer())
                                                   .registerTypeHierarchyAdapter(ObjectId.class, new ObjectIDGsonSerializer());
		gson = gsonBuilder.create();
	}

	public static void main(String[] args) {
		SpringApplication.run(DrasatroPortalApplication.class, args);
	}

	// Used when the application is deployed as a WAR; main is the entry point only for a
	// standalone run.
	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
		return builder.sources(DrasatroPortalApplication.class);
	}
	
	public static String readString(String file) {
		return readString(new File(file));
	}
	
	public static String readString(File file) {
		// A missing or unreadable file fails at once with a RuntimeException naming the path. An
		// IOException during reading is wrapped unchecked.
		if (file.exists() && file.canRead()) {
			try (FileReader fileReader = new FileReader(file);
				 BufferedReader reader = new BufferedReader(fileReader, 4096);) {
				// The buffer is sized from the file length. The read loop ends when the buffer is
				// full (read returns 0) or at end of file (-1).
				int size = (int)file.length();
				CharBuffer buffer = CharBuffer.allocate(size);
				while (reader.read(buffer) > 0);
				char characters[] = buffer.array();
				// position counts the characters actually read, so any unused tail of the backing
				// array is left out.
				return new String(characters, 0, buffer.position());
			} catch (IOException t) {
				throw new RuntimeException(t);
			}
		} else {
			throw new RuntimeException("Unable to read file: " + file);
		}
	}

	@Override
	public void run(String... args) throws Exception {
		// Runs after the context starts and sets the JVM default zone. Later LocalDateTime.now
		// calls, such as the one in resolveGeneric, then read Kolkata time.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
	}
	
	public static void log(Object msg) {
		DrasatroPortalApplication.log(msg, DrasatroPortalApplication.class);
	}
	
	public static void log(Object msg, Class<?> klass) {
		Logger logger = Logger.getLogger(klass.getName());
		// msg must not be null, because toString is called on it. Output goes at INFO level to the
		// logger named after klass.
		logger.info(msg.toString());
	}
	
	public static boolean checkLogin(HttpSession session) {
		// If the attribute holds anything other than a User, this cast throws a
		// ClassCastException.
		User user = (User)session.getAttribute("user");
		return user != null;
	}
	
	public static void logout(HttpSession session) {
		User user = (User)session.getAttribute("user");
		if (user != null) {
			session.removeAttribute("user");
		}
		// Invalidation runs whether or not a user was present, so the session cannot be used after
		// this call.
		session.invalidate();
	}
	
	public static String getRemoteAddress(HttpServletRequest request) {
		final String[] PROXY_HEADERS = {"X-Forwarded-For", 
                						"Proxy-Client-IP", 
                                        "WL-Proxy-Client-IP", 
                                        "HTTP_CLIENT_IP", 
                                        "HTTP_X_FORWARDED_FOR"
                                       };
		// Headers are tried in the listed order. The first value that is not blank and not
		// "unknown" is returned untrimmed, and it may be a comma-separated chain. Without one, the
		// socket's peer address is used.
		for (String proxyHeader : PROXY_HEADERS) {
			String ip = request.getHeader(proxyHeader);
			if (ip != null) {
				if (ip.trim().length() > 0) {
					if (!ip.trim().equalsIgnoreCase("unknown")) {
						return ip;
					}
				}
			}
		}
		return request.getRemoteAddr();
	}
	
	public static void addAccessLog(String url, HttpServletRequest request) throws Exception {
		// try-with-resources closes the connection even if the insert throws. The exception itself
		// still propagates to the caller.
		try (PortalDatabaseConnection conn = new PortalDatabaseConnection();) {
			MongoCollection<AccessLog> collection = conn.database().getCollection("access-logs", AccessLog.class);
			AccessLog accessLog = AccessLog.fromRequest(url, request);
			collection.insertOne(accessLog);
			DrasatroPortalApplication.log("Added access log document: " + accessLog, DrasatroPortalApplication.class);
		}
	}
	
	// Converts each character of the key into a Java unicode escape sequence.
	public static String jsize(String key){
		if(key == null) {
			return "";
		}
		StringBuffer keyBuffer = new StringBuffer();
		int length = key.length();
		for(int i = 0;i < length; i++) {
			int codePoint = key.charAt(i);
			String hex = Integer.toHexString(codePoint);
			keyBuffer.append("\\u" + getFormatted(hex));
		}
		return keyBuffer.toString();
	}
	
	public static String getUTF8FormattedString(String key){
		if(key == null) {
			return "";
		}
		StringBuffer keyBuffer = new StringBuffer();
		int length = key.length();
		for(int i = 0;i < length; i++) {
			int codePoint = key.charAt(i);
			String hex = Integer.toHexString(codePoint);
			keyBuffer.append("\\u" + getFormatted(hex));
		}
		return keyBuffer.toString();
	}
	
	// Left-pads a hex string to four digits; longer strings yield null.
	private static String getFormatted(String hex) {
		String result = null;
		int length = hex.length();
		// Callers pass hex of a char, which is at most 0xFFFF, so the input is one to four digits.
		switch(length) {
		case 0:
			result = "0000";
			break;
		case 1:
			result = "000" + hex;
			break;
		case 2:
			result = "00" + hex;
			break;
		case 3:
			result = "0" + hex;
			break;
		case 4:
			result = hex;
			break;
		}
		return result;
	}
	
	public static String htmlEncode(String src) {
		if (src == null) {
			return "";
		}
		// For example, "<b>" becomes "&lt;b&gt;". A null input gives an empty string.
		return StringEscapeUtils.escapeHtml4(src);
	}
	
	public static Gson defaultGson() {
		return gson;
	}
	
	// Writes elements one at a time into a single indented array using the shared Gson. An empty
	// list yields "[]". An IOException is rethrown keeping only its message.
	public static <T> String streamedJsonFromList(List<T> list, Class<T> klass) {
		String result = null;
		try (StringWriter stringWriter = new StringWriter();
			 JsonWriter jsonWriter = new JsonWriter(stringWriter);) {
			jsonWriter.setIndent("  ");
			jsonWriter.beginArray();
			for (T object : list) {
				gson.toJson(object, klass, jsonWriter);
			}
			jsonWriter.endArray();
			result = stringWriter.toString();
		} catch (IOException t) {
			throw new RuntimeException(t.getMessage());
		}
		return result;
	}

	public String encode(byte[] input) {
		return Base64.getEncoder().encodeToString(input);
	}
	
	public static String resolveGeneric(String body) {
		LocalDateTime localDateTime = LocalDateTime.now();
		LocalDate localDate = localDateTime.toLocalDate();
		// hh is the 12-hour clock and a is the AM/PM marker, so 14:05 renders as 02:05 PM.
		DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a");
		DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		// "[date/time]" does not contain "[date]", so replacing "[date]" first leaves the
		// date/time placeholder intact.
		return body.replace("[date]", localDate.format(dateFormatter))
				   .replace("[date/time]", localDateTime.format(dateTimeFormatter));
	}
	
}
