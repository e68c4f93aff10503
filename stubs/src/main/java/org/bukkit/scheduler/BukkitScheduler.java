// Stand-in for the Minecraft server's Bukkit API: runs each task once, soon, on the one server thread.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final ExecutorService serverThread = Executors.newSingleThreadExecutor();
	private final Map<Integer, Future<?>> pending = new ConcurrentHashMap<>();
	private final AtomicInteger lastId = new AtomicInteger();

	/**
	 * Runs on its own thread; Bukkit runs sync tasks on the main thread, a tick later.
	 */
	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
		int id = lastId.incrementAndGet();
		FutureTask<Void> queued = new FutureTask<>(() -> {
			pending.remove(id);
			task.run();
		}, null);
		pending.put(id, queued);
		serverThread.execute(queued);
		return id;
	}

	public void cancelTask(int id) {
		Future<?> task = pending.remove(id);
		if (task != null) {
			task.cancel(false);
		}
	}
}
