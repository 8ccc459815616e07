/*
 * Converts Collection values to and from JSON arrays. serialize turns each element, in iteration
 * order, into a tree through JsonSerializer.toTree. deserialize picks a concrete collection for
 * the requested raw type with createCollection, then adds every JsonArray element after converting
 * it with JsonConverter.deserialize, using the first type argument.
 */
package json;

import app.error.JsonArray;
import types.TypeUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

public final class CollectionTypeAdapter implements Deserializer, Serializer {

	private static Collection<Object> createCollection(Class<?> rawType, Type collectionType) {
		Collection result;
		// The first concrete class that the raw type accepts is chosen. Collection and Set get a
		// HashSet, SortedSet gets a TreeSet, and List gets an ArrayList.
		if (rawType == AbstractCollection.class)
			result = new ArrayList<Object>();
		else if (rawType.isAssignableFrom(HashSet.class))
			result = new HashSet<Object>();
		else if (rawType.isAssignableFrom(LinkedHashSet.class))
			result = new LinkedHashSet<Object>();
		else if (rawType.isAssignableFrom(TreeSet.class))
			result = new TreeSet<Object>();
		else if (rawType.isAssignableFrom(ArrayList.class))
			result = new ArrayList<Object>();
		else if (rawType.isAssignableFrom(EnumSet.class)) {
			// An EnumSet needs its element class. This takes it from the first type argument and
			// falls back to Object when the type has no parameters.
			Class<?> elementType = Object.class;
			if (collectionType instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) collectionType;
				Type compType = pt.getActualTypeArguments()[0];
				elementType = (Class<?>) compType;
			}
			result = EnumSet.noneOf((Class) elementType);
		} else {
			try {
				// Any other type is created through its no-argument constructor, and failure is
				// reported as IllegalArgumentException.
				result = (Collection<Object>) rawType.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("create instane error, class " + rawType.getName());
			}
		}
		return result;
	}

	public final boolean supports(Class<?> rawType) {
		return Collection.class.isAssignableFrom(rawType);
	}

	public final Object serialize(Object source) {
		List list = new ArrayList();
		for (Iterator iterator = ((Iterable) source).iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			Object serialized = JsonSerializer.toTree(object);
			list.add(serialized);
		}

		return list;
	}

	public final Object deserialize(Object json, Type type) {
		// Returning null for non-array JSON lets JsonConverter try the next adapter.
		if (!json.getClass().equals(JsonArray.class))
			return null;
		Class rawType = TypeUtils.getRawType(type);
		JsonArray array = (JsonArray) json;
		Collection result = createCollection(rawType, type);
		Type compType = null;
		if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			compType = pt.getActualTypeArguments()[0];
		} else {
			// A raw, unparameterized collection type is rejected here, after createCollection has
			// already run, because the element type is unknown.
			throw new IllegalArgumentException("Does not support the implement for generics.");
		}
		Object component;
		for (int i = 0; i < array.length(); i++) {
			Object item = array.get(i);
			component = JsonConverter.deserialize(item, compType);
			result.add(component);
		}

		return result;
	}

}
