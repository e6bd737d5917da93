package com.zendalor.command;

import com.zendalor.command.menu.PendingPrompts;
import com.zendalor.config.PluginSettings;
import com.zendalor.gui.GuiManager;
import com.zendalor.i18n.MessageService;
import com.zendalor.i18n.Messenger;
import com.zendalor.listener.CellLocator;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.CommandDispatchPort;
import com.zendalor.platform.LocationCodec;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.TeleportPort;
import com.zendalor.service.AppealService;
import com.zendalor.service.CaseClosureService;
import com.zendalor.service.CaseService;
import com.zendalor.service.CourtSessionManager;
import com.zendalor.service.CourtroomService;
import com.zendalor.service.DisciplineService;
import com.zendalor.service.EscrowService;
import com.zendalor.service.EvidenceService;
import com.zendalor.service.FloorControlService;
import com.zendalor.service.JailCellRegistry;
import com.zendalor.service.JailService;
import com.zendalor.service.JudgeRegistry;
import com.zendalor.service.LawyerRegistry;
import com.zendalor.service.ReputationService;
import com.zendalor.service.SettlementService;
import com.zendalor.service.StatsService;
import com.zendalor.service.VerdictService;
import com.zendalor.service.WorkService;
import com.zendalor.util.MoneyFormat;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Everything the command handlers need, gathered into one value. Every component is required.
 *
 * @param log          the plugin logger
 * @param messenger    renders {@link com.zendalor.i18n.MessageKey keys} for players and the console
 * @param messages     per-locale translations
 * @param guis         opens the plugin's inventory {@link com.zendalor.gui.BccGui screens}
 * @param scheduler    the platform scheduler
 * @param players      resolves player ids and names
 * @param teleports    teleports players
 * @param locations    encodes and decodes locations
 * @param settings     the live configuration snapshot
 * @param consoleLocale the locale console output renders in
 * @param cases        case lifecycle
 * @param closures     case closure
 * @param evidence     evidence filings
 * @param lawyers      lawyer registration
 * @param discipline   lawyer discipline
 * @param judges       judges on the bench
 * @param reputations  court reputation
 * @param stats        player statistics
 * @param escrows      escrow records
 * @param courtrooms   courtrooms
 * @param sessions     court sessions
 * @param floor        the speaking floor
 * @param verdicts     verdict delivery and suggested decisions
 * @param appeals      appellate proceedings
 * @param settlements  settlements
 * @param jail         arrest and confinement
 * @param cells        jail cell bookkeeping
 * @param locator      locates jail cells
 * @param work         community-service sentences
 * @param retainers    retaining lawyers
 * @param money        money formatting
 * @param notices      court notices to players
 * @param reload       the configuration reload seam
 * @param dispatch     command dispatch
 * @param prompts      the shared table of in-flight chat prompts
 */
public record CommandServices(
        PluginLog log,
        Messenger messenger,
        MessageService messages,
        GuiManager guis,
        PlatformScheduler scheduler,
        PlayerDirectory players,
        TeleportPort teleports,
        LocationCodec locations,
        Supplier<PluginSettings> settings,
        Supplier<Locale> consoleLocale,
        CaseService cases,
        CaseClosureService closures,
        EvidenceService evidence,
        LawyerRegistry lawyers,
        DisciplineService discipline,
        JudgeRegistry judges,
        ReputationService reputations,
        StatsService stats,
        EscrowService escrows,
        CourtroomService courtrooms,
        CourtSessionManager sessions,
        FloorControlService floor,
        VerdictService verdicts,
        AppealService appeals,
        SettlementService settlements,
        JailService jail,
        JailCellRegistry cells,
        CellLocator locator,
        WorkService work,
        RetainerPort retainers,
        MoneyFormat money,
        CourtNotices notices,
        ReloadPort reload,
        CommandDispatchPort dispatch,
        PendingPrompts prompts) {

    /**
     * Each component is checked here, so a missing piece of wiring fails when the bundle is built
     * and not on some later command. When several are null, the first failing check names its
     * component in the NullPointerException message.
     */
    public CommandServices {
        Objects.requireNonNull(log, "log");
        Objects.requireNonNull(messenger, "messenger");
        Objects.requireNonNull(money, "money");
        Objects.requireNonNull(notices, "notices");
        Objects.requireNonNull(messages, "messages");
        Objects.requireNonNull(guis, "guis");
        Objects.requireNonNull(scheduler, "scheduler");
        Objects.requireNonNull(players, "players");
        Objects.requireNonNull(teleports, "teleports");
        Objects.requireNonNull(locations, "locations");
        // Only the supplier is checked. The settings it returns are read on every get(), so
        // callers see a reloaded configuration without a new bundle, and a null result is not
        // caught here.
        Objects.requireNonNull(settings, "settings");
        // As with settings, only the supplier is null-checked. The console locale is read at each
        // use, not fixed at construction.
        Objects.requireNonNull(consoleLocale, "consoleLocale");
        Objects.requireNonNull(cases, "cases");
        Objects.requireNonNull(closures, "closures");
        Objects.requireNonNull(evidence, "evidence");
        Objects.requireNonNull(lawyers, "lawyers");
        Objects.requireNonNull(discipline, "discipline");
        Objects.requireNonNull(judges, "judges");
        Objects.requireNonNull(reputations, "reputations");
        Objects.requireNonNull(stats, "stats");
        Objects.requireNonNull(escrows, "escrows");
        Objects.requireNonNull(courtrooms, "courtrooms");
        Objects.requireNonNull(sessions, "sessions");
        Objects.requireNonNull(floor, "floor");
        Objects.requireNonNull(verdicts, "verdicts");
        Objects.requireNonNull(appeals, "appeals");
        Objects.requireNonNull(settlements, "settlements");
        Objects.requireNonNull(jail, "jail");
        Objects.requireNonNull(cells, "cells");
        Objects.requireNonNull(locator, "locator");
        Objects.requireNonNull(work, "work");
        Objects.requireNonNull(retainers, "retainers");
        Objects.requireNonNull(reload, "reload");
        Objects.requireNonNull(dispatch, "dispatch");
        Objects.requireNonNull(prompts, "prompts");
    }

    /** Binds these services to a command source. */
    public CommandResponder responder(CommandSourceStack source) {
        // The responder carries both the command source and this whole bundle, so handlers pass it
        // around instead of the raw source.
        return CommandResponder.of(source, this);
    }
}
