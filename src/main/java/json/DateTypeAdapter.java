/*
 * Maps Date values to a Long holding milliseconds since the epoch, and maps such a Long back to a
 * Date.
 */
package json;

import java.lang.reflect.Type;
import java.util.Date;

public final class DateTypeAdapter implements Deserializer, Serializer {

	public final boolean supports(Class<?> clazz) {
		return Date.class.isAssignableFrom(clazz);
	}

	public final Object serialize(Object source) {
		Date value = (Date) source;
		Long serialized = new Long(value.getTime());
		return serialized;
	}

	public final Object deserialize(Object json, Type type) {
		// The JSON value must already be a Long, or this cast throws ClassCastException.
		Long time = (Long) json;
		Date deserialized = new Date(time.longValue());
		return deserialized;
	}

}
