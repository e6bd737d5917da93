/*
 * Assembles the plugin at enable time. start() first prepares the data folder and default config,
 * reads the settings and stops with a StartupException if they are invalid, loads the languages,
 * and opens and migrates the SQLite database. It then builds the platform adapters, the economy
 * gate, optional Discord mirroring, the data-access objects and the court services, each after the
 * collaborators it takes. Startup waits for escrow reconciliation and the courtroom load to
 * finish, while sentences, held game modes and worked blocks are restored in the background with
 * failures only logged. Listeners and commands go to the ServerHooks seam, periodic sweeps go to
 * its scheduler, and the API is published once the returned PluginContext exists.
 */
package com.zendalor.bootstrap;

import com.zendalor.api.ZendaLorApi;
import com.zendalor.audit.AuditLog;
import com.zendalor.audit.JsonlAuditLog;
import com.zendalor.command.CommandServices;
import com.zendalor.command.RetainerPort;
import com.zendalor.command.menu.PendingPrompts;
import com.zendalor.command.menu.PromptCompletion;
import com.zendalor.config.ConfigManager;
import com.zendalor.config.EconomySettings;
import com.zendalor.config.PluginSettings;
import com.zendalor.gui.GuiManager;
import com.zendalor.i18n.ClasspathBundleSource;
import com.zendalor.i18n.DirectoryBundleSource;
import com.zendalor.i18n.LocaleManager;
import com.zendalor.i18n.MessageService;
import com.zendalor.i18n.Messenger;
import com.zendalor.i18n.Recipient;
import com.zendalor.integration.discord.EmbedFactory;
import com.zendalor.integration.discord.HttpWebhookTransport;
import com.zendalor.integration.discord.WebhookDispatcher;
import com.zendalor.integration.discord.WebhookScheduler;
import com.zendalor.integration.economy.EconomyGate;
import com.zendalor.integration.economy.EconomyPort;
import com.zendalor.integration.placeholder.PlaceholderCache;
import com.zendalor.integration.placeholder.StatsPlaceholderSource;
import com.zendalor.listener.ChatFloorGuard;
import com.zendalor.listener.ContainmentPolicy;
import com.zendalor.listener.CourtroomChatListener;
import com.zendalor.listener.CourtroomContainmentListener;
import com.zendalor.listener.CourtroomContainmentPolicy;
import com.zendalor.listener.GameModeGuard;
import com.zendalor.listener.GameModeListener;
import com.zendalor.listener.GameModePolicy;
import com.zendalor.listener.GuiListener;
import com.zendalor.listener.JailContainmentListener;
import com.zendalor.listener.JailRestrictionListener;
import com.zendalor.listener.JailRestrictionPolicy;
import com.zendalor.listener.JailWorkListener;
import com.zendalor.listener.MapCellLocator;
import com.zendalor.listener.PlayerConnectionListener;
import com.zendalor.listener.PromptChatListener;
import com.zendalor.listener.PropertyDelivery;
import com.zendalor.notify.CourtNotices;
import com.zendalor.notify.CourtNotifier;
import com.zendalor.platform.AudienceResolver;
import com.zendalor.platform.BlockDataCodec;
import com.zendalor.platform.BlockKeyCodec;
import com.zendalor.platform.CommandDispatchPort;
import com.zendalor.platform.CompositeEventPublisher;
import com.zendalor.platform.EventPublisher;
import com.zendalor.platform.GameModeCodec;
import com.zendalor.platform.GameModePort;
import com.zendalor.platform.ItemCodec;
import com.zendalor.platform.LocationCodec;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PlayerLookup;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.ServerFlavour;
import com.zendalor.platform.TeleportPort;
import com.zendalor.platform.WorkToolInventory;
import com.zendalor.platform.WorkToolMarker;
import com.zendalor.platform.WorkToolResolver;
import com.zendalor.platform.WorkTools;
import com.zendalor.platform.WorldBlockRestorer;
import com.zendalor.platform.paper.BukkitCommandDispatch;
import com.zendalor.platform.paper.BukkitEventPublisher;
import com.zendalor.platform.paper.BukkitMessenger;
import com.zendalor.platform.paper.BukkitPlayerDirectory;
import com.zendalor.platform.paper.BukkitRecipient;
import com.zendalor.platform.paper.JulPluginLog;
import com.zendalor.platform.paper.PaperGameModeAdapter;
import com.zendalor.platform.paper.PaperTeleportAdapter;
import com.zendalor.platform.paper.PaperWorkToolDressing;
import com.zendalor.service.AppealService;
import com.zendalor.service.ZendaLorApiImpl;
import com.zendalor.service.BillingService;
import com.zendalor.service.CaseClosureService;
import com.zendalor.service.CaseService;
import com.zendalor.service.CourtSessionManager;
import com.zendalor.service.CourtroomService;
import com.zendalor.service.DisciplineService;
import com.zendalor.service.EscrowReconciler;
import com.zendalor.service.EscrowService;
import com.zendalor.service.EvidenceService;
import com.zendalor.service.FloorControlService;
import com.zendalor.service.GameModeService;
import com.zendalor.service.HearingTeleportService;
import com.zendalor.service.JailCellRegistry;
import com.zendalor.service.JailService;
import com.zendalor.service.JudgeRegistry;
import com.zendalor.service.JudicialFeeService;
import com.zendalor.service.LawyerRegistry;
import com.zendalor.service.LimitationService;
import com.zendalor.service.LocationBookmarkService;
import com.zendalor.service.PenaltyService;
import com.zendalor.service.ReputationService;
import com.zendalor.service.RetainerService;
import com.zendalor.service.SettlementService;
import com.zendalor.service.StatsService;
import com.zendalor.service.VerdictService;
import com.zendalor.service.WorkService;
import com.zendalor.storage.DataAccessException;
import com.zendalor.storage.Database;
import com.zendalor.storage.SqliteDatabase;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.storage.dao.CaseLawyerDao;
import com.zendalor.storage.dao.CourtroomDao;
import com.zendalor.storage.dao.EscrowDao;
import com.zendalor.storage.dao.EvidenceDao;
import com.zendalor.storage.dao.EvidenceItemDao;
import com.zendalor.storage.dao.GameModeHoldDao;
import com.zendalor.storage.dao.JailCellDao;
import com.zendalor.storage.dao.JailSentenceDao;
import com.zendalor.storage.dao.JailWorkBlockDao;
import com.zendalor.storage.dao.JailWorkDao;
import com.zendalor.storage.dao.JudgeDao;
import com.zendalor.storage.dao.JudgeFeeDao;
import com.zendalor.storage.dao.LawyerApplicationDao;
import com.zendalor.storage.dao.LawyerDao;
import com.zendalor.storage.dao.LawyerSuspensionDao;
import com.zendalor.storage.dao.LocationBookmarkDao;
import com.zendalor.storage.dao.ObjectionDao;
import com.zendalor.storage.dao.PenaltyDao;
import com.zendalor.storage.dao.SettlementDao;
import com.zendalor.storage.dao.SettlementItemDao;
import com.zendalor.storage.dao.StatsDao;
import com.zendalor.storage.dao.SuspensionAppealDao;
import com.zendalor.storage.dao.SuspensionVoteDao;
import com.zendalor.storage.migration.MigrationRegistry;
import com.zendalor.storage.migration.MigrationRunner;
import com.zendalor.util.Futures;
import com.zendalor.util.LogLevels;
import com.zendalor.util.MoneyFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/**
 * Wires the whole plugin together in one order.
 *
 * <p>It reaches the server through {@link Plugin} (for the data folder and the
 * logger) and {@link ServerHooks} (for listener registration, placeholder
 * registration, the command registry and the API publication).
 *
 * <p>{@link #start} builds the context and returns it; a failure inside throws a
 * {@link StartupException} rather than half-enabling the plugin. Nothing may reach
 * for a collaborator that does not exist yet, so the {@link PluginContext} is
 * assembled last.
 *
 * <p>Services that read configuration take {@code Supplier<PluginSettings>} from
 * the {@link ConfigManager}, so a reload changes behaviour without rebuilding
 * anything.
 */
