/*
 * Passes the values TypeUtils.isPrimitive accepts through unchanged when writing. When reading, it
 * turns a JSON value into the asked raw type, parsing its text where the value is not already of
 * that kind; empty text read as a character gives null.
 */
package json;

import java.lang.reflect.Type;

import types.TypeUtils;

/**
 * Strings, numbers, booleans and characters: written as they are, read into the asked type.
 */
public final class Widget implements Deserializer, Serializer {

	public final boolean supports(Class<?> clazz) {
		return TypeUtils.isPrimitive(clazz);
	}

	public final Object serialize(Object source) {
		return source;
	}

	public final Object deserialize(Object json, Type type) {
		Class<?> c = TypeUtils.getRawType(type);
		if (c == String.class)
			return json.toString();
		if (c == Boolean.class || c == boolean.class)
			return json instanceof Boolean ? json : Boolean.valueOf(json.toString());
		if (c == Character.class || c == char.class) {
			String s = json.toString();
			return s.length() > 0 ? Character.valueOf(s.charAt(0)) : null;
		}
		// Numeric targets go through a Number: text is parsed as a double first, so "3.7" read as
		// int gives 3. An unmatched type gets the Number itself.
		Number n = json instanceof Number ? (Number) json : Double.valueOf(json.toString());
		if (c == Integer.class || c == int.class)
			return Integer.valueOf(n.intValue());
		if (c == Long.class || c == long.class)
			return Long.valueOf(n.longValue());
		if (c == Short.class || c == short.class)
			return Short.valueOf(n.shortValue());
		if (c == Byte.class || c == byte.class)
			return Byte.valueOf(n.byteValue());
		if (c == Float.class || c == float.class)
			return Float.valueOf(n.floatValue());
		if (c == Double.class || c == double.class)
			return Double.valueOf(n.doubleValue());
		return n;
	}
}
