/*
 * Serialization puts every non-static field except this$0 into a TreeMap, so the keys come out in
 * sorted order. Deserialization needs a no-argument constructor and sets each field whose name
 * appears in the JsonObject, converting the value with JsonConverter.deserialize for the field's
 * generic type. Both loops stop on reaching Object.
 */
package json;

import app.error.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fallback for any class: maps declared instance fields, walking superclasses up to
 * Object.
 */
public final class ReflectiveTypeAdapter implements Deserializer, Serializer {

	public final boolean supports(Class<?> clazz) {
		return true;
	}

	public final Object serialize(Object source) {

		// A TreeMap sorts keys by name, so the output field order does not depend on declaration
		// order.
		Map map = new TreeMap();
		Class rawType = source.getClass();
		do {
			Field fields[] = rawType.getDeclaredFields();

			// Stops before any field of Object is read. Without this check, getSuperclass would
			// return null next.
			if (rawType.equals(java.lang.Object.class))
				break;
			if (fields != null && fields.length > 0) {
				Field declared[] = fields;
				int count = declared.length;

				for (int i = 0; i < count; i++) {
					Field field = declared[i];
					Object fieldValue = null;
					// skip static fields and the outer-instance reference of inner classes
					if (field != null && !Modifier.isStatic(field.getModifiers())
							&& !"this$0".equals(field.getName())) {
						boolean b = field.isAccessible();
						field.setAccessible(true);
						Object value;
						try {
							value = field.get(source);
							if (value != null) {
								field.setAccessible(b);
								fieldValue = value;
							}
						} catch (Throwable e) {
							throw sneakyThrow(e);
						}
					}
					// Fields whose value is null are left out of the map entirely.
					if (fieldValue != null)
						map.put(field.getName(), JsonSerializer.toTree(fieldValue));
				}

			}
			rawType = rawType.getSuperclass();
		} while (true);
		return map;
	}

	public final Object deserialize(Object json, Type type)

	{
		JsonObject object;
		Class currentType;

		// Returns null for anything but a JsonObject, so no instance is created for other JSON
		// values.
		if (!json.getClass().equals(JsonObject.class))
			return null;
		object = (JsonObject) json;
		currentType = (Class<?>) type;
		Object instance = null;
		try {
			// Requires an accessible no-argument constructor, and any failure is rethrown
			// unchanged.
			instance = currentType.newInstance();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		do {

			Field fields[] = currentType.getDeclaredFields();
			if (currentType.equals(java.lang.Object.class))
				break;
			if (fields != null && fields.length > 0) {
				Field declared[] = fields;
				int count = declared.length;

				for (int i = 0; i < count; i++) {
					Field field = declared[i];

					String name = field.getName();
					java.lang.reflect.Type fieldType = field.getGenericType();
					int modifiers = field.getModifiers();
					// Fields absent from the JSON keep the values the constructor gave them.
					// Fields that are both static and final are never written.
					if (object.has(name) && !(Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers))) {
						Object fieldValue = object.get(name);
						field.setAccessible(true);
						Object value = null;
						try {
							value = JsonConverter.deserialize(fieldValue, fieldType);
							field.set(instance, value);
						} catch (Throwable e) {
							throw sneakyThrow(e);
						}
					}
				}

			}
			currentType = currentType.getSuperclass();
		} while (true);

		return instance;
	}

	// rethrows any throwable, checked or not, without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
