/*
 * Maps enums to their constant name, and maps a name back with Enum.valueOf, which throws for
 * unknown names.
 */
package json;

import java.lang.reflect.Type;

public final class EnumTypeAdapter implements Deserializer, Serializer {

	public final boolean supports(Class<?> clazz) {
		return Enum.class.isAssignableFrom(clazz);
	}

	public final Object serialize(Object source) {
		String value = ((Enum) source).name();
		return value;
	}

	public final Object deserialize(Object json, Type type) {
		return Enum.valueOf((Class) type, json.toString());
	}

}
