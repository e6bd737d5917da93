/*
 * Builds, once per class load, a fixed ordered list of command entries and serves it either whole
 * or filtered by category. A private helper per category adds entries to one shared working list,
 * and assemble calls those helpers in a set order. That order, plus the order of adds inside each
 * helper, becomes the browser's listing order. Each entry pairs a category, a label key, a help
 * key and a material name with a path of literal words and value steps built through PathStep. The
 * finished list is frozen with List.copyOf, so every later read sees the same unmodifiable data
 * and nothing can add entries afterwards.
 */
package com.zendalor.command.menu;

import com.zendalor.gui.MenuCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The full catalogue of end-user commands: which categories exist and which
 * command forms sit in each. Every entry names its label and help keys, its
 * display material and the path of words and values that make up the command.
 */
public final class MenuCatalogue {

    /**
     * Private and empty so the class cannot be instantiated; it is used only through its static
     * methods.
     */
    private MenuCatalogue() {
    }

    /**
     * Filled by assemble during class initialisation. If any entry fails to build, for example a
     * blank word rejected by PathStep.Word, the first use of the class fails with
     * ExceptionInInitializerError rather than leaving a partial catalogue.
     */
    private static final List<CommandForm> ALL = assemble();

    /** The whole catalogue, in the browser's listing order. */
    public static List<CommandForm> all() {
        // Hands back the shared list itself, with no copy per call. This is only safe to share
        // because assemble froze it with List.copyOf, so callers cannot modify it.
        return ALL;
    }

    /** The slice of the catalogue filed under one category, in listing order. */
    public static List<CommandForm> inCategory(final MenuCategory category) {
        // A null category fails here with a message naming the argument, instead of the scan below
        // silently returning nothing.
        Objects.requireNonNull(category, "category");
        // A linear scan over the whole catalogue keeps the relative order of ALL, so each category
        // slice lists entries in the order its helper added them.
        List<CommandForm> found = new ArrayList<>();
        for (CommandForm form : ALL) {
            // Uses identity comparison, which is sufficient for enum constants. A category with no
            // entries yields an empty list, not null.
            if (form.category() == category) {
                found.add(form);
            }
        }
        // Returns a fresh unmodifiable copy on each call, so callers cannot alter the slice and
        // the scan runs again on every call.
        return List.copyOf(found);
    }

    /**
     * The order of these calls fixes the order of categories in all(). Moving a call reorders the
     * listing but does not change what inCategory returns for any single category.
     */
    private static List<CommandForm> assemble() {
        List<CommandForm> all = new ArrayList<>();
        myCases(all);
        bringingAnAction(all);
        evidence(all);
        settlement(all);
        theBar(all);
        theBench(all);
        hearings(all);
        courtrooms(all);
        prison(all);
        administration(all);
        // Freezes the working list, so the mutable list passed to the helpers never escapes this
        // method.
        return List.copyOf(all);
    }

    /** Builds one catalogue entry from its category, keys, material and path. */
    private static CommandForm form(final MenuCategory category, final String label, final String help,
                                    final String item, final PathStep... path) {
        // List.of copies the varargs array into an unmodifiable list and throws on a null step, so
        // a bad path fails while the catalogue is being built.
        return CommandForm.of(category, label, help, item, List.of(path));
    }

    // ===== MY CASES ========================================================

