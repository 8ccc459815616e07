/*
 * Serializable base holding a payment's content string and a signed flag, false by default.
 */
package cashier.model;

import java.io.Serializable;

public class PaymentBase
        implements Serializable {
    public String content;
    public boolean signed = false;
}
