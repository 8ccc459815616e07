package app.tasks;

/**
 * A task to run later that carries its arguments: a name, a payload, a context and a priority.
 * The permission requests also use priority as their answer: 0 while waiting, 1 granted, -1
 * refused.
 */
public class TaskBase implements Runnable {
    public String name = null;
    public Object payload = null;
    public Object context = null;
    public volatile int priority = 0;
    public boolean done = false;

    public TaskBase() {
    }

    public TaskBase(int priority) {
        this.priority = priority;
    }

    public TaskBase(String name) {
        this.name = name;
    }

    public TaskBase(Object payload) {
        this.payload = payload;
    }

    public TaskBase(Object payload, Object context) {
        this.payload = payload;
        this.context = context;
    }

    public TaskBase(int priority, Object payload, Object context) {
        this.priority = priority;
        this.payload = payload;
        this.context = context;
    }

    @Override
    public void run() {
    }
}