    private static void myCases(List<CommandForm> all) {
        // Uses several help keys in one category, unlike most later helpers, which share a single
        // help key across all their entries.
        MenuCategory here = MenuCategory.MY_CASES;
        // Consists of the bare word "case" alone. The next entry extends that same word with a
        // case value, so both forms start from one node name.
        all.add(form(here, "gui.do.my-cases", "command.help.case", "WRITTEN_BOOK",
                PathStep.word("case")));
        all.add(form(here, "gui.do.case-open", "command.help.case", "WRITTEN_BOOK",
                PathStep.word("case"), PathStep.value(MenuArguments.myCase("id"))));
        // Has two literal words followed by two value steps, the case and then the reason, for
        // four steps in total.
        all.add(form(here, "gui.do.case-withdraw", "command.help.case", "RED_DYE",
                PathStep.word("case"), PathStep.word("withdraw"),
                PathStep.value(MenuArguments.myCase("id")),
                PathStep.value(MenuArguments.reason("reason"))));
        all.add(form(here, "gui.do.appeal", "command.help.appeal", "EMERALD_BLOCK",
                PathStep.word("appeal"), PathStep.value(MenuArguments.myCase("id"))));
        all.add(form(here, "gui.do.retain", "command.help.retain", "BOOK",
                PathStep.word("retain"), PathStep.value(MenuArguments.advocate("lawyer"))));
        // Puts the word "clear" before the advocate value. The plain retain form above has the
        // advocate value directly after "retain".
        all.add(form(here, "gui.do.retain-clear", "command.help.retain", "RED_DYE",
                PathStep.word("retain"), PathStep.word("clear"),
                PathStep.value(MenuArguments.advocate("lawyer"))));
        all.add(form(here, "gui.do.retain-self", "command.help.retain", "PLAYER_HEAD",
                PathStep.word("retain"), PathStep.word("self")));
        all.add(form(here, "gui.do.stats", "command.help.stats", "PLAYER_HEAD",
                PathStep.word("stats")));
        // Has the same label prefix and help key as the stats entry above, and differs only by the
        // trailing player value.
        all.add(form(here, "gui.do.stats-other", "command.help.stats", "PLAYER_HEAD",
                PathStep.word("stats"), PathStep.value(MenuArguments.player("player"))));
    }

    // ===== BRINGING AN ACTION ==============================================

    private static void bringingAnAction(List<CommandForm> all) {
        MenuCategory here = MenuCategory.ACTION;
        // The reason here comes from optionalReason, while sue below uses reason. The two action
        // forms differ in that argument as well as in their middle value.
        all.add(form(here, "gui.do.charge", "command.help.charge", "IRON_SWORD",
                PathStep.word("charge"), PathStep.value(MenuArguments.player("player")),
                PathStep.value(MenuArguments.charge("charge")),
                PathStep.value(MenuArguments.optionalReason("reason"))));
        all.add(form(here, "gui.do.sue", "command.help.sue", "WRITTEN_BOOK",
                PathStep.word("sue"), PathStep.value(MenuArguments.player("player")),
                PathStep.value(MenuArguments.amount("amount")),
                PathStep.value(MenuArguments.reason("reason"))));
    }

    // ===== EVIDENCE & OBJECTIONS ===========================================

    private static void evidence(List<CommandForm> all) {
        MenuCategory here = MenuCategory.EVIDENCE;
        // This help key is shared by every entry in the category, including the objection rulings.
        String help = "command.help.evidence";
        all.add(form(here, "gui.do.evidence-add", help, "PAPER",
                PathStep.word("evidence"), PathStep.word("add"),
                PathStep.value(MenuArguments.myCase("caseId")),
                PathStep.value(MenuArguments.description("description"))));
        all.add(form(here, "gui.do.evidence-exhibit", help, "BOOKSHELF",
                PathStep.word("evidence"), PathStep.word("exhibit"),
                PathStep.value(MenuArguments.myCase("caseId")),
                PathStep.value(MenuArguments.description("description"))));
        // The value stored is whatever scopedBy returns, not the plain form. This entry is scoped
        // by a myCase argument, while the four rulings below use anyCase.
        all.add(form(here, "gui.do.evidence-object", help, "YELLOW_DYE",
                PathStep.word("evidence"), PathStep.word("object"),
                PathStep.value(MenuArguments.exhibit("evidenceId")),
                PathStep.value(MenuArguments.reason("reason")))
                .scopedBy(MenuArguments.myCase("scopeCase")));
        // Places the literal ruling word after the objection value: evidence, objection, the
        // value, then sustain. The overrule entry below follows the same shape.
        all.add(form(here, "gui.do.objection-sustain", help, "LIME_DYE",
                PathStep.word("evidence"), PathStep.word("objection"),
                PathStep.value(MenuArguments.objection("objectionId")), PathStep.word("sustain"))
                .scopedBy(MenuArguments.anyCase("scopeCase")));
        all.add(form(here, "gui.do.objection-overrule", help, "RED_DYE",
                PathStep.word("evidence"), PathStep.word("objection"),
                PathStep.value(MenuArguments.objection("objectionId")), PathStep.word("overrule"))
                .scopedBy(MenuArguments.anyCase("scopeCase")));
        // Uses the word "rule" rather than "exhibit" after "evidence". The admit and exclude
        // entries differ only in the final literal.
        all.add(form(here, "gui.do.evidence-admit", help, "LIME_DYE",
                PathStep.word("evidence"), PathStep.word("rule"),
                PathStep.value(MenuArguments.exhibit("evidenceId")), PathStep.word("admit"))
                .scopedBy(MenuArguments.anyCase("scopeCase")));
        all.add(form(here, "gui.do.evidence-exclude", help, "RED_DYE",
                PathStep.word("evidence"), PathStep.word("rule"),
                PathStep.value(MenuArguments.exhibit("evidenceId")), PathStep.word("exclude"))
                .scopedBy(MenuArguments.anyCase("scopeCase")));
    }

