package com.zendalor.listener;

import com.zendalor.gui.GuiManager;
import com.zendalor.i18n.Placeholders;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PluginLog;
import com.zendalor.service.CourtSessionManager;
import com.zendalor.service.JailService;
import com.zendalor.service.WorkService;
import com.zendalor.util.Durations;
import com.zendalor.util.Futures;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Brings deliveries, work, hearings and jail time up to date when a player
 * joins, and releases per-player state when they leave.
 */
public final class PlayerConnectionListener implements Listener {

    private final JailService jail;
    private final CourtNotices notices;
    private final CourtSessionManager hearings;
    private final GuiManager guis;
    private final PropertyDelivery deliveries;
    private final WorkService work;
    private final PluginLog log;

    /**
     * Creates the listener.
     *
     * @param jail the jail service
     * @param hearings the hearing manager
     * @param guis the menu manager
     * @param deliveries the owed-items delivery
     * @param work the work-detail service
     * @param notices the player-facing notifier
     * @param log the diagnostic log
     */
    public PlayerConnectionListener(
            final JailService jail,
            final CourtSessionManager hearings,
            final GuiManager guis,
            final PropertyDelivery deliveries,
            final WorkService work,
            final CourtNotices notices,
            final PluginLog log) {
        this.jail = Objects.requireNonNull(jail, "jail");
        this.notices = Objects.requireNonNull(notices, "notices");
        this.hearings = Objects.requireNonNull(hearings, "hearings");
        this.guis = Objects.requireNonNull(guis, "guis");
        this.deliveries = Objects.requireNonNull(deliveries, "deliveries");
        this.work = Objects.requireNonNull(work, "work");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * MONITOR runs after every other join handler.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        final UUID player = event.getPlayer().getUniqueId();
        // Owed items and the work detail are handled before the hearing and jail steps start.
        this.deliveries.onJoin(event.getPlayer());
        this.work.onJoin(player);
        // Puts a returning player back into a hearing they were part of.
        Futures.fireAndForget(
                this.hearings.rejoined(player),
                this.log,
                "ZendaLor could not restore " + player + " to their hearing");
        Futures.fireAndForget(
                this.jail.onJoin(player).thenAccept(remaining -> remaining.ifPresent(left ->
                        this.notices.tell(player, "jail.remaining",
                                Placeholders.of("remaining", Durations.formatCompact(left))))),
                this.log,
                "ZendaLor could not deal with " + player + " logging in");
    }

    /**
     * Work flushing and prompt cleanup on quit happen in JailWorkListener and PromptChatListener.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // Drops the player's menu state and marks them as gone from any hearing.
        final UUID player = event.getPlayer().getUniqueId();
        this.guis.forget(player);
        this.hearings.steppedOut(player);
    }
}
