/*
 * A stream connection with a length that also reads attributes, renames into a directory, deletes
 * a file and checks existence, returning a String.
 */
package connection;

public abstract interface FileConnection extends LengthedConnection {
   public abstract int getAttributes();

   public abstract void rename(final String newName, String dir);

   public abstract void delete(final String fileName);

   public abstract String exists(final String fileName);

}
