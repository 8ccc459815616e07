/*
 * Common shape of the listener holders: receive a finished task, or drop the listener through
 * clear.
 */
package app.task;

interface CompletionHandler<TResult> {
    void clear();

    void onComplete(Task<TResult> task);
}
