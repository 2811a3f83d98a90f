/*
 * Converts LocalDateTime values to and from JSON strings in the portal's date-time pattern for
 * Gson, using one shared formatter in both directions so the output parses back.
 */
package drasatro.portal.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

public class LocalDateTimeGsonSerializer implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime>{

	/**
	 * Case-insensitive parsing lets text parts of the pattern, such as an AM/PM marker if it has
	 * one, be read in either case.
	 */
	private static final DateTimeFormatter FORMATTER = new DateTimeFormatterBuilder().parseCaseInsensitive()
			                                                                         .appendPattern(PortalConstants.GeneralConstants.DATE_TIME_FORMAT)
			                                                                         .toFormatter();

	@Override
	public JsonElement serialize(LocalDateTime src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(src.format(FORMATTER));
	}

	@Override
	public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// Input that does not fit the pattern makes LocalDateTime.parse throw
		// DateTimeParseException, which is not wrapped in a JsonParseException.
		return LocalDateTime.parse(json.getAsString(), FORMATTER);
	}

}
