/*
 * Delivers a finished task to its holder's CompleteListener on whatever thread the holder's
 * executor uses.
 */
package app.task;

final class CompleteRunnable implements Runnable {
    final CompleteListenerHolder owner;
    final Task task;

    CompleteRunnable(CompleteListenerHolder owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The listener is called while holding the holder's lock, so a concurrent clear waits
        // until the callback returns.
        synchronized (CompleteListenerHolder.getLock(this.owner)) {
            if (CompleteListenerHolder.getListener(this.owner) != null) {
                CompleteListenerHolder.getListener(this.owner).onComplete(this.task);
            }
        }
    }
}
