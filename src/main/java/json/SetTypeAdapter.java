package json;

import app.error.JsonArray;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Deserialize only. It builds a HashSet for the Set types a HashSet fits; sorted, linked and
 * enum sets are left to CollectionTypeAdapter.
 */
public final class SetTypeAdapter implements Deserializer {

	public boolean supports(Class<?> rawType) {
		return Set.class.isAssignableFrom(rawType) && rawType.isAssignableFrom(HashSet.class);
	}

	public Object deserialize(Object json, Type type) {
		if (!json.getClass().equals(JsonArray.class))
			return null;
		JsonArray array = (JsonArray) json;
		Collection result = new HashSet();
		Type compType = null;
		if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			compType = pt.getActualTypeArguments()[0];
		} else {
			// Without a type argument, elements are read as Object.
			compType = Object.class;
		}
		for (int i = 0; i < array.length(); i++) {
			Object item = array.get(i);
			Object component = JsonConverter.deserialize(item, compType);
			result.add(component);
		}

		return result;
	}

}
