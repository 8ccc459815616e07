package app.filecache;

import app.core.Listener;

class PendingTask {
    String name;
    String subdir;
    boolean done;
    boolean succeeded;
    Listener callback;
    boolean shouldSync;
    public PendingTask(String name, String subdir, Listener callback, boolean shouldSync) {
        done = false;
        succeeded = false;

        this.name = name;
        this.subdir = subdir;
        this.callback = callback;
        this.shouldSync = shouldSync;
    }
}
