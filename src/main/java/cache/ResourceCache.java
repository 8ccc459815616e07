package cache;

/**
 * The engine's registry of shared services, one instance per class.
 */
public interface ResourceCache {
    Object get(Class cls);

    Object getService(Class cls);

    Object find(Class cls);

    void clear();

    void flush();

    /** Makes and attaches the program's modules. */
    void load();
}
