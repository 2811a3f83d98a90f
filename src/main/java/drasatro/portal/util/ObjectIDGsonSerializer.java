/*
 * Writes a BSON ObjectId as its 24-character hex string and reads one back from that string, so
 * ids travel through Gson JSON as plain text.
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

import org.bson.types.ObjectId;

public class ObjectIDGsonSerializer implements JsonSerializer<ObjectId>, JsonDeserializer<ObjectId>{

	@Override
	public JsonElement serialize(ObjectId src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(src.toHexString());
	}

	@Override
	public ObjectId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// A string that is not 24 valid hex characters makes the ObjectId constructor throw
		// IllegalArgumentException.
		return new ObjectId(json.getAsString());
	}

}
