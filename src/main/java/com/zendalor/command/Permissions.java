package com.zendalor.command;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The permission nodes declared by ZendaLor, named and collected in one place. */
public final class Permissions {

  /** Wildcard node for the player permissions. */
  public static final String PLAYER_ALL = "zendalor.player.*";

  /** Wildcard node for the staff permissions. */
  public static final String STAFF_ALL = "zendalor.staff.*";

  /** {@code /bcc lawyer register}. */
  public static final String LAWYER_REGISTER = "zendalor.lawyer.register";

  /** {@code /bcc lawyer fee} and {@code /bcc lawyer daily}. */
  public static final String LAWYER_FEE = "zendalor.lawyer.fee";

  /** {@code /bcc lawyer list} and the bar directory screen. */
  public static final String LAWYER_LIST = "zendalor.lawyer.list";

  /** {@code /bcc lawyer appeal}: petition against one's own suspension. */
  public static final String LAWYER_APPEAL = "zendalor.lawyer.appeal";

  /** {@code /bcc lawyer vote}: vote to lift an advocate's suspension. */
  public static final String LAWYER_VOTE = "zendalor.lawyer.vote";

  /** {@code /bcc menu}. */
  public static final String MENU = "zendalor.menu";

  /** Filing a claim. */
  public static final String SUE = "zendalor.sue";

  /** Viewing cases, including the own-cases screen of the menu. */
  public static final String CASE_VIEW = "zendalor.case.view";

  /** Retaining an advocate. */
  public static final String RETAIN = "zendalor.retain";

  /** Adding evidence. */
  public static final String EVIDENCE_ADD = "zendalor.evidence.add";

  /** Objecting to evidence. */
  public static final String EVIDENCE_OBJECT = "zendalor.evidence.object";

  /** Spectating a hearing. */
  public static final String HEARING_SPECTATE = "zendalor.hearing.spectate";

  /** Leaving a hearing. */
  public static final String HEARING_LEAVE = "zendalor.hearing.leave";

  /** Reading one's own stats. */
  public static final String STATS_SELF = "zendalor.stats.self";

  /** Filing an appeal. */
  public static final String APPEAL = "zendalor.appeal";

  /** Withdrawing one's own case. */
  public static final String CASE_WITHDRAW = "zendalor.case.withdraw";

  /** Offering a deal. */
  public static final String DEAL = "zendalor.deal";

  /** Notifications. */
  public static final String NOTIFY = "zendalor.notify";

  /** Listing the courts. */
  public static final String COURT_LIST = "zendalor.court.list";

  /** Teleporting to a court. */
  public static final String COURT_TP = "zendalor.court.tp";

  /** Teleporting to the jail. */
  public static final String JAIL_TP = "zendalor.jail.tp";

  /** Working in jail. */
  public static final String JAIL_WORK = "zendalor.jail.work";

  /** Filing a charge. */
  public static final String CHARGE = "zendalor.charge";

  /** Acting as a judge. */
  public static final String JUDGE = "zendalor.judge";

  /** Ruling on evidence. */
  public static final String EVIDENCE_RULE = "zendalor.evidence.rule";

  /** Entering a verdict. */
  public static final String VERDICT = "zendalor.verdict";

  /** The floor in a hearing. */
  public static final String FLOOR = "zendalor.floor";

  /** Starting a hearing. */
  public static final String HEARING_START = "zendalor.hearing.start";

  /** Administering the bar: approving and denying lawyer applications. */
  public static final String BAR_ADMIN = "zendalor.bar.admin";

  /** Applying for the bench. */
  public static final String BENCH_APPLY = "zendalor.bench.apply";

  /** Listing the bench, including the judge roll screen of the menu. */
  public static final String BENCH_LIST = "zendalor.bench.list";

  /** Taking a seat on the bench. */
  public static final String BENCH_TAKE = "zendalor.bench.take";

  /** Administering the bench. */
  public static final String BENCH_ADMIN = "zendalor.bench.admin";

  /** Ratifying a deal. */
  public static final String DEAL_RATIFY = "zendalor.deal.ratify";

  /** {@code /bcc lawyer disbar}: disbar another advocate. */
  public static final String LAWYER_DISBAR = "zendalor.lawyer.disbar";

  /** Setting up courts. */
  public static final String COURT_SET = "zendalor.court.set";

  /** Managing the jail. Not release: that is {@link #JAIL_RELEASE}. */
  public static final String JAIL_MANAGE = "zendalor.jail.manage";

  /** Releasing inmates. */
  public static final String JAIL_RELEASE = "zendalor.jail.release";

  /** Reading someone else's stats. */
  public static final String STATS_OTHER = "zendalor.stats.other";

  /** Reviewing escrow. */
  public static final String ADMIN_ESCROW = "zendalor.admin.escrow";

  /** Staff access to any case. */
  public static final String ADMIN_CASE = "zendalor.admin.case";

  /** Reloading the plugin. */
  public static final String RELOAD = "zendalor.reload";

  /** Bypassing game mode restrictions. */
  public static final String GAMEMODE_BYPASS = "zendalor.gamemode.bypass";

  /**
   * Literal String constants are set before any other static field, so all of them are visible
   * here. A public String field given a non-constant initializer must be declared above this line,
   * or it is collected as null.
   */
  private static final Set<String> ALL = collect();

  /**
   * Holds constants only and is never instantiated.
   */
  private Permissions() {}

  /**
   * Every permission node declared in this class, read from its public String fields
   * rather than listed a second time.
   *
   * @return all permission nodes
   */
  public static Set<String> all() {
    // Returns the same unmodifiable set on every call, built once when the class is initialized.
    return ALL;
  }

  private static Set<String> collect() {
    // Duplicate values collapse to one entry. Iteration follows getDeclaredFields, whose order the
    // JDK does not specify, so callers must not rely on declaration order.
    Set<String> nodes = new LinkedHashSet<>();
    for (Field field : Permissions.class.getDeclaredFields()) {
      // Only public String fields count. The wildcard nodes are included, and ALL itself is
      // skipped because it is private and a Set.
      if (!Modifier.isPublic(field.getModifiers()) || field.getType() != String.class) {
        continue;
      }
      try {
        // The field is static, so the receiver is null.
        nodes.add((String) field.get(null));
      } catch (IllegalAccessException unreachable) {
        // A public field of this class is always readable.
        throw new IllegalStateException("cannot read " + field.getName(), unreachable);
      }
    }
    return Collections.unmodifiableSet(nodes);
  }
}
