/*
 * Passes a failed task's exception to its holder's FailureListener, first checking under the
 * holder's lock that the listener is still set.
 */
package app.task;

import f3.Preconditions;

final class FailureRunnable implements Runnable {
    final FailureListenerHolder owner;
    final Task task;

    FailureRunnable(FailureListenerHolder owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override // java.lang.Runnable
    public final void run() {
        synchronized (FailureListenerHolder.getLock(this.owner)) {
            if (FailureListenerHolder.getListener(this.owner) != null) {
                // The exception passes through Preconditions.checkNotNull; the holder only
                // dispatches tasks that were neither successful nor canceled.
                FailureListenerHolder.getListener(this.owner).onFailure(Preconditions.checkNotNull(this.task.getException()));
            }
        }
    }
}
