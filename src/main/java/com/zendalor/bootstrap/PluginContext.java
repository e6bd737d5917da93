/*
 * Holds everything a started plugin needs as one immutable record. That covers logging, the data
 * folder, configuration, locales and messaging, storage, scheduler, teleports, the player
 * directory, events, the audit log, the economy gate, court services and integrations. The compact
 * constructor rejects any null component. settings() reads through to the config manager on each
 * call, so after a reload it returns whatever the manager now holds rather than a value captured
 * at construction.
 */
package com.zendalor.bootstrap;

import com.zendalor.audit.AuditLog;
import com.zendalor.config.ConfigManager;
import com.zendalor.config.PluginSettings;
import com.zendalor.i18n.LocaleManager;
import com.zendalor.i18n.MessageService;
import com.zendalor.i18n.Messenger;
import com.zendalor.integration.economy.EconomyGate;
import com.zendalor.platform.EventPublisher;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.ServerFlavour;
import com.zendalor.platform.TeleportPort;
import com.zendalor.storage.Database;

import java.nio.file.Path;
import java.util.Objects;

public record PluginContext(
        PluginLog log,
        Path dataFolder,
        ServerFlavour flavour,
        ConfigManager config,
        LocaleManager locales,
        MessageService messages,
        Messenger messenger,
        Database database,
        PlatformScheduler scheduler,
        TeleportPort teleports,
        PlayerDirectory players,
        EventPublisher events,
        AuditLog audit,
        EconomyGate economy,
        CourtServices services,
        Integrations integrations) {

    /**
     * All sixteen components are required; optional features live inside Integrations as empty
     * Optionals rather than as nulls here.
     */
    public PluginContext {
        Objects.requireNonNull(log, "log");
        Objects.requireNonNull(dataFolder, "dataFolder");
        Objects.requireNonNull(flavour, "flavour");
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(locales, "locales");
        Objects.requireNonNull(messages, "messages");
        Objects.requireNonNull(messenger, "messenger");
        Objects.requireNonNull(database, "database");
        Objects.requireNonNull(scheduler, "scheduler");
        Objects.requireNonNull(teleports, "teleports");
        Objects.requireNonNull(players, "players");
        Objects.requireNonNull(events, "events");
        Objects.requireNonNull(audit, "audit");
        Objects.requireNonNull(economy, "economy");
        Objects.requireNonNull(services, "services");
        Objects.requireNonNull(integrations, "integrations");
    }

    public PluginSettings settings() {
        return config.settings();
    }
}
