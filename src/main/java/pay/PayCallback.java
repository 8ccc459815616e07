package pay;

/**
 * Told once whether a payment went through.
 */
public interface PayCallback {
    void onResult(boolean success);
}
