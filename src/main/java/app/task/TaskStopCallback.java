/*
 * Keeps weak references to completion handlers tied to an Activity; when k runs it clears every
 * handler still alive, so their pending runnables find a null listener and skip the callback.
 */
package app.task;

import android.app.Activity;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import d3.LifecycleFragment;

final class TaskStopCallback extends LifecycleCallback {
    private final List<WeakReference<CompletionHandler<?>>> callbacks;

    /**
     * Reuses the instance registered under the tag in the fragment; otherwise a new one is built,
     * whose constructor registers it under that tag, so later calls return it.
     */
    public static TaskStopCallback getOrCreate(Activity activity) {
        LifecycleFragment fragment = LifecycleCallback.c(activity);
        TaskStopCallback gmsCallback = fragment.getCallbackOrNull("TaskOnStopCallback", TaskStopCallback.class);
        return gmsCallback == null ? new TaskStopCallback(fragment) : gmsCallback;
    }

    private TaskStopCallback(LifecycleFragment fragment) {
        super(fragment);
        this.callbacks = new ArrayList();
        this.a.addCallback("TaskOnStopCallback", this);
    }

    @Override // com.google.android.gms.common.api.internal.LifecycleCallback
    public final void k() {
        synchronized (this.callbacks) {
            // Handlers already collected yield null and are skipped; the list is then emptied, so
            // each registered handler is cleared at most once.
            for (WeakReference<CompletionHandler<?>> ref : this.callbacks) {
                CompletionHandler<?> handler = ref.get();
                if (handler != null) {
                    handler.clear();
                }
            }
            this.callbacks.clear();
        }
    }

    public final <T> void addCallback(CompletionHandler<T> callback) {
        synchronized (this.callbacks) {
            // Weak references keep this list from holding handlers alive on its own.
            this.callbacks.add(new WeakReference(callback));
        }
    }
}