    // ===== SETTLEMENT ======================================================

    private static void settlement(List<CommandForm> all) {
        MenuCategory here = MenuCategory.SETTLEMENT;
        // Every settlement entry starts with "deal", followed by a verb word, and the offer and
        // demand verbs then take a myCase value.
        String help = "command.help.deal";
        // Has the shape word, word, value, word, value: deal, offer, the case, pay, then the
        // amount.
        all.add(form(here, "gui.do.deal-offer-pay", help, "GOLD_INGOT",
                PathStep.word("deal"), PathStep.word("offer"), PathStep.value(MenuArguments.myCase("case")),
                PathStep.word("pay"), PathStep.value(MenuArguments.amount("amount"))));
        all.add(form(here, "gui.do.deal-offer-serve", help, "IRON_BARS",
                PathStep.word("deal"), PathStep.word("offer"), PathStep.value(MenuArguments.myCase("case")),
                PathStep.word("serve"), PathStep.value(MenuArguments.duration("duration"))));
        // The items offer ends on the literal "items" with no value after it, while the items
        // demand below adds a count step.
        all.add(form(here, "gui.do.deal-offer-items", help, "CHEST",
                PathStep.word("deal"), PathStep.word("offer"), PathStep.value(MenuArguments.myCase("case")),
                PathStep.word("items")));
        all.add(form(here, "gui.do.deal-demand-pay", help, "GOLD_INGOT",
                PathStep.word("deal"), PathStep.word("demand"), PathStep.value(MenuArguments.myCase("case")),
                PathStep.word("pay"), PathStep.value(MenuArguments.amount("amount"))));
        all.add(form(here, "gui.do.deal-demand-serve", help, "IRON_BARS",
                PathStep.word("deal"), PathStep.word("demand"), PathStep.value(MenuArguments.myCase("case")),
                PathStep.word("serve"), PathStep.value(MenuArguments.duration("duration"))));
        all.add(form(here, "gui.do.deal-demand-items", help, "CHEST",
                PathStep.word("deal"), PathStep.word("demand"), PathStep.value(MenuArguments.myCase("case")),
                PathStep.word("items"), PathStep.value(MenuArguments.itemCount("count"))));
        all.add(form(here, "gui.do.deal-withdraw", help, "RED_DYE",
                PathStep.word("deal"), PathStep.word("withdraw"), PathStep.value(MenuArguments.myCase("case"))));
        all.add(form(here, "gui.do.deal-accept", help, "LIME_DYE",
                PathStep.word("deal"), PathStep.word("accept"), PathStep.value(MenuArguments.myCase("case"))));
        all.add(form(here, "gui.do.deal-refuse", help, "RED_DYE",
                PathStep.word("deal"), PathStep.word("refuse"), PathStep.value(MenuArguments.myCase("case"))));
        // Ratify and deny take their case through anyCase, unlike the offer, accept and refuse
        // entries, which use myCase.
        all.add(form(here, "gui.do.deal-ratify", help, "GOLDEN_HELMET",
                PathStep.word("deal"), PathStep.word("ratify"), PathStep.value(MenuArguments.anyCase("case"))));
        // Unlike ratify, deny adds a reason value after the case.
        all.add(form(here, "gui.do.deal-deny", help, "RED_DYE",
                PathStep.word("deal"), PathStep.word("deny"), PathStep.value(MenuArguments.anyCase("case")),
                PathStep.value(MenuArguments.reason("reason"))));
    }

    // ===== THE BAR =========================================================

