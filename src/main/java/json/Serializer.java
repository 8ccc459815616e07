/*
 * Contract for adapters that JsonSerializer.toTree tries in registration order.
 */
package json;

public interface Serializer {

	public abstract boolean supports(Class<?> clazz);

	public abstract Object serialize(Object source);
}
