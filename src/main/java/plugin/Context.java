package plugin;

/**
 * The loader of the modules (see Handler), handed to each module when it is attached.
 */
public interface Context {
    /**
     * Registers the module for the named command.
     */
    void subscribe(Handler handler, String command);
}
