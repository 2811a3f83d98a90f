/*
 * Converts LocalDate values to and from JSON strings in the portal's date pattern for Gson. Both
 * directions share one formatter, so what is written can be read back.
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

public class LocalDateGsonSerializer implements JsonSerializer<LocalDate>, JsonDeserializer<LocalDate>{

	/**
	 * Built once and shared because DateTimeFormatter is immutable and thread-safe;
	 * parseCaseInsensitive lets any text fields in the pattern, such as month names, be read in
	 * either case.
	 */
	private static final DateTimeFormatter FORMATTER = new DateTimeFormatterBuilder().parseCaseInsensitive()
			                                                                         .appendPattern(PortalConstants.GeneralConstants.DATE_FORMAT)
			                                                                         .toFormatter();

	@Override
	public JsonElement serialize(LocalDate src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(src.format(FORMATTER));
	}

	@Override
	public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// A string that does not match the pattern makes LocalDate.parse throw
		// DateTimeParseException, which propagates rather than becoming a JsonParseException.
		return LocalDate.parse(json.getAsString(), FORMATTER);
	}

}
