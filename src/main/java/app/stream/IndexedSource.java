/*
 * Adds an index field, starting at -1, to a buffered source. Its static initializer does nothing.
 */
package app.stream;

public abstract class IndexedSource extends BufferedSource {

    protected int index = -1;

    static {
        initialize();
    }

    private static void initialize() {
    }

    protected IndexedSource(int initialSize) {
        super(initialSize);
    }
}
