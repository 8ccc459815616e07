/*
 * Converts maps to and from JSON trees. serialize copies each entry whose value is not null under
 * its key's text, converting the value through JsonSerializer.toTree. deserialize builds a map of
 * the asked type from a JsonObject, converting keys and values through JsonConverter according to
 * the type's arguments.
 */
package json;

import app.error.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import types.TypeUtils;

/**
 * Maps: written as JSON objects keyed by the keys' text, read from a JsonObject.
 */
public final class AnchorStore implements Deserializer, Serializer {

	public final boolean supports(Class<?> clazz) {
		return Map.class.isAssignableFrom(clazz);
	}

	public final Object serialize(Object source) {
		Map map = new LinkedHashMap();
		for (Iterator it = ((Map) source).entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// Entries with a null value are left out. Any key is written as String.valueOf of it,
			// so the key 5 becomes "5".
			if (e.getValue() != null)
				map.put(String.valueOf(e.getKey()), JsonSerializer.toTree(e.getValue()));
		}
		return map;
	}

	public final Object deserialize(Object json, Type type) {
		// Anything but a JsonObject returns null, so JsonConverter tries the next deserializer.
		if (!json.getClass().equals(JsonObject.class))
			return null;
		JsonObject object = (JsonObject) json;
		Class<?> rawType = TypeUtils.getRawType(type);
		Map result;
		// Interfaces and AbstractMap cannot be instantiated, so a SortedMap type gets a TreeMap
		// and any other gets a LinkedHashMap, which keeps the JSON key order.
		if (rawType.isInterface() || rawType == java.util.AbstractMap.class) {
			result = java.util.SortedMap.class.isAssignableFrom(rawType) ? new TreeMap() : new LinkedHashMap();
		} else {
			try {
				result = (Map) rawType.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("create instane error, class " + rawType.getName());
			}
		}
		Type valueType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1] : null;
		Type keyType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : null;
		// Keys are converted only for a class key type that a String cannot be assigned to. For
		// Map<Integer, X> the key "5" becomes 5, while raw, String and Object keys stay text.
		boolean convertKey = keyType instanceof Class && !((Class<?>) keyType).isAssignableFrom(String.class);
		for (Iterator it = object.keys(); it.hasNext();) {
			String key = (String) it.next();
			Object value = object.get(key);
			result.put(convertKey ? JsonConverter.deserialize(key, keyType) : key, valueType == null || value == null ? value : JsonConverter.deserialize(value, valueType));
		}
		return result;
	}
}
