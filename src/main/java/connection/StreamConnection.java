/*
 * Joins input and output into one two-way connection type without adding methods.
 */
package connection;

public interface StreamConnection extends InputConnection, OutputConnection {
}
