/*
 * Hands a successful task's result to its holder's SuccessListener, skipping the call if clear has
 * nulled the listener.
 */
package app.task;

final class SuccessRunnable implements Runnable {
    final SuccessListenerHolder owner;
    final Task task;

    SuccessRunnable(SuccessListenerHolder owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Holding the lock during onSuccess means a concurrent clear waits for the callback to
        // finish.
        synchronized (SuccessListenerHolder.getLock(this.owner)) {
            if (SuccessListenerHolder.getListener(this.owner) != null) {
                SuccessListenerHolder.getListener(this.owner).onSuccess(this.task.getResult());
            }
        }
    }
}