public final class PluginBootstrap {

    /**
     * Name of the settings file: a path inside the data folder, and also the resource name looked
     * up in the plugin jar when no file exists yet. It also appears in startup error messages so
     * the operator knows which file to edit.
     */
    private static final String CONFIG_FILE = "config.yml";
    /**
     * Subfolder of the data folder read as the second language source, after the bundles shipped
     * on the classpath.
     */
    private static final String LANGUAGE_DIRECTORY = "lang";

    /** How often the cell locator and the work service are trimmed to the jailed roster. */
    private static final Duration CELL_RECONCILE_PERIOD = Duration.ofSeconds(30);
    /**
     * Period handed to CourtSessionManager.beginTicking by startSweeps, after every service and
     * listener exists.
     */
    private static final Duration HEARING_TICK_PERIOD = Duration.ofSeconds(1);
    /** How long a typed menu prompt waits before it is forgotten. */
    private static final Duration PROMPT_WINDOW = Duration.ofMinutes(2);
    /** How often lapsed typed-prompt entries are swept from memory. */
    private static final Duration PROMPT_SWEEP_PERIOD = Duration.ofSeconds(30);
    /**
     * NamespacedKey.fromString returns null for a malformed key, so the requireNonNull at the
     * marker's construction turns a bad value into a NullPointerException whose message is this
     * string.
     */
    private static final String WORK_TOOL_KEY = "zendalor:work_task";

    /**
     * Gives the logger for JulPluginLog and the packaged config.yml resource; nothing else is read
     * from it after construction.
     */
    private final Plugin plugin;
    /**
     * Root for everything the plugin writes: config.yml, the lang folder, the audit log and the
     * database file named in settings are all resolved against it.
     */
    private final Path dataFolder;
    /**
     * Seam to the server, used for the scheduler, the economy lookup, the plugin-enabled check,
     * listener, placeholder and command registration, and API publication; only the full
     * constructor lets a caller supply its own.
     */
    private final ServerHooks hooks;
    /**
     * Time source shared by prompts, services, escrow reconciliation, placeholders and the Discord
     * embed factory; both shorter constructors pass the UTC system clock.
     */
    private final Clock clock;

    /** Production construction: the real data folder, the real server and the wall clock. */
    public PluginBootstrap(final Plugin plugin) {
        // The null check runs before getDataFolder, so a null plugin fails with the message
        // "plugin" instead of a bare NullPointerException from the dereference.
        this(plugin, Objects.requireNonNull(plugin, "plugin").getDataFolder().toPath());
    }

    /** Construction with an explicit data folder. */
    public PluginBootstrap(final Plugin plugin, final Path dataFolder) {
        // Wraps the plugin in PaperServerHooks and uses Clock.systemUTC, so stored and compared
        // times do not depend on the host's time zone.
        this(plugin, dataFolder, new PaperServerHooks(Objects.requireNonNull(plugin, "plugin")), Clock.systemUTC());
    }

