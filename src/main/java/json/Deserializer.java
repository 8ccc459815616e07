/*
 * Contract for adapters that JsonConverter tries in registration order.
 */
package json;

import java.lang.reflect.Type;

public interface Deserializer {
	public abstract boolean supports(Class<?> clazz);

	public abstract Object deserialize(Object json, Type type);
}
