// Stand-in for the Bukkit API: tasks that run on the server thread after a number of ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1, delay), task));
    }

    /** One server tick: runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(task -> task.tick() <= currentTick).toList();
        tasks.removeAll(due);
        due.forEach(task -> task.task().run());
    }

    private record Task(long tick, Runnable task) {
    }
}
