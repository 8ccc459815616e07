package core;

/**
 * The message shown for a numeric error code of the record and task store.
 */
public class ErrorMessages {
    public static String getMessage(int code) {
        return "Error " + code;
    }
}
