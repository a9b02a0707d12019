package com.xiaomi.stats.analytics.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the stats tasks one after another on one background thread.
 */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface Task {
        void execute();
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    /**
     * Tasks run one at a time, in submission order, on the single thread.
     */
    public void submit(Task task) {
        executor.execute(task::execute);
    }
}
