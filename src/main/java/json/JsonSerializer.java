/*
 * Turns Java objects into JSON text. toTree asks a fixed, ordered list of serializers for an
 * intermediate form, such as a List, a Map or a simple value, and recurses through nested values.
 * toJson then renders that tree as quoted text, a JsonArray or a JsonObject.
 */
package json;

import app.error.JsonArray;
import app.error.JsonObject;
import types.TypeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class JsonSerializer {
	private static List<Serializer> serializers;

	public static String toJson(Object source) {
		if (source == null)
			return null;
		Object serialized = toTree(source);
		// A tree whose class TypeUtils.isPrimitive accepts is returned as a quoted string.
		// Otherwise the tree must be a Collection or a Map.
		if (TypeUtils.isPrimitive(serialized.getClass()))
			return JsonObject.quote(serialized.toString());
		if (Collection.class.isAssignableFrom(serialized.getClass())) {
			List list = (List) serialized;
			JsonArray array = new JsonArray((List<Object>) list);
			return array.toString();
		} else if (Map.class.isAssignableFrom(serialized.getClass())) {
			Map map = (Map) serialized;
			JsonObject object = new JsonObject((Map<Object, Object>) map);
			return object.toString();
		} else {
			throw new IllegalArgumentException("Unsupported Class : " + serialized.getClass());
		}
	}

	public static Object toTree(Object source) {
		if (source == null) return null;
		// The first serializer that supports the class and returns non-null wins. If none does,
		// IllegalArgumentException is thrown for the class.
		for (Serializer serializer : serializers) {
			if (serializer.supports(source.getClass())) {
				Object tree = serializer.serialize(source);
				if (tree != null)
					return tree;
			}
		}
		throw new IllegalArgumentException("Unsupported Class : " + source.getClass());
	}

	static {
		serializers = new ArrayList<Serializer>();
		serializers.add(new Widget());
		serializers.add(new EnumTypeAdapter());
		serializers.add(new DateTypeAdapter());
		serializers.add(new AnchorStore());
		serializers.add(new CollectionTypeAdapter());
		serializers.add(new ArrayTypeAdapter());
		serializers.add(new ReflectiveTypeAdapter());
	}
}