    /** Full construction: the server seam and the clock are injectable. */
    public PluginBootstrap(
            final Plugin plugin, final Path dataFolder, final ServerHooks hooks, final Clock clock) {
        // All four references are checked here, so a bad construction fails immediately rather
        // than partway through start.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
        this.hooks = Objects.requireNonNull(hooks, "hooks");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Package-private view of the seam this bootstrap registers through, for code in the same
     * package.
     */
    ServerHooks hooks() {
        return hooks;
    }

    /**
     * Builds and wires the context.
     *
     * @throws StartupException for the failures an operator can read and fix
     */
    public PluginContext start() {
        // Built before anything else so that config reading, database opening and every later step
        // can log through the same logger.
        final JulPluginLog log = new JulPluginLog(plugin.getLogger());

        // Must run before extractDefaultConfig and openDatabase, which both write files under this
        // folder.
        createDataFolder();
        // Copies the packaged config only when config.yml is absent, so an operator's edited file
        // is left as it is.
        extractDefaultConfig();

        final ConfigManager config = new ConfigManager(dataFolder.resolve(CONFIG_FILE), log);
        // reload() yields either loaded settings or a description of what was wrong; fold passes
        // the first through and turns the second into a StartupException naming the file, so
        // startup stops before the database or any service exists.
        final PluginSettings settings = config
                .reload()
                .fold(
                        loaded -> loaded,
                        invalid -> {
                            throw new StartupException(CONFIG_FILE + " could not be read: " + invalid);
                        });
        // Applies the configured debug level to the logger immediately after settings load, so the
        // rest of startup already logs at the chosen level.
        log.debugLevel(LogLevels.debugLevel(settings.general().debug()));

        // Languages must be loaded before MessageService wraps them; the default locale comes from
        // the startup settings.
        final LocaleManager locales = loadLanguages(log, settings);
        final MessageService messages = new MessageService(locales);
        // From here on the database is open; the catch blocks around the economy check and escrow
        // reconciliation close it before rethrowing, so those failures do not leave the file held
        // open.
        final Database database = openDatabase(settings, log);

        // Detected once; used only in the ready message and stored in the context.
        final ServerFlavour flavour = ServerFlavour.detect();
        // One PlayerLookup is shared by the Paper adapters, command dispatch, the GUI manager,
        // property delivery, the recipient mapper and the work tools, so all of them resolve
        // players through the same instance.
        final PlayerLookup lookup = new PlayerLookup();
        final LocationCodec codec = new LocationCodec();
        // Taken from the hooks, not built here. Services below take either the whole scheduler or
        // only its global executor, and the sweeps in startSweeps repeat on it.
        final PlatformScheduler scheduler = hooks.scheduler();
        final TeleportPort teleports = new PaperTeleportAdapter(lookup, codec);
        final GameModePort modeAdapter = new PaperGameModeAdapter(lookup, new GameModeCodec());
        final PlayerDirectory players = new BukkitPlayerDirectory(lookup, codec);
        final Messenger messenger = new BukkitMessenger(messages, new AudienceResolver(lookup));
        // Maps a player id to a chat recipient only while that player is online; an offline id
        // gives an empty Optional.
        final Function<UUID, Optional<Recipient>> recipients =
                id -> lookup.online(id).map(BukkitRecipient::of);
        // Reads ConfigManager's current settings on every call, unlike the settings snapshot
        // above. Startup-only decisions, such as require-economy, Discord and the default embed
        // locale, use the snapshot; everything handed this supplier sees reloads.
        final Supplier<PluginSettings> live = config::settings;

        final CommandDispatchPort dispatch = new BukkitCommandDispatch(lookup);
        // Each typed menu prompt lapses PROMPT_WINDOW after it starts, measured on the injected
        // clock; the sweep in startSweeps removes lapsed ones and tells the player.
        final PendingPrompts prompts = new PendingPrompts(clock, PROMPT_WINDOW);
        final AuditLog audit = new JsonlAuditLog(dataFolder, log);
        // The economy port is looked up even when an economy is not required; escrows, penalties,
        // billing and judicial fees get the raw port as well as, for some, the gate.
        final EconomyPort economyPort = hooks.economy(log);
        final EconomyGate economy;
        // Throws when settings require an economy that is not available. The database is already
        // open at this point, so it is closed before the exception leaves start.
        try {
            economy = requireEconomyIfAsked(settings, economyPort, log, () -> live.get().economy());
        } catch (final RuntimeException fault) {
            database.close();
            throw fault;
        }

        // Empty when no webhook is enabled. Embeds format amounts with the gate's format method,
        // the same formatter later given to the commands.
        final Optional<WebhookDispatcher> discord = buildDiscord(settings, messages, players, economy::format, log);

        // CourtNotices sends through the messenger, resolves online players with the recipient
        // mapper, and receives the global executor to run on.
        final CourtNotices notices =
                new CourtNotices(messenger, messages, recipients, players, scheduler.global(), log);
        // Every domain event goes to the server's event bus, to in-game notices through
        // CourtNotifier, and, when configured, to Discord; fanOut fixes that order.
        final EventPublisher events =
                fanOut(new BukkitEventPublisher(), discord, new CourtNotifier(notices, log));

        // The data-access objects take no constructor arguments; each service receives the
        // database handle separately, alongside the DAOs it reads and writes.
        final CaseDao caseRows = new CaseDao();
        final CaseLawyerDao caseLawyerRows = new CaseLawyerDao();
        final CourtroomDao courtroomRows = new CourtroomDao();
        final EscrowDao escrowRows = new EscrowDao();
        final EvidenceDao evidenceRows = new EvidenceDao();
        final EvidenceItemDao evidenceItemRows = new EvidenceItemDao();
        final JudgeFeeDao judgeFeeRows = new JudgeFeeDao();
        final GameModeHoldDao gameModeRows = new GameModeHoldDao();
        final JailCellDao cellRows = new JailCellDao();
        final JailSentenceDao sentenceRows = new JailSentenceDao();
        final JailWorkDao workRows = new JailWorkDao();
        final JailWorkBlockDao workBlockRows = new JailWorkBlockDao();
        final LawyerApplicationDao applicationRows = new LawyerApplicationDao();
        final JudgeDao judgeRows = new JudgeDao();
        final LawyerDao lawyerRows = new LawyerDao();
        final LocationBookmarkDao bookmarkRows = new LocationBookmarkDao();
        final ObjectionDao objectionRows = new ObjectionDao();
        final PenaltyDao penaltyRows = new PenaltyDao();
        final SettlementDao settlementRows = new SettlementDao();
        final SettlementItemDao settlementItemRows = new SettlementItemDao();
        final StatsDao statsRows = new StatsDao();
        final LawyerSuspensionDao suspensionRows = new LawyerSuspensionDao();
        final SuspensionAppealDao suspensionAppealRows = new SuspensionAppealDao();
        final SuspensionVoteDao suspensionVoteRows = new SuspensionVoteDao();

        // EscrowService is built first, but reconciliation below uses its own EscrowReconciler
        // over the same database and escrow rows and is joined, so stored escrow rows are
        // reconciled, and the counts logged, before any other service exists.
        final EscrowService escrows =
                new EscrowService(
                        database, escrowRows, economyPort, economy, audit, log, clock, scheduler.global(), notices);
        // A reconciliation failure closes the database before rethrowing, just as the economy
        // check does.
        try {
            reconcileEscrows(database, escrowRows, audit, log, clock);
        } catch (final RuntimeException fault) {
            database.close();
            throw fault;
        }
        // Uses the reputation service's own default TTL; a configuration reload calls forgetAll on
        // it through the reload hooks.
        final ReputationService reputations =
                new ReputationService(
                        database, statsRows, clock, live, ReputationService.DEFAULT_TTL);
        final CaseService cases =
                new CaseService(database, caseRows, events, log, clock, live, scheduler.global(), notices);
        // Needs both the case and escrow services, so it can only be built after them; limitation
        // and settlement services later depend on it.
        final CaseClosureService closures =
                new CaseClosureService(database, escrowRows, cases, escrows, log);
        final EvidenceService evidence =
                new EvidenceService(
                        database,
                        caseRows,
                        evidenceRows,
                        evidenceItemRows,
                        objectionRows,
                        caseLawyerRows,
                        log,
                        clock,
                        notices);
        final LawyerRegistry lawyers =
                new LawyerRegistry(
                        database,
                        lawyerRows,
                        applicationRows,
                        escrows,
                        events,
                        log,
                        clock,
                        live,
                        scheduler.global());
        final JudgeRegistry judges = new JudgeRegistry(database, judgeRows, log, clock);
        final RetainerService retainers =
                new RetainerService(database, caseRows, caseLawyerRows, lawyerRows, escrows, log, clock, live);
        final StatsService stats =
                new StatsService(
                        database,
                        caseRows,
                        penaltyRows,
                        sentenceRows,
                        lawyerRows,
                        suspensionRows,
                        reputations,
                        clock);
        final CourtroomService courtrooms = new CourtroomService(database, courtroomRows, log, clock);
        // Blocks on the first courtroom load. A failure is logged and startup continues with zero
        // courtrooms rather than aborting, so the plugin still enables without hearings.
        warmCourtrooms(courtrooms, log);
        final LocationBookmarkService bookmarks =
                new LocationBookmarkService(database, bookmarkRows, clock);
        // Moves hearing participants through the teleport adapter and records return points with
        // the bookmark service.
        final HearingTeleportService movement =
                new HearingTeleportService(teleports, bookmarks, players, log);
        final FloorControlService floor = new FloorControlService();
        // Combines cases, courtrooms, movement and floor control, so it is built only after all
        // four exist.
        final CourtSessionManager sessions =
                new CourtSessionManager(
                        cases, courtrooms, movement, floor, database, caseLawyerRows, notices, scheduler, live, clock, log);
        // Loads and stores jail cells; JailService takes it, together with the bookmark rows and
        // teleports, to place inmates.
        final JailCellRegistry cells = new JailCellRegistry(database, cellRows, log);
        final JailService jail =
                new JailService(
                        database,
                        sentenceRows,
                        cells,
                        bookmarkRows,
                        teleports,
                        players,
                        events,
                        scheduler,
                        log,
                        clock,
                        live,
                        notices);
        // One locator instance is attached to the jail as an occupancy observer, trimmed by the
        // reconcile sweep, consulted by the containment policy and handed to commands.
        final MapCellLocator locator = new MapCellLocator();
        // The locator is attached before loadSentences starts the asynchronous load; the work
        // service joins as an observer only after it has been built.
        jail.observeOccupancy(locator);
        // Runs in the background: startup does not wait for the custody roll, and a failure is
        // only logged.
        loadSentences(jail, log);

        final WorkToolMarker workToolMarker = new WorkToolMarker(
                Objects.requireNonNull(NamespacedKey.fromString(WORK_TOOL_KEY), WORK_TOOL_KEY));
        // Shares the marker so that the inventory and the work tools recognise tools under the
        // same key.
        final WorkToolInventory workToolInventory = new WorkToolInventory(workToolMarker);
        final BlockKeyCodec blockKeys = new BlockKeyCodec();
        final BlockDataCodec blockData = new BlockDataCodec();
        // The marker, inventory and block codecs built above are passed again to the restriction
        // and work listeners, so tools and worked blocks are encoded and recognised the same way
        // on both sides.
        final WorkService work = new WorkService(
                database,
                workRows,
                workBlockRows,
                sentenceRows,
                jail,
                locator,
                new WorkTools(
                        lookup,
                        new WorkToolResolver(blockKeys, log),
                        workToolMarker,
                        workToolInventory,
                        new PaperWorkToolDressing()),
                new WorldBlockRestorer(blockData, log),
                players,
                scheduler,
                log,
                clock,
                live,
                notices);
        // Attached after construction because WorkService takes the jail service itself; it
        // becomes the jail's second occupancy observer after the locator.
        jail.observeOccupancy(work);
        // Reads the current settings once; a later reload does not repeat this warning.
        warnIfWorkCannotRun(live, log);
        // Putting back blocks worked in an earlier run starts without waiting; a failure is logged
        // under this message and startup continues.
        Futures.fireAndForget(
                work.restorePending(), log, "worked blocks were not put back at startup");
        final GameModeService gameModes = new GameModeService(database, gameModeRows, modeAdapter, log, clock);
        // The policy decides from the jail, the courtrooms and live settings; the guard applies
        // its answer through the game-mode service and the player directory.
        final GameModeGuard modeGuard =
                new GameModeGuard(new GameModePolicy(jail, courtrooms, live), gameModes, players);
        // Held modes are read back asynchronously; the count and guard.reconcile() run on
        // scheduler.global() after loadHeld completes, rather than on the thread that finished the
        // load.
        loadHeldGameModes(gameModes, modeGuard, scheduler, log);
        // Built with the same economy port, gate, audit log and global executor as the escrow
        // service.
        final PenaltyService penalties =
                new PenaltyService(
                        database, penaltyRows, economyPort, economy, audit, log, clock, scheduler.global(), notices);
        final DisciplineService discipline =
                new DisciplineService(
                        database,
                        suspensionRows,
                        suspensionAppealRows,
                        suspensionVoteRows,
                        lawyerRows,
                        scheduler,
                        live,
                        log,
                        clock,
                        notices);
        // The verdict service reaches penalties, jail, discipline, escrows and reputations, so it
        // is built after all of them.
        final VerdictService verdicts =
                new VerdictService(
                        database,
                        evidenceRows,
                        caseLawyerRows,
                        escrowRows,
                        cases,
                        penalties,
                        jail,
                        discipline,
                        escrows,
                        reputations,
                        events,
                        scheduler,
                        live,
                        log,
                        notices);
        final AppealService appeals =
                new AppealService(
                        database, caseRows, penaltyRows, cases, escrows, players, live, log, clock, notices);
        // Closes cases through the closure service; its schedule is redone by a reload hook.
        final LimitationService limitation =
                new LimitationService(
                        database, caseRows, closures, scheduler, live, log, clock, notices);
        final SettlementService settlements =
                new SettlementService(
                        database,
                        settlementRows,
                        settlementItemRows,
                        caseRows,
                        caseLawyerRows,
                        escrows,
                        closures,
                        jail,
                        discipline,
                        log,
                        clock,
                        notices);
        // Takes the whole scheduler and its global executor separately; its schedule is also
        // redone on reload.
        final BillingService billing =
                new BillingService(
                        database,
                        caseLawyerRows,
                        caseRows,
                        economyPort,
                        audit,
                        scheduler,
                        scheduler.global(),
                        log,
                        clock,
                        live,
                        notices);
        final JudicialFeeService judicialFees =
                new JudicialFeeService(
                        database,
                        judgeFeeRows,
                        caseRows,
                        evidenceRows,
                        objectionRows,
                        economyPort,
                        audit,
                        scheduler.global(),
                        log,
                        clock,
                        live,
                        notices);
        // Bundles every service so that listeners, commands, sweeps and the context read them from
        // one place; the arguments must follow the CourtServices constructor's order.
        final CourtServices services = new CourtServices(
                escrows,
                reputations,
                cases,
                closures,
                evidence,
                lawyers,
                judges,
                retainers,
                stats,
                courtrooms,
                bookmarks,
                movement,
                floor,
                sessions,
                cells,
                jail,
                penalties,
                verdicts,
                appeals,
                settlements,
                limitation,
                discipline,
                locator,
                gameModes,
                work,
                billing,
                judicialFees);

        // Empty unless the placeholder plugin is enabled; startSweeps starts the cache only when
        // present.
        final Optional<PlaceholderCache> placeholders =
                buildPlaceholders(database, caseRows, sentenceRows, stats, players, scheduler, log);

        // On reload, four hooks reschedule periodic services and one makes the reputation service
        // forget what it holds, so new settings take effect without rebuilding; each hook ignores
        // its argument.
        final ReloadCoordinator reload = new ReloadCoordinator(
                config,
                locales,
                log,
                List.of(
                        (ReloadHook) ignored -> limitation.reschedule(),
                        (ReloadHook) ignored -> discipline.reschedule(),
                        (ReloadHook) ignored -> work.reschedule(),
                        (ReloadHook) ignored -> billing.reschedule(),
                        (ReloadHook) ignored -> reputations.forgetAll()));

        final GuiManager guis = new GuiManager(lookup);
        // Delivers property owed from settlements and evidence, decoding stored items with an
        // ItemCodec and telling players through the notices.
        final PropertyDelivery deliveries = new PropertyDelivery(
                List.of(services.settlements(), services.evidence()),
                lookup,
                new ItemCodec(),
                notices,
                log);
        // The evidence service both feeds PropertyDelivery and delivers through it, so the link
        // can only be made once both exist.
        services.evidence().deliverThrough(deliveries);
        // CaseService was built before the evidence, billing and judicial fee services, so they
        // are attached as closure observers here rather than passed to its constructor.
        services.cases().observeClosure(services.evidence());
        services.cases().observeClosure(services.billing());
        services.cases().observeClosure(services.judicialFees());
        // Listeners are registered only after every observer link above is in place, so the first
        // events they see reach fully wired services.
        registerListeners(
                prompts,
                scheduler,
                services,
                deliveries,
                modeGuard,
                guis,
                codec,
                messenger,
                live,
                notices,
                log,
                blockKeys,
                blockData,
                workToolMarker,
                workToolInventory);
        // The command layer gets the gate's formatter, the reload coordinator as a method
        // reference and the shared prompt store that the prompt chat listener also reads.
        hooks.registerCommands(commandServices(
                log,
                messenger,
                messages,
                guis,
                scheduler,
                players,
                teleports,
                codec,
                live,
                services,
                economy::format,
                notices,
                reload,
                dispatch,
                prompts));
        // Periodic work starts only once listeners, commands and every service are wired.
        startSweeps(services, placeholders, scheduler, prompts, notices);

        // The context is assembled last, as the class comment requires, and carries the Discord
        // dispatcher and placeholder cache as optional integrations.
        final PluginContext context = new PluginContext(
                log,
                dataFolder,
                flavour,
                config,
                locales,
                messages,
                messenger,
                database,
                scheduler,
                teleports,
                players,
                events,
                audit,
                economy,
                services,
                new Integrations(discord, placeholders));
        // Published only after the context exists, so other plugins cannot reach the API before
        // the services behind it are wired.
        registerApi(new ZendaLorApiImpl(
                cases, lawyers, reputations, jail, database, sentenceRows));

        // The charge and language counts come from the startup snapshot and the loaded locales.
        log.info("ZendaLor ready on " + flavour + ", running "
                + settings.charges().size() + " charge(s) and " + locales.available().size() + " language(s).");
        return context;
    }

    /**
     * Publishes the API for the server's other plugins through
     * {@link ServerHooks#publishApi}.
     */
    public void registerApi(final ZendaLorApi api) {
        // A null api fails here before anything reaches the hooks.
        Objects.requireNonNull(api, "api");
        hooks.publishApi(api);
    }

    private EconomyGate requireEconomyIfAsked(
            final PluginSettings settings,
            final EconomyPort economy,
            final JulPluginLog log,
            final Supplier<EconomySettings> currency) {
        // Reads the startup snapshot, so require-economy only matters at start; the gate itself
        // receives the supplier of live economy settings.
        if (settings.economy().requireEconomy() && !economy.isAvailable()) {
            throw new StartupException("this server has no economy and "
                    + "economy.require-economy is true in " + CONFIG_FILE
                    + ". Either install Vault together with an economy plugin such as EssentialsX,"
                    + " or set economy.require-economy to false to run the courtroom — hearings,"
                    + " evidence, verdicts and jail — with the money features switched off.");
        }
        // The gate is built whether or not the economy is available, so callers always have one to
        // consult.
        return new EconomyGate(economy, log, currency);
    }

    private Optional<WebhookDispatcher> buildDiscord(
            final PluginSettings settings,
            final MessageService messages,
            final PlayerDirectory players,
            final MoneyFormat money,
            final JulPluginLog log) {
        // With no webhook enabled, no factory, transport or thread is created; since this runs
        // only in start, a reload that enables a webhook has no effect until the next start.
        if (!settings.discord().anyEnabled()) {
            log.debug("no Discord webhook is configured; no HTTP client is built");
            return Optional.empty();
        }
        // Embeds render in the default locale from the startup settings, with times from the
        // shared clock and amounts from the given formatter.
        final EmbedFactory embeds = new EmbedFactory(
                messages,
                players,
                settings.general().defaultLocale(),
                clock,
                money);
        // Each dispatch job is started on its own new virtual thread, so webhook sends stay off
        // the thread that published the event.
        final WebhookDispatcher dispatcher = new WebhookDispatcher(
                settings.discord(),
                embeds,
                new HttpWebhookTransport(),
                WebhookScheduler.on(work -> Thread.ofVirtual().name("bcc-webhook").start(work)),
                log,
                clock);
        log.info("Mirroring court notices to Discord.");
        return Optional.of(dispatcher);
    }

    private static EventPublisher fanOut(
            final EventPublisher server,
            final Optional<WebhookDispatcher> discord,
            final EventPublisher chat) {
        // Order is the server event bus, then in-game notices, then Discord when present; the
        // composite receives the delegates in this list order.
        final List<EventPublisher> delegates = new ArrayList<>();
        delegates.add(server);
        delegates.add(chat);
        // The dispatcher is not an EventPublisher itself, so it is wrapped by observer before
        // joining the list.
        discord.ifPresent(dispatcher -> delegates.add(observer(dispatcher)));
        return new CompositeEventPublisher(delegates);
    }

    /**
     * Adapts the Discord pipeline to the {@link EventPublisher} the domain expects.
     *
     * <p>The event is reported as published ({@code true}) as soon as it has been
     * handed to the dispatcher.
     */
    static EventPublisher observer(final WebhookDispatcher dispatcher) {
        // A null dispatcher fails when the adapter is built, not on the first event.
        Objects.requireNonNull(dispatcher, "dispatcher");
        // The result of dispatch is not inspected; the returned value does not depend on it.
        return event -> {
            dispatcher.dispatch(event);
            return true;
        };
    }

    private Optional<PlaceholderCache> buildPlaceholders(
            final Database database,
            final CaseDao caseRows,
            final JailSentenceDao sentenceRows,
            final StatsService stats,
            final PlayerDirectory players,
            final PlatformScheduler scheduler,
            final JulPluginLog log) {
        // Checked by plugin name through the hooks; without it no source or cache is created and
        // nothing is registered.
        if (!hooks.isPluginEnabled("PlaceholderAPI")) {
            log.debug("PlaceholderAPI is not enabled; no placeholders are registered");
            return Optional.empty();
        }
        // The source reads statistics and the case and sentence rows directly from the database,
        // with the shared clock.
        final StatsPlaceholderSource source =
                new StatsPlaceholderSource(stats, database, caseRows, sentenceRows, clock);
        final PlaceholderCache cache = new PlaceholderCache(source, players, scheduler, log);
        // Registration goes through the hooks, so the placeholder plugin's API is only touched
        // when it is enabled.
        hooks.registerPlaceholders(cache, log);
        return Optional.of(cache);
    }

    private void registerListeners(
            final PendingPrompts prompts,
            final PlatformScheduler scheduler,
            final CourtServices services,
            final PropertyDelivery deliveries,
            final GameModeGuard modeGuard,
            final GuiManager guis,
            final LocationCodec codec,
            final Messenger messenger,
            final Supplier<PluginSettings> live,
            final CourtNotices notices,
            final JulPluginLog log,
            final BlockKeyCodec blockKeys,
            final BlockDataCodec blockData,
            final WorkToolMarker workToolMarker,
            final WorkToolInventory workToolInventory) {
        // Each listener wraps a policy object built from the services, plus the location codec and
        // messenger for replies.
        hooks.registerListener(new CourtroomChatListener(
                new ChatFloorGuard(services.floor()), codec, messenger));
        hooks.registerListener(new GameModeListener(modeGuard, codec));
        hooks.registerListener(new GuiListener(guis));
        // Containment consults the jail, the cell locator, live settings and whether a hearing has
        // summoned the player, the last passed as a method reference to the session manager.
        hooks.registerListener(new JailContainmentListener(
                new ContainmentPolicy(services.jail(), services.locator(), live,
                        services.sessions()::isSummoned), codec, messenger));
        hooks.registerListener(new CourtroomContainmentListener(
                new CourtroomContainmentPolicy(services.floor(), live), codec, messenger));
        // The restriction listener and the work listener share the block key codec, marker and
        // inventory with WorkService, so a work tool and a worked block are identified the same
        // way everywhere.
        hooks.registerListener(new JailRestrictionListener(
                new JailRestrictionPolicy(services.jail(), live, services.work()),
                messenger,
                blockKeys,
                workToolMarker));
        hooks.registerListener(new JailWorkListener(
                services.work(), blockKeys, blockData, workToolInventory, log));
        // Completes typed menu prompts from chat, using the same prompt store the expiry sweep
        // clears.
        hooks.registerListener(new PromptChatListener(
                prompts, new PromptCompletion(messenger), scheduler));
        // Hands joining and leaving players to the jail, hearings, GUIs, property delivery, work
        // and notices.
        hooks.registerListener(new PlayerConnectionListener(
                services.jail(), services.sessions(), guis, deliveries, services.work(), notices, log));
    }

    private static CommandServices commandServices(
            final JulPluginLog log,
            final Messenger messenger,
            final MessageService messages,
            final GuiManager guis,
            final PlatformScheduler scheduler,
            final PlayerDirectory players,
            final TeleportPort teleports,
            final LocationCodec codec,
            final Supplier<PluginSettings> live,
            final CourtServices services,
            final MoneyFormat money,
            final CourtNotices notices,
            final ReloadCoordinator reload,
            final CommandDispatchPort dispatch,
            final PendingPrompts prompts) {
        // Console senders have no locale of their own; this supplier reads the default locale from
        // the current settings on every call.
        final Supplier<Locale> consoleLocale =
                () -> live.get().general().defaultLocale();
        // RetainerAdapter combines the case, lawyer and retainer services behind the single
        // RetainerPort the commands use.
        final RetainerPort retainers =
                new RetainerAdapter(services.cases(), services.lawyers(), services.retainers());
        // The arguments must follow the CommandServices constructor's order; reload is passed as a
        // method reference, so the command layer cannot reach the coordinator's other members.
        return new CommandServices(
                log,
                messenger,
                messages,
                guis,
                scheduler,
                players,
                teleports,
                codec,
                live,
                consoleLocale,
                services.cases(),
                services.closures(),
                services.evidence(),
                services.lawyers(),
                services.discipline(),
                services.judges(),
                services.reputations(),
                services.stats(),
                services.escrows(),
                services.courtrooms(),
                services.sessions(),
                services.floor(),
                services.verdicts(),
                services.appeals(),
                services.settlements(),
                services.jail(),
                services.cells(),
                services.locator(),
                services.work(),
                retainers,
                money,
                notices,
                reload::reload,
                dispatch,
                prompts);
    }

    private static void startSweeps(
            final CourtServices services,
            final Optional<PlaceholderCache> placeholders,
            final PlatformScheduler scheduler,
            final PendingPrompts prompts,
            final CourtNotices notices) {
        // The hearing sessions tick every second once all periodic work begins.
        services.sessions().beginTicking(HEARING_TICK_PERIOD);
        services.jail().start();
        services.limitation().start();
        services.discipline().start();
        services.work().start();
        services.billing().start();
        // The placeholder cache starts only when the placeholder plugin was found.
        placeholders.ifPresent(PlaceholderCache::start);

        final MapCellLocator locator = services.locator();
        final JailService jail = services.jail();
        final WorkService work = services.work();
        // Every 30 seconds, after an initial 30-second delay, both the locator and the work
        // service are trimmed to the jailed roster; jailedSnapshot() is read once for each of
        // them.
        scheduler.repeatGlobal(
                () -> {
                    locator.retainOnly(jail.jailedSnapshot());
                    work.retainOnly(jail.jailedSnapshot());
                },
                CELL_RECONCILE_PERIOD,
                CELL_RECONCILE_PERIOD);

        // Lapsed prompts are swept on the same 30-second delay and period as the cell
        // reconciliation.
        scheduler.repeatGlobal(
                () -> {
                    // sweep() returns the entries removed this pass; each player is told once,
                    // through the notices, that the prompt expired.
                    for (final PendingPrompts.Lapsed lapsed : prompts.sweep()) {
                        notices.tell(lapsed.player(), "menu.prompt.expired");
                    }
                },
                PROMPT_SWEEP_PERIOD,
                PROMPT_SWEEP_PERIOD);
    }

    /**
     * Warns at startup when prison work is enabled but adventure mode, which it
     * needs, is switched off.
     */
    private static void warnIfWorkCannotRun(
            final Supplier<PluginSettings> live, final PluginLog log) {
        // Read once here; this warning is not repeated after a reload.
        final PluginSettings current = live.get();
        if (current.work().enabled() && !current.jail().adventureMode()) {
            log.warn("jail.work.enabled is on but jail.adventure-mode is off. "
                    + "Prison work needs adventure mode: without it the work tool grants"
                    + " nothing and block-build refuses every swing, so no inmate will be"
                    + " able to work off any part of a sentence.");
        }
    }

    private static void reconcileEscrows(
            final Database database,
            final EscrowDao escrowRows,
            final AuditLog audit,
            final JulPluginLog log,
            final Clock clock) {
        // Built and used only for this one startup pass.
        final EscrowReconciler reconciler =
                new EscrowReconciler(database, escrowRows, audit, log, clock);
        // join blocks startup until reconciliation finishes; a failed future surfaces as a
        // CompletionException, which the catch in start handles by closing the database and
        // rethrowing.
        final EscrowReconciler.Summary summary = reconciler.reconcile().join();
        log.info("Escrow reconciliation: "
                + summary.abandonedReservations() + " abandoned reservation(s), "
                + summary.interruptedPayouts() + " interrupted payout(s), "
                + summary.liveReservations() + " still in flight, "
                + summary.awaitingReview() + " awaiting review.");
    }

    private static void warmCourtrooms(final CourtroomService courtrooms, final JulPluginLog log) {
        // refresh() is joined, then fold turns either outcome into a count: the loaded number on
        // success, zero after logging the failure.
        courtrooms
                .refresh()
                .join()
                .fold(
                        loaded -> {
                            log.info("Loaded " + loaded + " courtroom(s).");
                            return loaded;
                        },
                        failure -> {
                            log.warn("The courtrooms could not be loaded: " + failure
                                    + "; hearings will refuse until this is fixed");
                            return 0;
                        });
    }

    private static void loadHeldGameModes(
            final GameModeService gameModes,
            final GameModeGuard guard,
            final PlatformScheduler scheduler,
            final JulPluginLog log) {
        // Failures from loading or from the callback are only logged under this message; startup
        // does not wait for either.
        Futures.fireAndForget(
                gameModes
                        .loadHeld()
                        .thenAcceptAsync(
                                held ->
                                        log.info(held + " held game mode(s) read back, "
                                                + guard.reconcile() + " reconsidered."),
                                scheduler.global()),
                log,
                "the game modes ZendaLor was holding could not be read back");
    }

    private static void loadSentences(final JailService jail, final JulPluginLog log) {
        // The inmate count is logged once the active sentences are loaded; a failure is logged and
        // startup does not wait.
        Futures.fireAndForget(
                jail.loadActive().thenAccept(count -> log.info(count + " inmate(s) still serving.")),
                log,
                "the custody roll could not be rebuilt");
    }

    private void createDataFolder() {
        try {
            // createDirectories also succeeds when the folder already exists, so repeated starts
            // do not fail here.
            Files.createDirectories(dataFolder);
        } catch (final IOException fault) {
            throw new StartupException("could not create the data folder " + dataFolder, fault);
        }
    }

    private void extractDefaultConfig() {
        final Path target = dataFolder.resolve(CONFIG_FILE);
        // An existing file, valid or not, is left alone; its validity is checked later by
        // ConfigManager.reload.
        if (Files.exists(target)) {
            return;
        }
        // getResource returns null when the jar has no such entry, which is reported as a
        // packaging problem instead of a generic failure.
        final InputStream packaged = plugin.getResource(CONFIG_FILE);
        if (packaged == null) {
            throw new StartupException(CONFIG_FILE + " is missing from the plugin jar");
        }
        // try-with-resources closes the jar stream on every path. Files.copy without a replace
        // option throws if the target appears in between, and that too becomes a StartupException.
        try (InputStream source = packaged) {
            Files.copy(source, target);
        } catch (final IOException fault) {
            throw new StartupException("could not write " + target, fault);
        }
    }

    /**
     * Shipped bundles come first and the lang folder second, in this list order.
     */
    private LocaleManager loadLanguages(final JulPluginLog log, final PluginSettings settings) {
        final LocaleManager locales =
                new LocaleManager(
                        log,
                        List.of(
                                ClasspathBundleSource.shipped(getClass().getClassLoader()),
                                new DirectoryBundleSource(dataFolder.resolve(LANGUAGE_DIRECTORY))));
        // Loads the bundles once with the startup default locale; later reloads go through the
        // reload coordinator, which holds the same manager.
        locales.reload(settings.general().defaultLocale());
        return locales;
    }

    private Database openDatabase(final PluginSettings settings, final JulPluginLog log) {
        // Path.resolve returns the configured path itself when it is absolute, so an absolute
        // databaseFile places the database outside the data folder.
        final Path file = dataFolder.resolve(settings.general().databaseFile());
        final Database database;
        try {
            // Opening failures are reported as a StartupException naming the file; no migration is
            // attempted.
            database = SqliteDatabase.open(file, log);
        } catch (final DataAccessException fault) {
            throw new StartupException("the database at " + file + " could not be opened", fault);
        }

        // The registry supplies the migrations and the runner applies them.
        final MigrationRunner runner = new MigrationRunner(new MigrationRegistry(), log);
        try {
            // The migration runs through the database's query method and join waits for it; the
            // result is the schema version reached. Failures arrive wrapped in
            // CompletionException.
            final Integer version = database.query(runner::migrate).join();
            log.info("Database schema at version " + version + '.');
            return database;
        } catch (final CompletionException | DataAccessException fault) {
            database.close();
            throw new StartupException("the database at " + file + " could not be migrated", fault);
        }
    }
}
