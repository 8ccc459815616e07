/*
 * Receives an alert's show, confirm and cancel events as three hooks.
 */
package app.chat2;

public interface AlertCallback {
   void onShow();
   void onConfirm();
   void onCancel();
}
