package app.core;

/**
 * Told once whether a load, upload or sync succeeded. Callers use several names for that call;
 * each hands on to the next (onResult, onFinished, onComplete), so an implementation overrides the
 * one it wants.
 */
public interface Listener {
    default void onResult(boolean success) {
        onFinished(success);
    }

    default void onFinished(boolean success) {
        onComplete(success);
    }

    default void onComplete(boolean success) {
    }

    default void onLoaded(String name) {
        onResult(true);
    }

    default void onFailed(String name) {
        onResult(false);
    }
}