    private static void theBar(List<CommandForm> all) {
        MenuCategory here = MenuCategory.BAR;
        String help = "command.help.lawyer";
        // The meaning of the boolean passed to specialization is set in MenuArguments. The area
        // listing below passes the same value.
        all.add(form(here, "gui.do.lawyer-register", help, "BOOK",
                PathStep.word("lawyer"), PathStep.word("register"),
                PathStep.value(MenuArguments.specialization("specialization", true))));
        all.add(form(here, "gui.do.lawyer-fee", help, "GOLD_INGOT",
                PathStep.word("lawyer"), PathStep.word("fee"), PathStep.value(MenuArguments.amount("amount"))));
        all.add(form(here, "gui.do.lawyer-daily", help, "GOLD_INGOT",
                PathStep.word("lawyer"), PathStep.word("daily"), PathStep.value(MenuArguments.dailyRate("amount"))));
        // The plain listing and the area listing share the words "lawyer list". The area form only
        // adds one trailing value.
        all.add(form(here, "gui.do.lawyer-list", help, "BOOK",
                PathStep.word("lawyer"), PathStep.word("list")));
        all.add(form(here, "gui.do.lawyer-list-area", help, "BOOK",
                PathStep.word("lawyer"), PathStep.word("list"),
                PathStep.value(MenuArguments.specialization("specialization", true))));
        all.add(form(here, "gui.do.lawyer-appeal", help, "EMERALD_BLOCK",
                PathStep.word("lawyer"), PathStep.word("appeal")));
        all.add(form(here, "gui.do.lawyer-vote", help, "LIME_DYE",
                PathStep.word("lawyer"), PathStep.word("vote"), PathStep.value(MenuArguments.advocate("advocate"))));
        // Takes the disbarred player through an advocate argument, while approve and deny below
        // use the general player argument.
        all.add(form(here, "gui.do.lawyer-disbar", help, "RED_DYE",
                PathStep.word("lawyer"), PathStep.word("disbar"), PathStep.value(MenuArguments.advocate("player")),
                PathStep.value(MenuArguments.reason("reason"))));
        all.add(form(here, "gui.do.lawyer-approve", help, "LIME_DYE",
                PathStep.word("lawyer"), PathStep.word("approve"), PathStep.value(MenuArguments.player("player"))));
        all.add(form(here, "gui.do.lawyer-deny", help, "RED_DYE",
                PathStep.word("lawyer"), PathStep.word("deny"), PathStep.value(MenuArguments.player("player")),
                PathStep.value(MenuArguments.reason("reason"))));
    }

    // ===== THE BENCH =======================================================

    private static void theBench(List<CommandForm> all) {
        MenuCategory here = MenuCategory.BENCH;
        // Verdict entries get their own help key, kept apart from the judge entries in the same
        // category.
        String judge = "command.help.judge";
        String verdict = "command.help.verdict";
        all.add(form(here, "gui.do.judge-apply", judge, "GOLDEN_HELMET",
                PathStep.word("judge"), PathStep.word("apply")));
        all.add(form(here, "gui.do.judge-list", judge, "GOLDEN_HELMET",
                PathStep.word("judge"), PathStep.word("list")));
        all.add(form(here, "gui.do.judge-take", judge, "WRITTEN_BOOK",
                PathStep.word("judge"), PathStep.word("take")));
        all.add(form(here, "gui.do.judge-approve", judge, "LIME_DYE",
                PathStep.word("judge"), PathStep.word("approve"), PathStep.value(MenuArguments.player("player"))));
        all.add(form(here, "gui.do.judge-deny", judge, "RED_DYE",
                PathStep.word("judge"), PathStep.word("deny"), PathStep.value(MenuArguments.player("player")),
                PathStep.value(MenuArguments.reason("reason"))));
        all.add(form(here, "gui.do.judge-remove", judge, "RED_DYE",
                PathStep.word("judge"), PathStep.word("remove"), PathStep.value(MenuArguments.player("player")),
                PathStep.value(MenuArguments.reason("reason"))));
        // Has no literal second word, so the case value follows "judge" directly. This is the only
        // judge form here with that shape; every other one puts a word such as apply or deny
        // second.
        all.add(form(here, "gui.do.judge-assign", judge, "GOLDEN_HELMET",
                PathStep.word("judge"), PathStep.value(MenuArguments.anyCase("caseId")),
                PathStep.value(MenuArguments.eligibleJudge("player"))));
        all.add(form(here, "gui.do.verdict-open", verdict, "ENCHANTED_BOOK",
                PathStep.word("verdict"), PathStep.value(MenuArguments.anyCase("caseId"))));
        // Sets the outcome word after the case value, then adds two more values, so the path is
        // five steps long.
        all.add(form(here, "gui.do.verdict-guilty", verdict, "REDSTONE_BLOCK",
                PathStep.word("verdict"), PathStep.value(MenuArguments.anyCase("caseId")), PathStep.word("guilty"),
                PathStep.value(MenuArguments.fine("fine")), PathStep.value(MenuArguments.jailTerm("jailTime"))));
        // Innocent and mistrial end at the outcome word and carry no penalty values.
        all.add(form(here, "gui.do.verdict-innocent", verdict, "EMERALD_BLOCK",
                PathStep.word("verdict"), PathStep.value(MenuArguments.anyCase("caseId")), PathStep.word("innocent")));
        all.add(form(here, "gui.do.verdict-mistrial", verdict, "GRAY_DYE",
                PathStep.word("verdict"), PathStep.value(MenuArguments.anyCase("caseId")), PathStep.word("mistrial")));
    }

