package com.zalvelio.plugin.actuator;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The server-thread seam: effects touch players and worlds, which are
 * main-thread-only on Bukkit.
 *
 * <p>{@link #bukkit(Plugin)}: {@code isMain} is
 * {@code Bukkit.isPrimaryThread()} and {@code runOnMain} schedules a sync
 * task.
 */
public interface GateThreads {
  /** True when the caller is already on the server's main thread. */
  boolean isMain();

  /** Runs {@code task} on the main thread, scheduled or immediately
   * depending on the implementation. */
  void runOnMain(Runnable task);

  /** Bukkit scheduler wiring. */
  static GateThreads bukkit(Plugin plugin) {
    return new GateThreads() {
      @Override
      public boolean isMain() {
        return Bukkit.isPrimaryThread();
      }

      @Override
      public void runOnMain(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
      }
    };
  }

  /** Treats every thread as the main thread and runs tasks immediately on
   * the caller. */
  static GateThreads inline() {
    return new GateThreads() {
      @Override
      public boolean isMain() {
        return true;
      }

      @Override
      public void runOnMain(Runnable task) {
        task.run();
      }
    };
  }
}
