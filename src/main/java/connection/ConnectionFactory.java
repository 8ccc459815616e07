/*
 * Implemented by protocol classes that Connector instantiates and asks to open the part of a name
 * after its colon.
 */
package connection;

public interface ConnectionFactory {
   Connection openConnection(String name, int mode, boolean timeouts);
}
