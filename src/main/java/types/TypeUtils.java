package types;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Class questions the JSON mapper asks about the types it maps.
 */
public final class TypeUtils {
	/** The class behind a type: the raw class of a generic type, Object for a type variable. */
	public static Class<?> getRawType(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		} else if (type instanceof ParameterizedType) {
			return getRawType(((ParameterizedType) type).getRawType());
		} else if (type instanceof GenericArrayType) {
			return Array.newInstance(getRawType(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		return Object.class;
	}

	/** True for the values JSON writes directly: primitives, their wrappers and strings. */
	public static boolean isPrimitive(Class<?> clazz) {
		return clazz.isPrimitive() || Number.class.isAssignableFrom(clazz) || clazz == Boolean.class
				|| clazz == Character.class || clazz == String.class;
	}
}
