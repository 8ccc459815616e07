/*
 * Entry point for turning JSON into Java objects. fromJson wraps the text as a JsonArray, a
 * JsonObject or a raw string. deserialize then walks a fixed, ordered list of deserializers and
 * returns the first non-null result.
 */
package json;

import app.error.JsonArray;
import app.error.JsonObject;
import types.TypeUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class JsonConverter {
	static List<Deserializer> deserializers;

	static {
		deserializers = new ArrayList<Deserializer>();
		deserializers.add(new Widget());
		deserializers.add(new EnumTypeAdapter());
		deserializers.add(new DateTypeAdapter());
		deserializers.add(new AnchorStore());
		deserializers.add(new SetTypeAdapter());
		deserializers.add(new CollectionTypeAdapter());
		deserializers.add(new ArrayTypeAdapter());
		deserializers.add(new ReflectiveTypeAdapter());
	}

	/**
	 * Order decides the outcome. SetTypeAdapter handles Set and HashSet before
	 * CollectionTypeAdapter, so a TreeSet falls through to the latter. ReflectiveTypeAdapter
	 * accepts every type, so it is the last resort, and null means no adapter produced a value.
	 */
	public static final <T> T deserialize(Object json, Type type) {

		for (Deserializer deserializer : deserializers) {
			if (deserializer.supports(TypeUtils.getRawType(type))) {
				Object object = deserializer.deserialize(json, type);
				if (object != null)
					return (T) object;
			}
		}
		return null;
	}

	public static final Object fromJson(String json, Type type) {
		if (json == null || json.length() == 0)
			return null;
		json = json.trim();
		Object object = null;
		// Only text both starting and ending with brackets or braces is parsed. Anything else,
		// such as abc, is passed on as a plain String.
		if (json.startsWith("[") && json.endsWith("]")) {
			object = new JsonArray(json.trim());
		} else if (json.startsWith("{") && json.endsWith("}")) {
			object = new JsonObject(json.trim());
		} else {
			object = json;
		}
		return JsonConverter.deserialize(object, type);
	}

}
