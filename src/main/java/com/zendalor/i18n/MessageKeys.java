/*
 * Defines the program's message keys as public string constants and offers them all as one
 * read-only set. The set is built once, while the class is initialized. collect scans the fields
 * declared in this class by reflection, keeps the public ones typed exactly String, and reads each
 * static value. It wraps the result in an unmodifiable set, which all returns on every call. Every
 * key is a compile-time constant, so its value is already in place when the ALL initializer runs,
 * even though the constants are declared below it. No state is shared beyond that set, and callers
 * need no setup, because the JVM initializes the class on first use.
 */
package com.zendalor.i18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The complete catalogue of BCC message keys.
 *
 * <p>One constant per message. {@link #all()} collects every constant by reflection.
 */
public final class MessageKeys {

    /**
     * The private constructor blocks instances, so every member is reached statically. collect
     * relies on that when it reads fields with a null receiver.
     */
    private MessageKeys() {}

    /** Every public {@code String} constant of this class. */
    public static Set<String> all() {
        // Returns the same unmodifiable set on every call, built once during class initialization.
        // Calling add or remove on it throws UnsupportedOperationException. Its size counts
        // distinct key values, not constants. Two constants sharing one string would yield one
        // entry.
        return ALL;
    }

    /**
     * This initializer runs during class initialization, textually before the constants below. It
     * still sees their values because each constant is a static final String set from a literal.
     * Such fields are constant variables, and the JVM assigns them before any other static
     * initializer runs. If a key were instead built from a method call, for example "command." +
     * suffix(), that field would still be null here. ALL would then hold null in place of that
     * key, since LinkedHashSet accepts null.
     */
    private static final Set<String> ALL = collect();

    /**
     * Walks this class's own fields once and gathers the value of each public String field. Only
     * the ALL initializer calls it, so the scan cost is paid once per class load.
     */
    private static Set<String> collect() {
        // LinkedHashSet keeps the order in which fields are visited and drops repeated values.
        // getDeclaredFields does not promise source order, so the order of all() should not be
        // relied on to match the declarations.
        Set<String> keys = new LinkedHashSet<>();
        // getDeclaredFields returns every field declared here, private ones included, and no
        // inherited ones. ALL itself appears in this array and must be filtered out.
        for (Field field : MessageKeys.class.getDeclaredFields()) {
            // Both tests are needed to skip ALL, which is private and typed Set. The type check is
            // exact, so a public field declared as CharSequence or Object would be ignored even if
            // it held a key. Any public String field also reaches the get(null) below, so every
            // such field must stay static. An instance field would make that call throw
            // NullPointerException.
            if (Modifier.isPublic(field.getModifiers()) && field.getType() == String.class) {
                try {
                    // With a null receiver, get reads the static value. The cast cannot fail,
                    // because the line above already required the declared type to be String.
                    keys.add((String) field.get(null));
                } catch (IllegalAccessException e) {
                    // The field is public and declared in this very class, so reflection can read
                    // it. The checked exception still has to be handled. Because this runs inside
                    // a static initializer, the wrapped IllegalStateException surfaces as
                    // ExceptionInInitializerError on first use of the class. Later uses then get
                    // NoClassDefFoundError.
                    throw new IllegalStateException("cannot read " + field.getName(), e);
                }
            }
        }
        // The wrapper is read-only, and the local set it wraps never escapes this method. After
        // class initialization, nothing can change the contents of ALL.
        return Collections.unmodifiableSet(keys);
    }

    // ───────────────────────── commands & errors ─────────────────────────

    public static final String COMMAND_HELP_HEADER = "command.help.header";
    /**
     * Each value is the constant name in lower case with segments joined by dots. For example,
     * COMMAND_HELP_ENTRY gives command.help.entry. These are compile-time constants, so the
     * compiler copies each value into the classes that use it. Changing a value here only takes
     * effect in those classes once they are recompiled as well.
     */
    public static final String COMMAND_HELP_ENTRY = "command.help.entry";
    public static final String COMMAND_HELP_FOOTER = "command.help.footer";

    /**
     * This key has two segments, while its neighbours have three, so the segment count follows no
     * fixed depth. Look a key up by its string value rather than deriving it from the constant
     * name.
     */
    public static final String COMMAND_USAGE = "command.usage";

    /**
     * One key per help topic, all under command.help. Adding a topic needs only a new public
     * String constant here for all() to include it. Nothing else in this class has to change.
     */
    public static final String COMMAND_HELP_MENU = "command.help.menu";
    public static final String COMMAND_HELP_LAWYER = "command.help.lawyer";
    public static final String COMMAND_HELP_CHARGE = "command.help.charge";
    public static final String COMMAND_HELP_SUE = "command.help.sue";
    public static final String COMMAND_HELP_RETAIN = "command.help.retain";
    public static final String COMMAND_HELP_CASE = "command.help.case";
    public static final String COMMAND_HELP_APPEAL = "command.help.appeal";
    public static final String COMMAND_HELP_EVIDENCE = "command.help.evidence";
    public static final String COMMAND_HELP_DEAL = "command.help.deal";
    public static final String COMMAND_HELP_COURT = "command.help.court";
    public static final String COMMAND_HELP_HEARING = "command.help.hearing";
    public static final String COMMAND_HELP_FLOOR = "command.help.floor";
    public static final String COMMAND_HELP_VERDICT = "command.help.verdict";
    public static final String COMMAND_HELP_JUDGE = "command.help.judge";
    public static final String COMMAND_HELP_JAIL = "command.help.jail";
    public static final String COMMAND_HELP_STATS = "command.help.stats";
    public static final String COMMAND_HELP_ADMIN = "command.help.admin";
    public static final String COMMAND_HELP_RELOAD = "command.help.reload";

    /**
     * Three keys share the command.reload prefix and differ only in their last segment, which is
     * what sets them apart in all().
     */
    public static final String COMMAND_RELOAD_SUCCESS = "command.reload.success";
    public static final String COMMAND_RELOAD_FAILED = "command.reload.failed";
    public static final String COMMAND_RELOAD_WARNINGS = "command.reload.warnings";

    /**
     * Error values use one dot after the error prefix, then hyphens for the remaining words.
     * ERROR_TELEPORT_FAILED maps to error.teleport-failed, not error.teleport.failed. New error
     * keys should follow the same shape to sit beside these.
     */
    public static final String ERROR_INTERNAL = "error.internal";
    public static final String ERROR_DATABASE = "error.database";
    public static final String ERROR_VETOED = "error.vetoed";
    public static final String ERROR_TELEPORT_FAILED = "error.teleport-failed";
    public static final String ERROR_NO_PERMISSION = "error.no-permission";
    public static final String ERROR_PLAYER_ONLY = "error.player-only";
    public static final String ERROR_PLAYER_NOT_FOUND = "error.player-not-found";
    public static final String ERROR_PLAYER_OFFLINE = "error.player-offline";
    public static final String ERROR_SELF_TARGET = "error.self-target";
    public static final String ERROR_INVALID_NUMBER = "error.invalid-number";
    public static final String ERROR_INVALID_DURATION = "error.invalid-duration";
    public static final String ERROR_INVALID_CASE_ID = "error.invalid-case-id";
    public static final String ERROR_UNKNOWN_SUBCOMMAND = "error.unknown-subcommand";
    public static final String ERROR_GUI_VALUE_UNUSABLE = "error.gui-value-unusable";
    public static final String ERROR_UNKNOWN_ROLE = "error.unknown-role";
    public static final String ERROR_WORLD_NOT_LOADED = "error.world-not-loaded";

    /**
     * The keys from here to ERROR_UNKNOWN_SPECIALIZATION are flat under error, like the block
     * above. The blank line only groups them in source and has no effect on the values or on
     * all().
     */
    public static final String ERROR_CASE_NOT_FOUND = "error.case-not-found";
    public static final String ERROR_CASE_CLOSED = "error.case-closed";
    public static final String ERROR_CASE_ARCHIVED = "error.case-archived";
    public static final String ERROR_NOT_A_PARTY = "error.not-a-party";
    public static final String ERROR_NOT_THE_JUDGE = "error.not-the-judge";
    public static final String ERROR_NOT_THE_OPENER = "error.not-the-opener";
    public static final String ERROR_WITHDRAWAL_TOO_LATE = "error.withdrawal-too-late";
    public static final String ERROR_UNKNOWN_CASE_STATE = "error.unknown-case-state";
    public static final String ERROR_JUDGE_ALREADY_ASSIGNED = "error.judge-already-assigned";
    public static final String ERROR_NO_JUDGE_ASSIGNED = "error.no-judge-assigned";
    public static final String ERROR_JUDGE_IS_PARTY = "error.judge-is-party";
    public static final String ERROR_CASE_TIME_BARRED = "error.case-time-barred";
    public static final String ERROR_CASE_WRONG_STATE = "error.case-wrong-state";
    /**
     * Words that read as numbers or states stay spelled out as hyphenated words, for example
     * error.claim-not-positive. No key value contains digits or spaces.
     */
    public static final String ERROR_CLAIM_NOT_POSITIVE = "error.claim-not-positive";
    public static final String ERROR_REASON_TOO_LONG = "error.reason-too-long";
    public static final String ERROR_BLANK_NAME = "error.blank-name";
    public static final String ERROR_BLANK_REASON = "error.blank-reason";
    public static final String ERROR_BLANK_DESCRIPTION = "error.blank-description";
    public static final String ERROR_UNKNOWN_CHARGE = "error.unknown-charge";
    public static final String ERROR_CHARGE_NOT_PERMITTED = "error.charge-not-permitted";
    public static final String ERROR_UNKNOWN_SPECIALIZATION = "error.unknown-specialization";

    /**
     * These three error keys group by name only. Their values are still flat error.* strings with
     * no middle segment.
     */
    public static final String ERROR_ECONOMY_UNAVAILABLE = "error.economy-unavailable";
    public static final String ERROR_INSUFFICIENT_FUNDS = "error.insufficient-funds";
    public static final String ERROR_PAYMENT_FAILED = "error.payment-failed";

    /**
     * Each _OTHER constant has a distinct value ending in -other. error.not-licensed and
     * error.not-licensed-other therefore count as two entries in all().
     */
    public static final String ERROR_NOT_LICENSED = "error.not-licensed";
    public static final String ERROR_ALREADY_LICENSED = "error.already-licensed";
    public static final String ERROR_APPLICATION_PENDING = "error.application-pending";
    public static final String ERROR_NOT_LICENSED_OTHER = "error.not-licensed-other";
    public static final String ERROR_ALREADY_LICENSED_OTHER = "error.already-licensed-other";
    public static final String ERROR_APPLICATION_PENDING_OTHER = "error.application-pending-other";
    public static final String ERROR_NO_APPLICATION_PENDING = "error.no-application-pending";

    /**
     * This key stands alone between the licence and bench groups. Its value follows the usual
     * error.word-word form.
     */
    public static final String ERROR_LAWYER_NOT_ACTIVE = "error.lawyer-not-active";

    /**
     * Base and -other keys come in pairs here, four pairs in all, so this block adds eight
     * distinct values to all().
     */
    public static final String ERROR_NOT_ON_BENCH = "error.not-on-bench";
    public static final String ERROR_NOT_ON_BENCH_OTHER = "error.not-on-bench-other";
    public static final String ERROR_ALREADY_ON_BENCH = "error.already-on-bench";
    public static final String ERROR_ALREADY_ON_BENCH_OTHER = "error.already-on-bench-other";
    public static final String ERROR_BENCH_APPLICATION_PENDING = "error.bench-application-pending";
    public static final String ERROR_BENCH_APPLICATION_PENDING_OTHER = "error.bench-application-pending-other";
    public static final String ERROR_REMOVED_FROM_BENCH = "error.removed-from-bench";
    public static final String ERROR_REMOVED_FROM_BENCH_OTHER = "error.removed-from-bench-other";

    /**
     * A single key on its own line. Like every error key, it lives directly under error.
     */
    public static final String ERROR_JUDGE_NOT_ENROLLED = "error.judge-not-enrolled";

    /**
     * This group keeps the flat error form even for long names. ERROR_COUNSEL_ALREADY_RETAINED
     * becomes error.counsel-already-retained.
     */
    public static final String ERROR_CASE_HAS_A_JUDGE = "error.case-has-a-judge";
    public static final String ERROR_NO_OPEN_CASE = "error.no-open-case";
    public static final String ERROR_RETAINER_TOO_LATE = "error.retainer-too-late";
    public static final String ERROR_CANNOT_REPRESENT_SELF = "error.cannot-represent-self";
    public static final String ERROR_COUNSEL_INSTRUCTED = "error.counsel-instructed";
    public static final String ERROR_COUNSEL_ALREADY_RETAINED = "error.counsel-already-retained";
    public static final String ERROR_SIDE_FULL = "error.side-full";
    public static final String ERROR_FEE_NEGATIVE = "error.fee-negative";

    /**
     * Evidence and objection errors share the error prefix and are told apart only by the
     * hyphenated words after it.
     */
    public static final String ERROR_EVIDENCE_NOT_FOUND = "error.evidence-not-found";
    public static final String ERROR_EVIDENCE_ALREADY_RULED = "error.evidence-already-ruled";
    public static final String ERROR_EVIDENCE_FILING_CLOSED = "error.evidence-filing-closed";
    public static final String ERROR_EVIDENCE_LIMIT_REACHED = "error.evidence-limit-reached";
    public static final String ERROR_OBJECTION_NOT_FOUND = "error.objection-not-found";
    public static final String ERROR_OBJECTION_ALREADY_RESOLVED = "error.objection-already-resolved";
    public static final String ERROR_OBJECTION_OWN_SIDE = "error.objection-own-side";

    /**
     * Floor, chat, courtroom and hearing errors sit together here. Each value is unique, so all of
     * them reach all() unmerged.
     */
    public static final String ERROR_NO_FLOOR = "error.no-floor";
    public static final String ERROR_FLOOR_ALREADY_HELD = "error.floor-already-held";
    public static final String ERROR_CHAT_SILENCED = "error.chat-silenced";
    public static final String ERROR_NO_COURTROOM = "error.no-courtroom";
    public static final String ERROR_NO_FREE_COURTROOM = "error.no-free-courtroom";
    public static final String ERROR_COURTROOM_IN_USE = "error.courtroom-in-use";
    public static final String ERROR_COURTROOM_NOT_FOUND = "error.courtroom-not-found";
    public static final String ERROR_COURTROOM_BUSY = "error.courtroom-busy";
    public static final String ERROR_COURTROOM_INCOMPLETE = "error.courtroom-incomplete";
    public static final String ERROR_COURTROOM_EXISTS = "error.courtroom-exists";
    public static final String ERROR_HEARING_NOT_IN_SESSION = "error.hearing-not-in-session";
    public static final String ERROR_HEARING_ALREADY_IN_SESSION = "error.hearing-already-in-session";
    public static final String ERROR_NOT_ATTENDING = "error.not-attending";

    /**
     * These values keep each word of the constant name, hyphen-joined after error. For example,
     * ERROR_APPEAL_WINDOW_EXPIRED gives error.appeal-window-expired.
     */
    public static final String ERROR_VERDICT_ALREADY_DELIVERED = "error.verdict-already-delivered";
    public static final String ERROR_VERDICT_NOT_AWAITING = "error.verdict-not-awaiting";
    public static final String ERROR_PENALTY_OUT_OF_BOUNDS = "error.penalty-out-of-bounds";
    public static final String ERROR_PENALTY_ON_ACQUITTAL = "error.penalty-on-acquittal";
    public static final String ERROR_ALREADY_APPEALED = "error.already-appealed";
    public static final String ERROR_APPEAL_WINDOW_EXPIRED = "error.appeal-window-expired";
    public static final String ERROR_APPEAL_NOT_DEFENDANT = "error.appeal-not-defendant";
    public static final String ERROR_APPEAL_ONLY_GUILTY = "error.appeal-only-guilty";
    public static final String ERROR_NO_ALTERNATIVE_JUDGE = "error.no-alternative-judge";

    /**
     * Eight keys, each with its own value under error. Their order here is their source order;
     * all() may visit them in another.
     */
    public static final String ERROR_NOT_SUSPENDED = "error.not-suspended";
    public static final String ERROR_SUSPENSION_ALREADY_APPEALED = "error.suspension-already-appealed";
    public static final String ERROR_NO_ELECTORATE = "error.no-electorate";
    public static final String ERROR_NO_SUSPENSION_APPEAL = "error.no-suspension-appeal";
    public static final String ERROR_SUSPENSION_APPEAL_CLOSED = "error.suspension-appeal-closed";
    public static final String ERROR_NOT_ENTITLED_TO_VOTE = "error.not-entitled-to-vote";
    public static final String ERROR_CANNOT_VOTE_FOR_SELF = "error.cannot-vote-for-self";
    public static final String ERROR_ALREADY_VOTED = "error.already-voted";

    /**
     * Six cell and jail errors, each a flat error.* value.
     */
    public static final String ERROR_NO_FREE_CELL = "error.no-free-cell";
    public static final String ERROR_CELL_NOT_FOUND = "error.cell-not-found";
    public static final String ERROR_CELL_EXISTS = "error.cell-exists";
    public static final String ERROR_CELL_OCCUPIED = "error.cell-occupied";
    public static final String ERROR_NOT_JAILED = "error.not-jailed";
    public static final String ERROR_ALREADY_JAILED = "error.already-jailed";

    /**
     * Three escrow errors. Their values do not clash with the escrow.* keys further down, because
     * these all begin with error.
     */
    public static final String ERROR_ESCROW_NOT_FOUND = "error.escrow-not-found";
    public static final String ERROR_ESCROW_ALREADY_SETTLED = "error.escrow-already-settled";
    public static final String ERROR_ESCROW_ORPHANED = "error.escrow-orphaned";

    /**
     * Eleven deal errors. The last one spells its final word as partys, with no apostrophe, so
     * every error value stays within lowercase letters, hyphens and the single dot.
     */
    public static final String ERROR_DEAL_NOT_FOUND = "error.deal-not-found";
    public static final String ERROR_DEAL_ALREADY_LIVE = "error.deal-already-live";
    public static final String ERROR_DEAL_NOT_YOURS = "error.deal-not-yours";
    public static final String ERROR_DEAL_NOT_THE_OTHER_PARTY = "error.deal-not-the-other-party";
    public static final String ERROR_DEAL_TOO_LATE = "error.deal-too-late";
    public static final String ERROR_DEAL_WRONG_STATE = "error.deal-wrong-state";
    public static final String ERROR_DEAL_NO_JUDGE = "error.deal-no-judge";
    public static final String ERROR_DEAL_EMPTY = "error.deal-empty";
    public static final String ERROR_DEAL_TERM_SET = "error.deal-term-set";
    public static final String ERROR_DEAL_ITEMS_SHORT = "error.deal-items-short";
    public static final String ERROR_DEAL_PROPERTY_IS_THE_PARTYS = "error.deal-property-is-the-partys";

    // ───────────────────────── case lifecycle ─────────────────────────

    public static final String CASE_OPENED_PENAL = "case.opened.penal";
    /**
     * These keys go three levels deep under case.opened. CASE_JUDGE_ASSIGNED below is only two
     * levels deep, at case.judge-assigned. The depth of a key follows its value, not the number of
     * underscores in its name.
     */
    public static final String CASE_OPENED_CIVIL = "case.opened.civil";
    public static final String CASE_OPENED_DEFENDANT_NOTICE = "case.opened.defendant-notice";
    public static final String CASE_OPENED_BROADCAST = "case.opened.broadcast";
    /**
     * Here the underscore between JUDGE and ASSIGNED becomes a hyphen rather than a dot. This is
     * an example of why the constant name cannot be turned mechanically into its value.
     */
    public static final String CASE_JUDGE_ASSIGNED = "case.judge-assigned";
    public static final String CASE_JUDGE_ASSIGNED_NOTICE = "case.judge-assigned-notice";
    public static final String CASE_SCHEDULED = "case.scheduled";
    public static final String CASE_WITHDRAWN = "case.withdrawn";
    public static final String CASE_DISMISSED = "case.dismissed";
    public static final String CASE_TIME_BARRED_NOTICE = "case.time-barred-notice";

    /**
     * Fifteen case.view keys. In each one, the segment after view matches the rest of the constant
     * name in lower case.
     */
    public static final String CASE_VIEW_HEADER = "case.view.header";
    public static final String CASE_VIEW_TYPE = "case.view.type";
    public static final String CASE_VIEW_STATE = "case.view.state";
    public static final String CASE_VIEW_PLAINTIFF = "case.view.plaintiff";
    public static final String CASE_VIEW_DEFENDANT = "case.view.defendant";
    public static final String CASE_VIEW_CHARGE = "case.view.charge";
    public static final String CASE_VIEW_CLAIM = "case.view.claim";
    public static final String CASE_VIEW_REASON = "case.view.reason";
    public static final String CASE_VIEW_JUDGE = "case.view.judge";
    public static final String CASE_VIEW_COUNSEL = "case.view.counsel";
    /**
     * CASE_VIEW_NONE and CASE_VIEW_IN_PERSON are separate keys with distinct values, so both
     * appear in all().
     */
    public static final String CASE_VIEW_NONE = "case.view.none";
    public static final String CASE_VIEW_IN_PERSON = "case.view.in-person";
    public static final String CASE_VIEW_OPENED_AT = "case.view.opened-at";
    public static final String CASE_VIEW_VERDICT = "case.view.verdict";
    public static final String CASE_VIEW_FOOTER = "case.view.footer";

    /**
     * The header, entry, empty and footer suffixes recur for several lists below: case.list,
     * lawyer.list, judge.roll, evidence.list and court.list. Each list gets its own four values.
     */
    public static final String CASE_LIST_HEADER = "case.list.header";
    public static final String CASE_LIST_ENTRY = "case.list.entry";
    public static final String CASE_LIST_EMPTY = "case.list.empty";
    public static final String CASE_LIST_FOOTER = "case.list.footer";

    // ───────────────────────── lawyers ─────────────────────────

    public static final String LAWYER_APPLICATION_SUBMITTED = "lawyer.application.submitted";
    /**
     * The application keys sit one level deeper, under lawyer.application, while LAWYER_APPROVED
     * and the keys after it sit directly under lawyer.
     */
    public static final String LAWYER_APPLICATION_FEE_HELD = "lawyer.application.fee-held";
    public static final String LAWYER_APPLICATION_STAFF_NOTICE = "lawyer.application.staff-notice";
    public static final String LAWYER_APPROVED = "lawyer.approved";
    public static final String LAWYER_APPROVED_NOTICE = "lawyer.approved-notice";
    public static final String LAWYER_REJECTED = "lawyer.rejected";
    public static final String LAWYER_REJECTED_NOTICE = "lawyer.rejected-notice";
    public static final String LAWYER_FEE_SET = "lawyer.fee-set";

    /**
     * Ten keys, each directly under lawyer, with hyphens inside the final segment, for example
     * lawyer.acting-in-person-notice.
     */
    public static final String LAWYER_RETAINED = "lawyer.retained";
    public static final String LAWYER_RETAINED_NOTICE = "lawyer.retained-notice";
    public static final String LAWYER_DISMISSED = "lawyer.dismissed";
    public static final String LAWYER_DISMISSED_NOTICE = "lawyer.dismissed-notice";
    public static final String LAWYER_ACTING_IN_PERSON = "lawyer.acting-in-person";
    public static final String LAWYER_ACTING_IN_PERSON_NOTICE = "lawyer.acting-in-person-notice";
    public static final String LAWYER_DISBARRED = "lawyer.disbarred";
    public static final String LAWYER_DISBARRED_NOTICE = "lawyer.disbarred-notice";
    public static final String LAWYER_DISBARRED_BROADCAST = "lawyer.disbarred-broadcast";

    /**
     * The four list keys for lawyers, parallel to case.list above.
     */
    public static final String LAWYER_LIST_HEADER = "lawyer.list.header";
    public static final String LAWYER_LIST_ENTRY = "lawyer.list.entry";
    public static final String LAWYER_LIST_EMPTY = "lawyer.list.empty";
    public static final String LAWYER_LIST_FOOTER = "lawyer.list.footer";

    /**
     * The value differs from the name. LAWYER_SUSPENDED_NOTICE holds
     * lawyer.suspension.imposed-notice, so when looking for it in a message file, search by that
     * value.
     */
    public static final String LAWYER_SUSPENDED_NOTICE = "lawyer.suspension.imposed-notice";
    /**
     * The name speaks of a lift, but the value ends in expired-notice under lawyer.suspension.
     */
    public static final String LAWYER_SUSPENSION_LIFTED_NOTICE = "lawyer.suspension.expired-notice";
    /**
     * Every LAWYER_APPEAL_* constant from here on holds a value under lawyer.suspension, not under
     * a lawyer.appeal prefix.
     */
    public static final String LAWYER_APPEAL_OPENED = "lawyer.suspension.appeal-opened";
    public static final String LAWYER_APPEAL_OPENED_NOTICE = "lawyer.suspension.appeal-opened-notice";
    public static final String LAWYER_APPEAL_VOTE_RECORDED = "lawyer.suspension.vote-recorded";
    public static final String LAWYER_APPEAL_VOTE_NOTICE = "lawyer.suspension.vote-notice";
    public static final String LAWYER_APPEAL_CARRIED_NOTICE = "lawyer.suspension.appeal-carried-notice";
    public static final String LAWYER_APPEAL_CARRIED_BROADCAST = "lawyer.suspension.appeal-carried-broadcast";
    public static final String LAWYER_APPEAL_UPHELD_NOTICE = "lawyer.suspension.appeal-upheld-notice";

    // ───────────────────────── the roll ─────────────────────────

    public static final String JUDGE_APPLICATION_SUBMITTED = "judge.application.submitted";
    /**
     * These values sit under judge, and the application keys go one level deeper under
     * judge.application.
     */
    public static final String JUDGE_APPLICATION_STAFF_NOTICE = "judge.application.staff-notice";
    public static final String JUDGE_APPOINTED = "judge.appointed";
    public static final String JUDGE_APPOINTED_NOTICE = "judge.appointed-notice";
    public static final String JUDGE_REJECTED = "judge.rejected";
    public static final String JUDGE_REJECTED_NOTICE = "judge.rejected-notice";
    public static final String JUDGE_REMOVED = "judge.removed";
    public static final String JUDGE_REMOVED_NOTICE = "judge.removed-notice";
    public static final String JUDGE_REMOVED_BROADCAST = "judge.removed-broadcast";
    /**
     * The case-taken pair stays directly under judge and follows the same base and -notice pairing
     * as the keys above.
     */
    public static final String JUDGE_CASE_TAKEN = "judge.case-taken";
    public static final String JUDGE_CASE_TAKEN_NOTICE = "judge.case-taken-notice";

    /**
     * The judge list uses the roll segment where other lists use list, giving judge.roll.header
     * and its siblings.
     */
    public static final String JUDGE_ROLL_HEADER = "judge.roll.header";
    public static final String JUDGE_ROLL_ENTRY = "judge.roll.entry";
    public static final String JUDGE_ROLL_EMPTY = "judge.roll.empty";
    public static final String JUDGE_ROLL_FOOTER = "judge.roll.footer";

    /** Bench-list status labels. */
    public static final String JUDGE_STATUS_PENDING = "judge.status.pending";
    /**
     * The doc comment above applies in Javadoc only to JUDGE_STATUS_PENDING. These two constants
     * share its judge.status prefix.
     */
    public static final String JUDGE_STATUS_ACTIVE = "judge.status.active";
    public static final String JUDGE_STATUS_REMOVED = "judge.status.removed";

    // ───────────────────────── escrow ─────────────────────────

    public static final String ESCROW_HELD = "escrow.held";
    /**
     * The escrow event keys sit directly under escrow. They do not collide with the escrow.state.*
     * labels further down, whose values include the state segment.
     */
    public static final String ESCROW_RELEASED = "escrow.released";
    public static final String ESCROW_RELEASED_NOTICE = "escrow.released-notice";
    public static final String ESCROW_REFUNDED = "escrow.refunded";
    public static final String ESCROW_ABORTED = "escrow.aborted";
    public static final String ESCROW_NEEDS_REVIEW = "escrow.needs-review";

    /**
     * Four escrow.review keys. The empty suffix matches the lists above, but this group has
     * resolved where they have footer.
     */
    public static final String ESCROW_REVIEW_HEADER = "escrow.review.header";
    public static final String ESCROW_REVIEW_ENTRY = "escrow.review.entry";
    public static final String ESCROW_REVIEW_EMPTY = "escrow.review.empty";
    public static final String ESCROW_REVIEW_RESOLVED = "escrow.review.resolved";

    // ───────────────────────── settlements ─────────────────────────

    public static final String DEAL_OFFERED = "deal.offered";
    /**
     * Fourteen deal keys directly under deal, mostly in base and -notice pairs.
     */
    public static final String DEAL_OFFERED_NOTICE = "deal.offered-notice";
    public static final String DEAL_WITHDRAWN = "deal.withdrawn";
    public static final String DEAL_WITHDRAWN_NOTICE = "deal.withdrawn-notice";
    public static final String DEAL_ACCEPTED = "deal.accepted";
    public static final String DEAL_ACCEPTED_NOTICE = "deal.accepted-notice";
    public static final String DEAL_AWAITING_RATIFICATION = "deal.awaiting-ratification";
    public static final String DEAL_AWAITING_JUDGE = "deal.awaiting-judge";
    public static final String DEAL_REFUSED = "deal.refused";
    public static final String DEAL_REFUSED_NOTICE = "deal.refused-notice";
    public static final String DEAL_RATIFIED = "deal.ratified";
    public static final String DEAL_RATIFIED_NOTICE = "deal.ratified-notice";
    public static final String DEAL_DENIED = "deal.denied";
    public static final String DEAL_DENIED_NOTICE = "deal.denied-notice";

    /** Term lines of a deal. */
    public static final String DEAL_TERMS_MONEY = "deal.terms.money";
    /**
     * The doc comment above covers only DEAL_TERMS_MONEY in Javadoc. These three also belong under
     * deal.terms.
     */
    public static final String DEAL_TERMS_JAIL = "deal.terms.jail";
    public static final String DEAL_TERMS_ITEMS = "deal.terms.items";
    public static final String DEAL_TERMS_ITEMS_DEMANDED = "deal.terms.items-demanded";

    /**
     * The deposit keys go one level deeper, under deal.deposit, and the item keys under
     * deal.items. The rest stay directly under deal.
     */
    public static final String DEAL_DEBT_NOTICE = "deal.debt-notice";
    public static final String DEAL_DEMANDED = "deal.demanded";
    public static final String DEAL_BY_COUNSEL = "deal.by-counsel";
    public static final String DEAL_DEPOSIT_SHORT = "deal.deposit.short";
    public static final String DEAL_DEPOSIT_DEMANDED = "deal.deposit.demanded";
    public static final String DEAL_DEPOSIT_OPENED = "deal.deposit.opened";
    public static final String DEAL_DEPOSIT_TAKEN = "deal.deposit.taken";
    public static final String DEAL_DEPOSIT_EMPTY = "deal.deposit.empty";
    public static final String DEAL_DEPOSIT_RETURNED = "deal.deposit.returned";
    public static final String DEAL_ITEMS_DELIVERED = "deal.items.delivered";
    public static final String DEAL_ITEMS_UNREADABLE = "deal.items.unreadable";

    // ───────────────────────── jail ─────────────────────────

    public static final String JAIL_SENTENCED = "jail.sentenced";
    /**
     * Eight jail keys directly under jail, mostly in base and -notice pairs.
     */
    public static final String JAIL_SENTENCED_NOTICE = "jail.sentenced-notice";
    public static final String JAIL_RELEASED = "jail.released";
    public static final String JAIL_RELEASED_NOTICE = "jail.released-notice";
    public static final String JAIL_PARDONED = "jail.pardoned";
    public static final String JAIL_PARDONED_NOTICE = "jail.pardoned-notice";
    public static final String JAIL_REMAINING = "jail.remaining";
    public static final String JAIL_EXPIRED = "jail.expired";

    /**
     * Seven keys under jail.blocked. The final segment is a single word, matching the last part of
     * the constant name.
     */
    public static final String JAIL_BLOCKED_COMMAND = "jail.blocked.command";
    public static final String JAIL_BLOCKED_BUILD = "jail.blocked.build";
    public static final String JAIL_BLOCKED_INTERACT = "jail.blocked.interact";
    public static final String JAIL_BLOCKED_DROP = "jail.blocked.drop";
    public static final String JAIL_BLOCKED_PICKUP = "jail.blocked.pickup";
    public static final String JAIL_BLOCKED_ATTACK = "jail.blocked.attack";
    public static final String JAIL_BLOCKED_LEAVE = "jail.blocked.leave";

    /**
     * Five keys under jail.cell, one for each word at the end of the name.
     */
    public static final String JAIL_CELL_CREATED = "jail.cell.created";
    public static final String JAIL_CELL_DELETED = "jail.cell.deleted";
    public static final String JAIL_CELL_ENABLED = "jail.cell.enabled";
    public static final String JAIL_CELL_DISABLED = "jail.cell.disabled";
    public static final String JAIL_CELL_LOST = "jail.cell.lost";

    /**
     * These use a hyphen inside the last segment, as in jail.cell.list-header, rather than a
     * fourth dotted level like case.list.header.
     */
    public static final String JAIL_CELL_LIST_HEADER = "jail.cell.list-header";
    public static final String JAIL_CELL_LIST_ENTRY = "jail.cell.list-entry";
    public static final String JAIL_CELL_LIST_EMPTY = "jail.cell.list-empty";

    /**
     * Although they sit among the jail keys in source, these values begin with lawyer.daily. In a
     * message file they group with the other lawyer keys.
     */
    public static final String LAWYER_DAILY_PAID = "lawyer.daily.paid";
    public static final String LAWYER_DAILY_CHARGED = "lawyer.daily.charged";
    public static final String LAWYER_DAILY_OWED = "lawyer.daily.owed";
    public static final String LAWYER_DAILY_SET = "lawyer.daily.set";
    public static final String LAWYER_DAILY_CLEARED = "lawyer.daily.cleared";

    /**
     * A single key under bench. No other constant here uses that prefix.
     */
    public static final String BENCH_FEE_PAID = "bench.fee.paid";

    /**
     * Seven keys under jail.work. All except JAIL_WORK_CAPPED end in a hyphenated last segment or
     * a single word matching the constant name.
     */
    public static final String JAIL_WORK_ASSIGNED = "jail.work.assigned";
    public static final String JAIL_WORK_PROGRESS = "jail.work.progress";
    public static final String JAIL_WORK_COMPLETED = "jail.work.completed";
    public static final String JAIL_WORK_COMPLETED_STAFF = "jail.work.completed-staff";
    public static final String JAIL_WORK_CAPPED = "jail.work.capped";
    public static final String JAIL_WORK_TOOL_REISSUED = "jail.work.tool-reissued";
    public static final String JAIL_WORK_TOOL_NO_ROOM = "jail.work.tool-no-room";

    /** Display name of the work tool. */
    public static final String JAIL_WORK_TOOL_NAME = "jail.work.tool-name";

    /**
     * Source order here is status, none, none-other and then status-other. Each value is distinct,
     * so all four appear in all(), whatever order reflection returns them in.
     */
    public static final String JAIL_WORK_STATUS = "jail.work.status";
    public static final String JAIL_WORK_NONE = "jail.work.none";
    public static final String JAIL_WORK_NONE_OTHER = "jail.work.none-other";
    public static final String JAIL_WORK_STATUS_OTHER = "jail.work.status-other";

    // ───────────────────────── hearing flow ─────────────────────────

    public static final String HEARING_STARTED = "hearing.started";
    /**
     * Sixteen keys directly under hearing, with hyphens joining the words of each final segment.
     */
    public static final String HEARING_STARTED_BROADCAST = "hearing.started-broadcast";
    public static final String HEARING_ENDED = "hearing.ended";
    public static final String HEARING_ENDED_BROADCAST = "hearing.ended-broadcast";
    public static final String HEARING_ADJOURNED = "hearing.adjourned";
    public static final String HEARING_EXPIRING_SOON = "hearing.expiring-soon";
    public static final String HEARING_EXPIRED = "hearing.expired";
    public static final String HEARING_JUDGE_PROMPT = "hearing.judge-prompt";
    public static final String HEARING_JOINED = "hearing.joined";
    public static final String HEARING_LEFT = "hearing.left";
    public static final String HEARING_RESUMED = "hearing.resumed";
    public static final String HEARING_BLOCKED_LEAVE = "hearing.blocked-leave";
    public static final String HEARING_SPECTATING = "hearing.spectating";
    public static final String HEARING_SPECTATOR_MUTED = "hearing.spectator-muted";
    public static final String HEARING_SUMMONED = "hearing.summoned";
    public static final String HEARING_ROLE_ASSIGNED = "hearing.role-assigned";

    /**
     * The floor keys go one level deeper, under hearing.floor, and follow the base and -notice
     * pairing.
     */
    public static final String HEARING_FLOOR_GRANTED = "hearing.floor.granted";
    public static final String HEARING_FLOOR_GRANTED_NOTICE = "hearing.floor.granted-notice";
    public static final String HEARING_FLOOR_REVOKED = "hearing.floor.revoked";
    public static final String HEARING_FLOOR_REVOKED_NOTICE = "hearing.floor.revoked-notice";
    public static final String HEARING_FLOOR_HOLDER = "hearing.floor.holder";

    /**
     * Verdict keys directly under verdict. The penalty, fine, suggestion and appeal groups below
     * each add one more dotted level.
     */
    public static final String VERDICT_DELIVERED = "verdict.delivered";
    public static final String VERDICT_DELIVERED_BROADCAST = "verdict.delivered-broadcast";
    public static final String VERDICT_GUILTY = "verdict.guilty";
    public static final String VERDICT_INNOCENT = "verdict.innocent";
    public static final String VERDICT_MISTRIAL = "verdict.mistrial";
    /**
     * Four keys under verdict.penalty, with one final word each: fine, jail, both and none.
     */
    public static final String VERDICT_PENALTY_FINE = "verdict.penalty.fine";
    public static final String VERDICT_PENALTY_JAIL = "verdict.penalty.jail";
    public static final String VERDICT_PENALTY_BOTH = "verdict.penalty.both";
    public static final String VERDICT_PENALTY_NONE = "verdict.penalty.none";
    /**
     * Three keys under verdict.fine, named after the last word of each constant.
     */
    public static final String VERDICT_FINE_PAID = "verdict.fine.paid";
    public static final String VERDICT_FINE_FAILED = "verdict.fine.failed";
    public static final String VERDICT_FINE_WAIVED = "verdict.fine.waived";
    /**
     * The suggestion keys sit under verdict.suggestion. Like the other groups, they are plain
     * constants that collect picks up.
     */
    public static final String VERDICT_SUGGESTION_HEADER = "verdict.suggestion.header";
    public static final String VERDICT_SUGGESTION_FAVOURS = "verdict.suggestion.favours";
    public static final String VERDICT_SUGGESTION_INCONCLUSIVE = "verdict.suggestion.inconclusive";
    public static final String VERDICT_SUGGESTION_CONFIDENCE = "verdict.suggestion.confidence";
    /**
     * Five keys under verdict.appeal. VERDICT_APPEAL_FEE_HELD becomes verdict.appeal.fee-held.
     */
    public static final String VERDICT_APPEAL_FILED = "verdict.appeal.filed";
    public static final String VERDICT_APPEAL_FILED_NOTICE = "verdict.appeal.filed-notice";
    public static final String VERDICT_APPEAL_FEE_HELD = "verdict.appeal.fee-held";
    public static final String VERDICT_APPEAL_GRANTED = "verdict.appeal.granted";
    public static final String VERDICT_APPEAL_REJECTED = "verdict.appeal.rejected";

    // ───────────────────────── evidence ─────────────────────────

    public static final String EVIDENCE_FILED = "evidence.filed";
    /**
     * The lodge keys sit under evidence.lodge. EVIDENCE_FILED above them sits directly under
     * evidence.
     */
    public static final String EVIDENCE_LODGE_OPENED = "evidence.lodge.opened";
    public static final String EVIDENCE_LODGE_EMPTY = "evidence.lodge.empty";
    public static final String EVIDENCE_LODGE_TAKEN = "evidence.lodge.taken";
    public static final String EVIDENCE_LODGE_RETURNED = "evidence.lodge.returned";
    /**
     * The name says lodged, but the value is evidence.lodge.filed-notice. This key is distinct
     * from EVIDENCE_FILED_NOTICE, whose value is evidence.filed-notice.
     */
    public static final String EVIDENCE_LODGED_NOTICE = "evidence.lodge.filed-notice";
    /**
     * The name has no lodge segment, but the value is evidence.lodge.released-notice.
     */
    public static final String EVIDENCE_RELEASED_NOTICE = "evidence.lodge.released-notice";
    public static final String EVIDENCE_FILED_NOTICE = "evidence.filed-notice";
    public static final String EVIDENCE_ADMITTED = "evidence.admitted";
    public static final String EVIDENCE_ADMITTED_NOTICE = "evidence.admitted-notice";
    public static final String EVIDENCE_EXCLUDED = "evidence.excluded";
    public static final String EVIDENCE_EXCLUDED_NOTICE = "evidence.excluded-notice";
    /**
     * Four keys under evidence.objection, which adds a third dotted level.
     */
    public static final String EVIDENCE_OBJECTION_FILED = "evidence.objection.filed";
    public static final String EVIDENCE_OBJECTION_FILED_NOTICE = "evidence.objection.filed-notice";
    public static final String EVIDENCE_OBJECTION_SUSTAINED = "evidence.objection.sustained";
    public static final String EVIDENCE_OBJECTION_OVERRULED = "evidence.objection.overruled";
    /**
     * The three evidence list keys have header, entry and empty, but no footer key.
     */
    public static final String EVIDENCE_LIST_HEADER = "evidence.list.header";
    public static final String EVIDENCE_LIST_ENTRY = "evidence.list.entry";
    public static final String EVIDENCE_LIST_EMPTY = "evidence.list.empty";

    // ───────────────────────── courts (admin) ─────────────────────────

    public static final String COURT_CREATED = "court.created";
    /**
     * Court admin keys directly under court. The list keys go one level deeper, under court.list.
     */
    public static final String COURT_DELETED = "court.deleted";
    public static final String COURT_SEAT_SET = "court.seat-set";
    public static final String COURT_SEAT_CLEARED = "court.seat-cleared";
    public static final String COURT_ENABLED = "court.enabled";
    public static final String COURT_DISABLED = "court.disabled";
    public static final String COURT_RADIUS_SET = "court.radius-set";
    public static final String COURT_LIST_HEADER = "court.list.header";
    public static final String COURT_LIST_ENTRY = "court.list.entry";
    /**
     * COURT_LIST_NO_SEATS gives court.list.no-seats, an extra key alongside the usual list
     * suffixes.
     */
    public static final String COURT_LIST_NO_SEATS = "court.list.no-seats";
    public static final String COURT_LIST_EMPTY = "court.list.empty";
    public static final String COURT_SEAT_USAGE = "court.seat-usage";

    // ───────────────────────── enum labels ─────────────────────────

    public static final String CASE_STATE_OPEN = "case.state.open";
    /**
     * Six case.state labels. Adding a label means adding one constant here, and collect then
     * includes it in all() with no other change to this class.
     */
    public static final String CASE_STATE_SCHEDULED = "case.state.scheduled";
    public static final String CASE_STATE_IN_HEARING = "case.state.in-hearing";
    public static final String CASE_STATE_AWAITING_VERDICT = "case.state.awaiting-verdict";
    public static final String CASE_STATE_CLOSED = "case.state.closed";
    public static final String CASE_STATE_ARCHIVED = "case.state.archived";

    /**
     * These keys sit under case.type and case.side, which keeps them distinct from the
     * case.opened.penal and case.opened.civil values above.
     */
    public static final String CASE_TYPE_PENAL = "case.type.penal";
    public static final String CASE_TYPE_CIVIL = "case.type.civil";
    public static final String CASE_SIDE_PROSECUTION = "case.side.prosecution";
    public static final String CASE_SIDE_DEFENSE = "case.side.defense";

    /**
     * Six keys under court.role. Their values do not overlap the court.list or court event keys,
     * because role is its own segment.
     */
    public static final String COURT_ROLE_JUDGE = "court.role.judge";
    public static final String COURT_ROLE_PROSECUTION = "court.role.prosecution";
    public static final String COURT_ROLE_DEFENSE = "court.role.defense";
    public static final String COURT_ROLE_DEFENDANT = "court.role.defendant";
    public static final String COURT_ROLE_WITNESS = "court.role.witness";
    public static final String COURT_ROLE_SPECTATOR = "court.role.spectator";

    /**
     * ESCROW_PURPOSE_LICENSE_FEE gives escrow.purpose.license-fee. The multi-word purpose is
     * hyphen-joined in the last segment.
     */
    public static final String ESCROW_PURPOSE_RETAINER = "escrow.purpose.retainer";
    public static final String ESCROW_PURPOSE_LICENSE_FEE = "escrow.purpose.license-fee";
    public static final String ESCROW_PURPOSE_APPEAL_FEE = "escrow.purpose.appeal-fee";
    public static final String ESCROW_PURPOSE_SETTLEMENT = "escrow.purpose.settlement";

    /**
     * Eight escrow.state labels. ESCROW_STATE_HELD holds escrow.state.held, which is a different
     * value from ESCROW_HELD at escrow.held.
     */
    public static final String ESCROW_STATE_RESERVED = "escrow.state.reserved";
    public static final String ESCROW_STATE_HELD = "escrow.state.held";
    public static final String ESCROW_STATE_RELEASING = "escrow.state.releasing";
    public static final String ESCROW_STATE_RELEASED = "escrow.state.released";
    public static final String ESCROW_STATE_REFUNDING = "escrow.state.refunding";
    public static final String ESCROW_STATE_REFUNDED = "escrow.state.refunded";
    public static final String ESCROW_STATE_ABORTED = "escrow.state.aborted";
    public static final String ESCROW_STATE_NEEDS_REVIEW = "escrow.state.needs-review";

    /**
     * These evidence.status keys are distinct from the gui.status admitted, excluded and submitted
     * keys further down. The two sets never merge in all().
     */
    public static final String EVIDENCE_STATUS_SUBMITTED = "evidence.status.submitted";
    public static final String EVIDENCE_STATUS_ADMITTED = "evidence.status.admitted";
    public static final String EVIDENCE_STATUS_EXCLUDED = "evidence.status.excluded";

    /**
     * Four keys under lawyer.status. These are separate from the judge.status labels, which hold
     * only three.
     */
    public static final String LAWYER_STATUS_PENDING = "lawyer.status.pending";
    public static final String LAWYER_STATUS_ACTIVE = "lawyer.status.active";
    public static final String LAWYER_STATUS_SUSPENDED = "lawyer.status.suspended";
    public static final String LAWYER_STATUS_DISBARRED = "lawyer.status.disbarred";

    /**
     * Four keys under jail.release-reason. The hyphenated second segment keeps them apart from the
     * jail.released key.
     */
    public static final String JAIL_RELEASE_REASON_EXPIRED = "jail.release-reason.expired";
    public static final String JAIL_RELEASE_REASON_PARDONED = "jail.release-reason.pardoned";
    public static final String JAIL_RELEASE_REASON_APPEAL = "jail.release-reason.appeal";
    public static final String JAIL_RELEASE_REASON_CELL_LOST = "jail.release-reason.cell-lost";

    // ───────────────────────── GUI topics ─────────────────────────

    /** Main menu. */
    public static final String GUI_TITLE_MENU = "gui.title.menu";

    /**
     * Menu keys under gui.menu. The screen and category groups each add a further dotted level.
     */
    public static final String GUI_MENU_OPEN_HINT = "gui.menu.open-hint";
    public static final String GUI_MENU_CLOSE = "gui.menu.close";
    public static final String GUI_MENU_SCREEN_CASES = "gui.menu.screen.cases";
    public static final String GUI_MENU_SCREEN_BAR = "gui.menu.screen.bar";
    public static final String GUI_MENU_SCREEN_ROLL = "gui.menu.screen.roll";
    public static final String GUI_MENU_SCREEN_ESCROW = "gui.menu.screen.escrow";
    public static final String GUI_MENU_CATEGORY_MY_CASES = "gui.menu.category.my-cases";
    public static final String GUI_MENU_CATEGORY_ACTION = "gui.menu.category.action";
    public static final String GUI_MENU_CATEGORY_EVIDENCE = "gui.menu.category.evidence";
    public static final String GUI_MENU_CATEGORY_SETTLEMENT = "gui.menu.category.settlement";
    public static final String GUI_MENU_CATEGORY_BAR = "gui.menu.category.bar";
    public static final String GUI_MENU_CATEGORY_BENCH = "gui.menu.category.bench";
    public static final String GUI_MENU_CATEGORY_HEARINGS = "gui.menu.category.hearings";
    public static final String GUI_MENU_CATEGORY_COURTROOMS = "gui.menu.category.courtrooms";
    public static final String GUI_MENU_CATEGORY_PRISON = "gui.menu.category.prison";
    /**
     * The name ends in ADMIN, but the value ends in administration.
     */
    public static final String GUI_MENU_CATEGORY_ADMIN = "gui.menu.category.administration";
    /**
     * This key uses a hyphen, category-hint, so it sits directly under gui.menu rather than under
     * gui.menu.category.
     */
    public static final String GUI_MENU_CATEGORY_HINT = "gui.menu.category-hint";

    /** The action wizard framework. */
    public static final String GUI_WIZARD_UNSET = "gui.wizard.unset";

    /**
     * Wizard keys under gui.wizard, one word or hyphenated phrase each.
     */
    public static final String GUI_WIZARD_VALUE = "gui.wizard.value";
    public static final String GUI_WIZARD_REQUIRED = "gui.wizard.required";
    public static final String GUI_WIZARD_OPTIONAL = "gui.wizard.optional";
    public static final String GUI_WIZARD_RUN = "gui.wizard.run";
    public static final String GUI_WIZARD_RUN_BLOCKED = "gui.wizard.run-blocked";

    /**
     * GUI_WIZARD_CLICK_HINT gives gui.wizard.click-hint, which keeps the same prefix as the wizard
     * keys above.
     */
    public static final String GUI_WIZARD_CLICK_HINT = "gui.wizard.click-hint";

    /** Deselects a chosen option. */
    public static final String GUI_ITEM_CLEAR = "gui.item.clear";

    /** Shown where a picker has nothing to offer. */
    public static final String GUI_PICKER_EMPTY = "gui.picker.empty";

    /**
     * These pick keys sit under gui.pick, a separate prefix from gui.picker used by
     * GUI_PICKER_EMPTY.
     */
    public static final String GUI_PICK_ENTRY = "gui.pick.entry";
    public static final String GUI_PICK_LABELLED = "gui.pick.labelled";

    /**
     * This key and GUI_PICK_ESCROW below follow the same gui.pick prefix.
     */
    public static final String GUI_PICK_OBJECTION = "gui.pick.objection";

    public static final String GUI_PICK_ESCROW = "gui.pick.escrow";

    /** The quantity stepper. */
    public static final String GUI_STEPPER_VALUE = "gui.stepper.value";

    /**
     * Four more keys under gui.stepper. GUI_STEPPER_TYPE_EXACT becomes gui.stepper.type-exact.
     */
    public static final String GUI_STEPPER_UP = "gui.stepper.up";
    public static final String GUI_STEPPER_DOWN = "gui.stepper.down";
    public static final String GUI_STEPPER_ACCEPT = "gui.stepper.accept";
    public static final String GUI_STEPPER_TYPE_EXACT = "gui.stepper.type-exact";

    /**
     * Two keys under gui.action, a prefix different from the gui.argument labels that follow.
     */
    public static final String GUI_ACTION_ARGUMENTS = "gui.action.arguments";
    public static final String GUI_ACTION_NO_ARGUMENTS = "gui.action.no-arguments";

    /** Labels for the arguments an action asks for. */
    public static final String GUI_ARGUMENT_CASE = "gui.argument.case";
    /**
     * The Javadoc above applies only to GUI_ARGUMENT_CASE. These values follow the same
     * gui.argument pattern, with hyphens for multi-word labels such as daily-fee and jail-term.
     */
    public static final String GUI_ARGUMENT_PLAYER = "gui.argument.player";
    public static final String GUI_ARGUMENT_ADVOCATE = "gui.argument.advocate";
    public static final String GUI_ARGUMENT_JUDGE = "gui.argument.judge";
    public static final String GUI_ARGUMENT_INMATE = "gui.argument.inmate";
    public static final String GUI_ARGUMENT_SPEAKER = "gui.argument.speaker";
    public static final String GUI_ARGUMENT_CHARGE = "gui.argument.charge";
    public static final String GUI_ARGUMENT_SPECIALIZATION = "gui.argument.specialization";
    public static final String GUI_ARGUMENT_COURTROOM = "gui.argument.courtroom";
    public static final String GUI_ARGUMENT_CELL = "gui.argument.cell";
    public static final String GUI_ARGUMENT_ROLE = "gui.argument.role";
    public static final String GUI_ARGUMENT_STATE = "gui.argument.state";
    public static final String GUI_ARGUMENT_EXHIBIT = "gui.argument.exhibit";
    public static final String GUI_ARGUMENT_OBJECTION = "gui.argument.objection";
    public static final String GUI_ARGUMENT_ESCROW = "gui.argument.escrow";
    public static final String GUI_ARGUMENT_AMOUNT = "gui.argument.amount";
    public static final String GUI_ARGUMENT_DAILY_FEE = "gui.argument.daily-fee";
    public static final String GUI_ARGUMENT_FINE = "gui.argument.fine";
    public static final String GUI_ARGUMENT_DURATION = "gui.argument.duration";
    public static final String GUI_ARGUMENT_JAIL_TERM = "gui.argument.jail-term";
    public static final String GUI_ARGUMENT_COUNT = "gui.argument.count";
    public static final String GUI_ARGUMENT_REASON = "gui.argument.reason";
    public static final String GUI_ARGUMENT_DESCRIPTION = "gui.argument.description";
    public static final String GUI_ARGUMENT_NAME = "gui.argument.name";

    /** Lore for each offered action. */
    public static final String GUI_DO_MY_CASES = "gui.do.my-cases";

    /**
     * Each gui.do key's last segment is the rest of the constant name, hyphen-joined. For example,
     * GUI_DO_DEAL_OFFER_PAY gives gui.do.deal-offer-pay. Adding an action's text means adding one
     * constant here.
     */
    public static final String GUI_DO_CASE_OPEN = "gui.do.case-open";
    public static final String GUI_DO_CASE_WITHDRAW = "gui.do.case-withdraw";
    public static final String GUI_DO_APPEAL = "gui.do.appeal";
    public static final String GUI_DO_RETAIN = "gui.do.retain";
    public static final String GUI_DO_RETAIN_CLEAR = "gui.do.retain-clear";
    public static final String GUI_DO_RETAIN_SELF = "gui.do.retain-self";
    public static final String GUI_DO_STATS = "gui.do.stats";
    public static final String GUI_DO_STATS_OTHER = "gui.do.stats-other";
    public static final String GUI_DO_CHARGE = "gui.do.charge";
    public static final String GUI_DO_SUE = "gui.do.sue";
    public static final String GUI_DO_EVIDENCE_ADD = "gui.do.evidence-add";
    public static final String GUI_DO_EVIDENCE_EXHIBIT = "gui.do.evidence-exhibit";
    public static final String GUI_DO_EVIDENCE_OBJECT = "gui.do.evidence-object";
    public static final String GUI_DO_OBJECTION_SUSTAIN = "gui.do.objection-sustain";
    public static final String GUI_DO_OBJECTION_OVERRULE = "gui.do.objection-overrule";
    public static final String GUI_DO_EVIDENCE_ADMIT = "gui.do.evidence-admit";
    public static final String GUI_DO_EVIDENCE_EXCLUDE = "gui.do.evidence-exclude";
    public static final String GUI_DO_DEAL_OFFER_PAY = "gui.do.deal-offer-pay";
    public static final String GUI_DO_DEAL_OFFER_SERVE = "gui.do.deal-offer-serve";
    public static final String GUI_DO_DEAL_OFFER_ITEMS = "gui.do.deal-offer-items";
    public static final String GUI_DO_DEAL_DEMAND_PAY = "gui.do.deal-demand-pay";
    public static final String GUI_DO_DEAL_DEMAND_SERVE = "gui.do.deal-demand-serve";
    public static final String GUI_DO_DEAL_DEMAND_ITEMS = "gui.do.deal-demand-items";
    public static final String GUI_DO_DEAL_WITHDRAW = "gui.do.deal-withdraw";
    public static final String GUI_DO_DEAL_ACCEPT = "gui.do.deal-accept";
    public static final String GUI_DO_DEAL_REFUSE = "gui.do.deal-refuse";
    public static final String GUI_DO_DEAL_RATIFY = "gui.do.deal-ratify";
    public static final String GUI_DO_DEAL_DENY = "gui.do.deal-deny";
    public static final String GUI_DO_LAWYER_REGISTER = "gui.do.lawyer-register";
    public static final String GUI_DO_LAWYER_FEE = "gui.do.lawyer-fee";
    public static final String GUI_DO_LAWYER_DAILY = "gui.do.lawyer-daily";
    public static final String GUI_DO_LAWYER_LIST = "gui.do.lawyer-list";
    public static final String GUI_DO_LAWYER_LIST_AREA = "gui.do.lawyer-list-area";
    public static final String GUI_DO_LAWYER_APPEAL = "gui.do.lawyer-appeal";
    public static final String GUI_DO_LAWYER_VOTE = "gui.do.lawyer-vote";
    public static final String GUI_DO_LAWYER_DISBAR = "gui.do.lawyer-disbar";
    public static final String GUI_DO_LAWYER_APPROVE = "gui.do.lawyer-approve";
    public static final String GUI_DO_LAWYER_DENY = "gui.do.lawyer-deny";
    public static final String GUI_DO_JUDGE_APPLY = "gui.do.judge-apply";
    public static final String GUI_DO_JUDGE_LIST = "gui.do.judge-list";
    public static final String GUI_DO_JUDGE_TAKE = "gui.do.judge-take";
    public static final String GUI_DO_JUDGE_APPROVE = "gui.do.judge-approve";
    public static final String GUI_DO_JUDGE_DENY = "gui.do.judge-deny";
    public static final String GUI_DO_JUDGE_REMOVE = "gui.do.judge-remove";
    /**
     * The judge and verdict action keys follow the same gui.do pattern as the rest of the block.
     */
    public static final String GUI_DO_JUDGE_ASSIGN = "gui.do.judge-assign";
    public static final String GUI_DO_VERDICT_OPEN = "gui.do.verdict-open";
    public static final String GUI_DO_VERDICT_GUILTY = "gui.do.verdict-guilty";
    public static final String GUI_DO_VERDICT_INNOCENT = "gui.do.verdict-innocent";
    public static final String GUI_DO_VERDICT_MISTRIAL = "gui.do.verdict-mistrial";
    public static final String GUI_DO_HEARING_START = "gui.do.hearing-start";
    public static final String GUI_DO_HEARING_END = "gui.do.hearing-end";
    public static final String GUI_DO_HEARING_ADJOURN = "gui.do.hearing-adjourn";
    public static final String GUI_DO_HEARING_SPECTATE = "gui.do.hearing-spectate";
    public static final String GUI_DO_HEARING_LEAVE = "gui.do.hearing-leave";
    public static final String GUI_DO_FLOOR_GIVE = "gui.do.floor-give";
    public static final String GUI_DO_FLOOR_CLEAR = "gui.do.floor-clear";
    public static final String GUI_DO_COURT_LIST = "gui.do.court-list";
    /**
     * Short words such as tp are kept as written in both the name and the value.
     */
    public static final String GUI_DO_COURT_TP = "gui.do.court-tp";
    public static final String GUI_DO_COURT_SET = "gui.do.court-set";
    public static final String GUI_DO_COURT_SEAT = "gui.do.court-seat";
    public static final String GUI_DO_COURT_DELETE = "gui.do.court-delete";
    public static final String GUI_DO_JAIL_TP = "gui.do.jail-tp";
    public static final String GUI_DO_JAIL_TP_CELL = "gui.do.jail-tp-cell";
    public static final String GUI_DO_CELL_SET = "gui.do.cell-set";
    public static final String GUI_DO_CELL_LIST = "gui.do.cell-list";
    public static final String GUI_DO_CELL_DELETE = "gui.do.cell-delete";
    public static final String GUI_DO_JAIL_RELEASE = "gui.do.jail-release";
    public static final String GUI_DO_JAIL_WORK = "gui.do.jail-work";
    public static final String GUI_DO_JAIL_WORK_OTHER = "gui.do.jail-work-other";
    public static final String GUI_DO_ESCROW_LIST = "gui.do.escrow-list";
    public static final String GUI_DO_ESCROW_PAID = "gui.do.escrow-paid";
    public static final String GUI_DO_ESCROW_UNPAID = "gui.do.escrow-unpaid";
    /**
     * The admin action keys, like all gui.do keys, put the whole phrase in one hyphenated final
     * segment.
     */
    public static final String GUI_DO_ADMIN_DISMISS = "gui.do.admin-dismiss";
    public static final String GUI_DO_ADMIN_CASE_LIST = "gui.do.admin-case-list";
    public static final String GUI_DO_ADMIN_CASE_STATE = "gui.do.admin-case-state";
    public static final String GUI_DO_RELOAD = "gui.do.reload";

    /** Guided chat prompts. */
    public static final String MENU_PROMPT_ASK = "menu.prompt.ask";

    /**
     * The prompt keys begin with menu, not gui. They live under menu.prompt, while MENU_RAN sits
     * directly under menu.
     */
    public static final String MENU_PROMPT_CANCELLED = "menu.prompt.cancelled";
    public static final String MENU_PROMPT_EXPIRED = "menu.prompt.expired";
    public static final String MENU_PROMPT_REJECTED_WORD = "menu.prompt.rejected-word";
    public static final String MENU_PROMPT_REJECTED_EMPTY = "menu.prompt.rejected-empty";
    public static final String MENU_PROMPT_REJECTED_LONG = "menu.prompt.rejected-long";
    public static final String MENU_RAN = "menu.ran";

    /**
     * Titles sit under gui.title. The two deposit item keys at the end of this block use gui.item,
     * despite being placed among the titles.
     */
    public static final String GUI_TITLE_CASE_FILE = "gui.title.case-file";
    public static final String GUI_TITLE_CASE_LIST = "gui.title.case-list";
    public static final String GUI_TITLE_JUDGE_ROLL = "gui.title.judge-roll";
    public static final String GUI_TITLE_DOCKET = "gui.title.docket";
    public static final String GUI_TITLE_EVIDENCE = "gui.title.evidence";
    public static final String GUI_TITLE_BAR_DIRECTORY = "gui.title.bar-directory";
    public static final String GUI_TITLE_JAIL_CELLS = "gui.title.jail-cells";
    public static final String GUI_TITLE_COURTROOMS = "gui.title.courtrooms";
    public static final String GUI_TITLE_ESCROW_REVIEW = "gui.title.escrow-review";
    public static final String GUI_TITLE_VERDICT = "gui.title.verdict";
    public static final String GUI_TITLE_CONFIRM = "gui.title.confirm";
    public static final String GUI_TITLE_DEPOSIT = "gui.title.deposit";
    /**
     * These values begin with gui.item, so in a message file they group with the shared items
     * below rather than with the titles.
     */
    public static final String GUI_ITEM_DEPOSIT_CONFIRM = "gui.item.deposit-confirm";
    public static final String GUI_ITEM_DEPOSIT_HINT = "gui.item.deposit-hint";

    /** Shared items. */
    public static final String GUI_ITEM_FILLER = "gui.item.filler";

    /**
     * Shared item keys under gui.item. Each final segment is the hyphenated rest of the constant
     * name.
     */
    public static final String GUI_ITEM_NEXT_PAGE = "gui.item.next-page";
    public static final String GUI_ITEM_PREVIOUS_PAGE = "gui.item.previous-page";
    public static final String GUI_ITEM_CLOSE = "gui.item.close";
    public static final String GUI_ITEM_BACK = "gui.item.back";
    public static final String GUI_ITEM_CONFIRM = "gui.item.confirm";
    public static final String GUI_ITEM_CANCEL = "gui.item.cancel";
    public static final String GUI_ITEM_CASE = "gui.item.case";
    public static final String GUI_ITEM_EVIDENCE = "gui.item.evidence";
    public static final String GUI_ITEM_EVIDENCE_WEIGHT = "gui.item.evidence-weight";
    public static final String GUI_ITEM_EVIDENCE_LODGED = "gui.item.evidence-lodged";
    public static final String GUI_ITEM_LAWYER = "gui.item.lawyer";
    public static final String GUI_ITEM_JUDGE = "gui.item.judge";
    public static final String GUI_ITEM_TAKE_CASE = "gui.item.take-case";
    public static final String GUI_ITEM_ADMIT = "gui.item.admit";
    public static final String GUI_ITEM_EXCLUDE = "gui.item.exclude";
    /**
     * The three verdict item keys under gui.item are distinct from the verdict.guilty,
     * verdict.innocent and verdict.mistrial values above.
     */
    public static final String GUI_ITEM_VERDICT_GUILTY = "gui.item.verdict-guilty";
    public static final String GUI_ITEM_VERDICT_INNOCENT = "gui.item.verdict-innocent";
    public static final String GUI_ITEM_VERDICT_MISTRIAL = "gui.item.verdict-mistrial";
    public static final String GUI_ITEM_RETAIN = "gui.item.retain";

    /** Shared tokens. */
    public static final String GUI_STATUS_ADMITTED = "gui.status.admitted";

    /**
     * Together with GUI_STATUS_ADMITTED, these make three keys under gui.status.
     */
    public static final String GUI_STATUS_EXCLUDED = "gui.status.excluded";
    public static final String GUI_STATUS_SUBMITTED = "gui.status.submitted";

    /** Page counter for paged screens. */
    public static final String GUI_PAGE_INDICATOR = "gui.page-indicator";

    /** Fills a list with nothing to show. */
    public static final String GUI_EMPTY = "gui.empty";

    // ───────────────────────── statistics board ─────────────────────────

    /** Header used when the subject is the reader. */
    public static final String STATS_HEADER_SELF = "stats.header.self";

    /**
     * This key pairs with STATS_HEADER_SELF. Both sit under stats.header and differ only in the
     * last word.
     */
    public static final String STATS_HEADER_OTHER = "stats.header.other";

    /** Record (everyone). */
    public static final String STATS_RECORD_CONVICTIONS = "stats.record.convictions";

    /**
     * These keys continue the stats.record group whose Javadoc covers only
     * STATS_RECORD_CONVICTIONS.
     */
    public static final String STATS_RECORD_ACQUITTALS = "stats.record.acquittals";
    public static final String STATS_RECORD_TIME_SERVED = "stats.record.time-served";
    public static final String STATS_RECORD_FINES_PAID = "stats.record.fines-paid";

    /** Advocate standing. */
    public static final String STATS_LAWYER_HEADER = "stats.lawyer.header";

    /**
     * Lawyer statistics under stats.lawyer. STATS_LAWYER_WIN_RATE gives stats.lawyer.win-rate.
     */
    public static final String STATS_LAWYER_WINS = "stats.lawyer.wins";
    public static final String STATS_LAWYER_LOSSES = "stats.lawyer.losses";
    public static final String STATS_LAWYER_SETTLED = "stats.lawyer.settled";
    public static final String STATS_LAWYER_WIN_RATE = "stats.lawyer.win-rate";
    public static final String STATS_LAWYER_REPUTATION = "stats.lawyer.reputation";
    public static final String STATS_LAWYER_SPECIALIZATION = "stats.lawyer.specialization";
    public static final String STATS_LAWYER_FEE = "stats.lawyer.fee";

    /**
     * STATS_LAWYER_DAILY_FEE gives stats.lawyer.daily-fee, distinct from the lawyer.daily keys,
     * which use a different prefix.
     */
    public static final String STATS_LAWYER_DAILY_FEE = "stats.lawyer.daily-fee";

    /**
     * STATS_FOOTER sits directly under stats, while the other two keys here stay under
     * stats.lawyer.
     */
    public static final String STATS_LAWYER_SUSPENDED = "stats.lawyer.suspended";
    public static final String STATS_LAWYER_NONE = "stats.lawyer.none";
    public static final String STATS_FOOTER = "stats.footer";

    // ───────────────────────── discord ─────────────────────────

    public static final String DISCORD_CASE_OPENED_TITLE = "discord.case-opened.title";
    /**
     * The keys under discord come in title and body pairs, one pair per event name.
     */
    public static final String DISCORD_CASE_OPENED_BODY = "discord.case-opened.body";
    public static final String DISCORD_VERDICT_TITLE = "discord.verdict.title";
    public static final String DISCORD_VERDICT_BODY = "discord.verdict.body";
    public static final String DISCORD_DISBARMENT_TITLE = "discord.disbarment.title";
    public static final String DISCORD_DISBARMENT_BODY = "discord.disbarment.body";
    /**
     * DISCORD_FOOTER is the only key directly under discord. Like every constant above, collect
     * adds it to all() when the class is initialized.
     */
    public static final String DISCORD_FOOTER = "discord.footer";
}
