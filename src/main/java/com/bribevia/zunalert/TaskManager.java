/*
 * Keeps running AsyncTasks in a static map keyed by category, so that one group can be cancelled
 * at once, or every group together. Callers register with addTask and deregister with removeTask.
 * count reports how many tasks are registered under a category.
 */
package com.bribevia.zunalert;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Administrador de tareas, con categorías para que podamos cancelar grupos de tareas.
 */
public class TaskManager {

    /**
     * Each category maps to a set, so adding the same task twice keeps one entry; a category is
     * created on its first add.
     */
    private static final HashMap<String, Set<AsyncTask>> tasks = new HashMap<>();

    public static void addTask(String category, AsyncTask task) {
        if (!tasks.containsKey(category)) tasks.put(category, new HashSet<AsyncTask>());
        tasks.get(category).add(task);
    }

    public static void removeTask(String category, AsyncTask task) {
        if (tasks.containsKey(category)) tasks.get(category).remove(task);
    }

    public static void abortRunningTasks() {
        // Copia de las claves: abortRunningTasks(category) elimina entradas del mapa
        for (String category : new ArrayList<>(tasks.keySet())) {
            abortRunningTasks(category);
        }
    }

    /**
     * Cancels each task with interruption allowed, then drops the category entirely, so count for
     * it returns 0 until a new task is added.
     */
    public static void abortRunningTasks(String category) {
        if (!tasks.containsKey(category)) return;
        for (AsyncTask task : tasks.get(category)) {
            task.cancel(true);
        }
        tasks.get(category).clear();
        tasks.remove(category);
    }

    public static int count(String category) {
        if (tasks.containsKey(category)) {
            return tasks.get(category).size();
        }
        return 0;
    }
}
