/*
 * The single start hook that TaskRegistry invokes on each newly created task.
 */
package app.tasks2;

public interface Task {
    void start();
}