    // ===== HEARINGS ========================================================

    private static void hearings(List<CommandForm> all) {
        MenuCategory here = MenuCategory.HEARINGS;
        // The floor help key covers the two floor entries, which sit in this category next to the
        // hearing ones.
        String hearing = "command.help.hearing";
        String floor = "command.help.floor";
        // Start is the only hearing form with a courtroom value. It passes false as the courtroom
        // flag, while the courtroom entries further down pass true.
        all.add(form(here, "gui.do.hearing-start", hearing, "BELL",
                PathStep.word("hearing"), PathStep.word("start"), PathStep.value(MenuArguments.anyCase("caseId")),
                PathStep.value(MenuArguments.courtroom("courtroom", false))));
        all.add(form(here, "gui.do.hearing-end", hearing, "RED_DYE",
                PathStep.word("hearing"), PathStep.word("end"), PathStep.value(MenuArguments.anyCase("caseId"))));
        all.add(form(here, "gui.do.hearing-adjourn", hearing, "YELLOW_DYE",
                PathStep.word("hearing"), PathStep.word("adjourn"), PathStep.value(MenuArguments.anyCase("caseId"))));
        all.add(form(here, "gui.do.hearing-spectate", hearing, "PLAYER_HEAD",
                PathStep.word("hearing"), PathStep.word("spectate"), PathStep.value(MenuArguments.anyCase("caseId"))));
        // Leave carries no case value, unlike the other hearing verbs.
        all.add(form(here, "gui.do.hearing-leave", hearing, "BARRIER",
                PathStep.word("hearing"), PathStep.word("leave")));
        // Gives the floor through a single speaker value after the word. Clear below uses a
        // literal word in that same position instead.
        all.add(form(here, "gui.do.floor-give", floor, "LIME_DYE",
                PathStep.word("floor"), PathStep.value(MenuArguments.speaker("player"))));
        all.add(form(here, "gui.do.floor-clear", floor, "RED_DYE",
                PathStep.word("floor"), PathStep.word("clear")));
    }

    // ===== COURTROOMS ======================================================

    private static void courtrooms(List<CommandForm> all) {
        MenuCategory here = MenuCategory.COURTROOMS;
        String help = "command.help.court";
        all.add(form(here, "gui.do.court-list", help, "LECTERN",
                PathStep.word("court"), PathStep.word("list")));
        all.add(form(here, "gui.do.court-tp", help, "ENDER_PEARL",
                PathStep.word("court"), PathStep.word("tp"),
                PathStep.value(MenuArguments.courtroom("name", true))));
        // Set takes a newName argument rather than the courtroom argument used by tp, seat and
        // delete.
        all.add(form(here, "gui.do.court-set", help, "LECTERN",
                PathStep.word("court"), PathStep.word("set"), PathStep.value(MenuArguments.newName("name"))));
        // Takes two values, the courtroom and then a role, after the words "court seat".
        all.add(form(here, "gui.do.court-seat", help, "OAK_STAIRS",
                PathStep.word("court"), PathStep.word("seat"),
                PathStep.value(MenuArguments.courtroom("name", true)),
                PathStep.value(MenuArguments.courtRole("role"))));
        all.add(form(here, "gui.do.court-delete", help, "RED_DYE",
                PathStep.word("court"), PathStep.word("delete"),
                PathStep.value(MenuArguments.courtroom("name", true))));
    }

