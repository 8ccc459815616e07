/*
 * Converts Java arrays, both object and primitive, to and from JSON trees. serialize builds a List
 * by passing each element to JsonSerializer.toTree. deserialize builds an array of the declared
 * component type and fills it from a JsonArray through JsonConverter.deserialize.
 */
package json;

import app.error.JsonArray;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class ArrayTypeAdapter implements Deserializer, Serializer {

	public final boolean supports(Class<?> clazz) {
		return clazz.isArray();
	}

	public final Object serialize(Object source) {
		// Reflection reads both object arrays and primitive arrays such as int[].
		int length = Array.getLength(source);
		List list = new ArrayList();
		for (int i = 0; i < length; i++) {
			Object serialized = JsonSerializer.toTree(Array.get(source, i));
			list.add(serialized);
		}
		return list;
	}

	public final Object deserialize(Object json, Type type) {
		Class elementType;
		// A non-array JSON value returns null, which lets JsonConverter try the adapters that come
		// after this one.
		if (!json.getClass().equals(JsonArray.class))
			return null;
		JsonArray array = (JsonArray) json;
		// A generic array type such as T[] has no Class to read a component type from, so it is
		// rejected.
		if (type instanceof GenericArrayType)
			throw new IllegalArgumentException("Does not support generic array!");
		elementType = ((Class) type).getComponentType();
		int length = array.length();
		// For a type of int[] this creates an int[] of the JSON length. Array.set then unwraps
		// each deserialized element into that array.
		Object components = Array.newInstance(elementType, length);
		for (int i = 0; i < length; i++) {
			Object item = array.get(i);
			Object component = JsonConverter.deserialize(item, elementType);
			Array.set(components, i, component);
		}

		return components;
	}

}
