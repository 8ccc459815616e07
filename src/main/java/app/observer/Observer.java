package app.observer;

/**
 * Marks a listener that a Subject keeps; each subject says which callbacks its listeners get.
 */
public interface Observer {
}