    // ===== PRISON ==========================================================

    private static void prison(List<CommandForm> all) {
        MenuCategory here = MenuCategory.PRISON;
        String help = "command.help.jail";
        // Ends at "jail tp". The next entry extends the same words with a cell value.
        all.add(form(here, "gui.do.jail-tp", help, "ENDER_PEARL",
                PathStep.word("jail"), PathStep.word("tp")));
        all.add(form(here, "gui.do.jail-tp-cell", help, "ENDER_PEARL",
                PathStep.word("jail"), PathStep.word("tp"), PathStep.value(MenuArguments.cell("name", true))));
        // Cell management uses three literal words, jail, cell and a verb, before any value.
        all.add(form(here, "gui.do.cell-set", help, "IRON_BARS",
                PathStep.word("jail"), PathStep.word("cell"), PathStep.word("set"),
                PathStep.value(MenuArguments.newName("name"))));
        all.add(form(here, "gui.do.cell-list", help, "IRON_BARS",
                PathStep.word("jail"), PathStep.word("cell"), PathStep.word("list")));
        all.add(form(here, "gui.do.cell-delete", help, "RED_DYE",
                PathStep.word("jail"), PathStep.word("cell"), PathStep.word("delete"),
                PathStep.value(MenuArguments.cell("name", true))));
        // Release and the targeted work form both name their player through the inmate argument.
        all.add(form(here, "gui.do.jail-release", help, "LIME_DYE",
                PathStep.word("jail"), PathStep.word("release"), PathStep.value(MenuArguments.inmate("player"))));
        // The bare work form has no player value. The entry below adds one through inmate.
        all.add(form(here, "gui.do.jail-work", help, "IRON_PICKAXE",
                PathStep.word("jail"), PathStep.word("work")));
        all.add(form(here, "gui.do.jail-work-other", help, "IRON_PICKAXE",
                PathStep.word("jail"), PathStep.word("work"), PathStep.value(MenuArguments.inmate("player"))));
    }

    // ===== ADMINISTRATION ==================================================

    private static void administration(List<CommandForm> all) {
        MenuCategory here = MenuCategory.ADMINISTRATION;
        String admin = "command.help.admin";
        // Every escrow entry starts with the words "admin escrow".
        all.add(form(here, "gui.do.escrow-list", admin, "CHEST",
                PathStep.word("admin"), PathStep.word("escrow"), PathStep.word("list")));
        // Has the value step between the word "resolve" and the literal outcome. Paid and unpaid
        // differ only in that final word.
        all.add(form(here, "gui.do.escrow-paid", admin, "LIME_DYE",
                PathStep.word("admin"), PathStep.word("escrow"), PathStep.word("resolve"),
                PathStep.value(MenuArguments.escrowHold("id")), PathStep.word("paid")));
        all.add(form(here, "gui.do.escrow-unpaid", admin, "RED_DYE",
                PathStep.word("admin"), PathStep.word("escrow"), PathStep.word("resolve"),
                PathStep.value(MenuArguments.escrowHold("id")), PathStep.word("unpaid")));
        // Dismiss takes its case through anyCase and then requires a reason value.
        all.add(form(here, "gui.do.admin-dismiss", admin, "RED_DYE",
                PathStep.word("admin"), PathStep.word("case"), PathStep.word("dismiss"),
                PathStep.value(MenuArguments.anyCase("id")), PathStep.value(MenuArguments.reason("reason"))));
        all.add(form(here, "gui.do.admin-case-list", admin, "WRITTEN_BOOK",
                PathStep.word("admin"), PathStep.word("case"), PathStep.word("list")));
        // Extends the case list path with one state value, and passes true as caseState's flag.
        all.add(form(here, "gui.do.admin-case-state", admin, "CLOCK",
                PathStep.word("admin"), PathStep.word("case"), PathStep.word("list"),
                PathStep.value(MenuArguments.caseState("state", true))));
        // Is filed under administration but uses its own help key instead of the shared admin one.
        all.add(form(here, "gui.do.reload", "command.help.reload", "COMPARATOR",
                PathStep.word("reload")));
    }
}
