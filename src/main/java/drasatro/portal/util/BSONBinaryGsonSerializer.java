/*
 * Converts BSON Binary values to and from JSON for Gson. serialize writes the raw bytes as one
 * standard Base64 string, and deserialize decodes that string back into a Binary.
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
import java.util.Base64;

import org.bson.BsonBinarySubType;
import org.bson.types.Binary;

public class BSONBinaryGsonSerializer implements JsonSerializer<Binary>, JsonDeserializer<Binary>{

	@Override
	public JsonElement serialize(Binary src, Type typeOfSrc, JsonSerializationContext context) {
		// Only the data bytes are written, so the subtype is dropped. For example, bytes 1, 2, 3
		// become "AQID".
		return new JsonPrimitive(Base64.getEncoder().encodeToString(src.getData()));
	}

	@Override
	public Binary deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		String value = json.getAsString();
		byte[] bytes = Base64.getDecoder().decode(value);
		// Every decoded value gets the generic binary subtype, whatever it was before serializing.
		// Malformed Base64 makes decode throw IllegalArgumentException.
		return new Binary(BsonBinarySubType.BINARY, bytes);
	}

}
