/*
 * Singleton that starts the built-in tasks by index, pairing each setting key in taskNames with
 * the class at the same position in taskClasses. Started instances are kept in a table keyed by
 * that name for getTask.
 */
package app.tasks2;

import java.util.Hashtable;

import app.GameEngine;

public class TaskRegistry {

    static TaskRegistry INSTANCE = new TaskRegistry();

    Hashtable tasks = new Hashtable();

    String[] taskNames = new String[] { "APL", "AGB", "ATS" };

    Class[]  taskClasses = new Class[]{
            SpeedAlertTask.class, //APL
            ConnectionWatchdog.class,
            NavigationNotifier.class //ATS

    };

    public static TaskRegistry getInstance() {
        return INSTANCE;
    }

    private TaskRegistry() {

    }
    public Task getTask(String name) {
        if (tasks.containsKey(name))
            return (Task) tasks.get(name);
        else
            return null;
    }

    public void startAll() {
        for (int i = 0; i < taskNames.length; i++) {
            String taskName = taskNames[i];

            if (taskName != null) {

                // A missing setting defaults to 1, so a task runs unless its key is set to 0.
                if (GameEngine.getIntSetting(taskName, 1) != 0) {
                    if (!tasks.containsKey(taskNames[i])) {
                        try {
                            // Created through the no-argument constructor. If creation or start
                            // throws, the task is not stored and a later startAll retries it,
                            // while stored names are skipped.
                            Task task = (Task) taskClasses[i].newInstance();
                            task.start();
                            tasks.put(taskNames[i], task);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

    }
}
