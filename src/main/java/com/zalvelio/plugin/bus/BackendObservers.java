/*
 * Reports block breaks and the server tick rate to the proxy through BackendBus.relay, one
 * envelope per report. Block breaks are sent at once from a monitor-priority listener, after other
 * listeners have settled cancellation. A timer that runs every tick stores the time between runs
 * in a ring of 100 nanosecond samples. Every 100 ticks it averages them into a rate capped at 20
 * and sends it in hundredths. Every relay names an online player: the breaker for a block break,
 * and any online player for a rate report, which is skipped when the server is empty.
 */
package com.zalvelio.plugin.bus;

import com.zalvelio.api.wire.GateArg;
import com.zalvelio.api.wire.GateEnvelope;
import com.zalvelio.api.wire.GateWire.StaffEvent;
import com.zalvelio.api.wire.GateWire.StaffFlags;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.Plugin;

/**
 * Watches backend events and reports them to the proxy through {@link BackendBus#relay}.
 *
 * <p>Two observations are collected here:</p>
 *
 * <ul>
 *   <li>Kind 336 is an <em>event</em>: a block was broken. It is sent the moment it happens.</li>
 *   <li>Kind 337 is a <em>sample</em>: the average tick rate over the last hundred ticks. It is sent
 *       once every hundred ticks.</li>
 * </ul>
 */
public final class BackendObservers implements Listener {

    /**
     * Holders of this permission still have their breaks sent, only flagged as exempt.
     */
    private static final String ALERT_BYPASS = "craftersstaff.alerts.bypass";

    /** A fixed subject for server-level frames, which have no player to name. */
    private static final UUID SERVER_SUBJECT = new UUID(0, 0);

    /** Ticks between TPS reports. */
    private static final int REPORT_EVERY_TICKS = 100;

    /** Samples held for the rolling average. */
    private static final int SAMPLE_COUNT = 100;

    private final BackendBus bus;

    /**
     * A ring of tick lengths in nanoseconds. The cursor is the next slot to write, filled counts
     * the valid slots up to 100, and ticks counts runs since the last report.
     */
    private final long[] samples = new long[SAMPLE_COUNT];
    private int cursor;
    private int filled;
    private int ticks;
    /**
     * Set at construction, so the first sample also covers the delay before the timer's first run.
     */
    private long lastTick = System.nanoTime();

    private BackendObservers(final BackendBus bus) {
        this.bus = bus;
    }

    /**
     * Starts observing and returns the observers.
     *
     * @param plugin the owning plugin
     * @param bus    the bus to report through
     * @return the installed observers
     */
    public static BackendObservers install(final Plugin plugin, final BackendBus bus) {
        final BackendObservers observers = new BackendObservers(bus);
        Bukkit.getPluginManager().registerEvents(observers, plugin);
        // Runs on the main thread, whose tick length is what is measured.
        Bukkit.getScheduler().runTaskTimer(plugin, observers::sample, 1L, 1L);
        return observers;
    }

    /**
     * Forwards every block break that was not cancelled.
     *
     * <p>Breaks by players with the alert bypass permission or in creative mode are flagged as
     * exempt.</p>
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(final BlockBreakEvent event) {
        final Player miner = event.getPlayer();
        // Exempt breaks are sent with flags 4096, others with 0.
        final boolean exempt = miner.hasPermission(ALERT_BYPASS) || miner.getGameMode() == GameMode.CREATIVE;
        final int flags = exempt ? StaffFlags.ALERT_BYPASS : 0;

        // Timestamp, block type, player name.
        final GateEnvelope envelope = GateEnvelope.of(StaffEvent.ALERT_MINING, miner.getUniqueId())
                .withFlags(flags)
                .with(GateArg.of(System.currentTimeMillis()))
                .with(GateArg.text(event.getBlock().getType().name()))
                .with(GateArg.text(miner.getName()));

        bus.relay(miner, envelope);
    }

    // ----------------------------------------------------------- TPS

    /** Records one sample and reports when a report is due. Runs every tick. */
    private void sample() {
        final long now = System.nanoTime();
        // The time since the previous run; at a full 20 TPS this is about 50,000,000 ns.
        samples[cursor] = now - lastTick;
        lastTick = now;
        // The cursor wraps from 99 to 0, overwriting the oldest sample.
        cursor = (cursor + 1) % SAMPLE_COUNT;
        if (filled < SAMPLE_COUNT) {
            filled++;
        }

        // A report is due on every hundredth call. The counter resets even when no carrier is
        // found, so the next attempt comes 100 ticks later.
        if (++ticks < REPORT_EVERY_TICKS) {
            return;
        }
        ticks = 0;

        // A report needs an online player to carry it.
        final Player carrier = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (carrier == null || filled == 0) {
            return;
        }

        long total = 0;
        // Only the first filled slots are summed; once filled reaches 100, every slot holds a
        // sample and their order does not matter.
        for (int i = 0; i < filled; i++) {
            total += samples[i];
        }
        // Average tick length in milliseconds, then ticks per second capped at 20.
        final double averageMillis = (total / 1_000_000.0) / filled;
        // For example, a 50 ms average gives 20.0, 62.5 ms gives 16.0, and 40 ms gives 25, which
        // is capped to 20.
        final double tps = averageMillis <= 0 ? 20.0 : Math.min(20.0, 1000.0 / averageMillis);

        final GateEnvelope envelope = GateEnvelope.of(StaffEvent.ALERT_TPS, SERVER_SUBJECT)
                .with(GateArg.of(System.currentTimeMillis()))
                .with(GateArg.of(Math.round(tps * 100)));
        // A rate of 16.0 is sent as 1600.
        bus.relay(carrier, envelope);
    }

    /**
     * Returns the rolling average, in hundredths of a tick per second.
     *
     * <p>Before any samples exist this is {@code 2000}.</p>
     *
     * @return hundredths of a TPS
     */
    public int lastTpsHundredths() {
        // Uses the same average as sample, with no carrier check; 2000 stands for 20.00 TPS.
        if (filled == 0) {
            return 2000;
        }
        long total = 0;
        for (int i = 0; i < filled; i++) {
            total += samples[i];
        }
        final double averageMillis = (total / 1_000_000.0) / filled;
        final double tps = averageMillis <= 0 ? 20.0 : Math.min(20.0, 1000.0 / averageMillis);
        return (int) Math.round(tps * 100);
    }

    /**
     * Returns the kinds this class reports, for a status line.
     */
    public static List<Integer> reportedKinds() {
        // The break kind and the rate kind, in that order.
        return List.of(StaffEvent.ALERT_MINING, StaffEvent.ALERT_TPS);
    }
}
