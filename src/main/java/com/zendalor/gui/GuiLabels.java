package com.zendalor.gui;

import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CaseType;
import com.zendalor.domain.model.CourtRole;
import com.zendalor.domain.model.EscrowPurpose;
import com.zendalor.domain.model.EscrowState;
import com.zendalor.domain.model.EvidenceStatus;
import com.zendalor.domain.model.JudgeStatus;
import com.zendalor.domain.model.LawyerStatus;
import com.zendalor.domain.model.ReleaseReason;
import com.zendalor.domain.model.Verdict;

import java.util.Objects;

/**
 * The GUI message key, or glyph material, a domain value is shown with.
 *
 * <p>View-models carry the enum; the screen turns it into a GUI <em>key</em> here, and {@link
 * GuiRenderer} resolves that key per player.
 *
 * <p>Each match is an exhaustive switch over the enum, so every value has a key.
 */
public final class GuiLabels {

  /**
   * Static lookups only; not instantiable.
   */
  private GuiLabels() {}

  /**
   * The GUI key for an evidence submission status: {@code SUBMITTED}/{@code ADMITTED}/{@code
   * EXCLUDED}.
   *
   * @param status the status, never {@code null}
   * @return a {@code gui.status.*} key, never {@code null}
   */
  public static String forEvidenceStatus(EvidenceStatus status) {
    Objects.requireNonNull(status, "status");
    // Switching on a null enum would throw anyway, but requireNonNull makes the failure name the
    // argument. None of these switches has a default branch, so adding an enum constant stops
    // compilation here until it gets a key.
    return switch (status) {
      case SUBMITTED -> "gui.status.submitted";
      case ADMITTED -> "gui.status.admitted";
      case EXCLUDED -> "gui.status.excluded";
    };
  }

  /**
   * The GUI key for a courtroom seat role: {@code JUDGE}, the two parties, {@code DEFENDANT},
   * {@code WITNESS} or {@code SPECTATOR}.
   *
   * @param role the seat role, never {@code null}
   * @return a {@code court.role.*} key, never {@code null}
   */
  public static String nameOf(CourtRole role) {
    Objects.requireNonNull(role, "role");
    return switch (role) {
      // PROSECUTION and DEFENSE are seat roles here. CaseSide has its own case.side.* keys for the
      // same words, and changing one family does not change the other.
      case JUDGE -> "court.role.judge";
      case PROSECUTION -> "court.role.prosecution";
      case DEFENSE -> "court.role.defense";
      case DEFENDANT -> "court.role.defendant";
      case WITNESS -> "court.role.witness";
      case SPECTATOR -> "court.role.spectator";
    };
  }

  /**
   * The GUI key for a lawyer's {@code ACTIVE}/{@code SUSPENDED}/{@code DISBARRED}/{@code
   * PENDING} status.
   *
   * @param status the lawyer's status, never {@code null}
   * @return a {@code lawyer.status.*} key, never {@code null}
   */
  public static String nameOf(LawyerStatus status) {
    Objects.requireNonNull(status, "status");
    return switch (status) {
      case ACTIVE -> "lawyer.status.active";
      case SUSPENDED -> "lawyer.status.suspended";
      case DISBARRED -> "lawyer.status.disbarred";
      case PENDING -> "lawyer.status.pending";
    };
  }

  /**
   * The GUI key for an escrow's {@code HELD}/{@code RELEASED}/{@code REFUNDED}/{@code ABORTED}/…
   * state.
   *
   * @param state the state, never {@code null}
   * @return an {@code escrow.state.*} key, never {@code null}
   */
  public static String nameOf(EscrowState state) {
    Objects.requireNonNull(state, "state");
    return switch (state) {
      case RESERVED -> "escrow.state.reserved";
      case HELD -> "escrow.state.held";
      case RELEASING -> "escrow.state.releasing";
      case RELEASED -> "escrow.state.released";
      case REFUNDING -> "escrow.state.refunding";
      case REFUNDED -> "escrow.state.refunded";
      case ABORTED -> "escrow.state.aborted";
      // Keys are the constant name in lower case with underscores turned into hyphens. For
      // example, NEEDS_REVIEW becomes needs-review, and the message entries must use that
      // spelling.
      case NEEDS_REVIEW -> "escrow.state.needs-review";
    };
  }

  /**
   * The GUI key for a court verdict: {@code GUILTY}, {@code INNOCENT} or {@code MISTRIAL}.
   *
   * @param verdict the verdict, never {@code null}
   * @return a {@code verdict.*} key, never {@code null}
   */
  public static String forVerdict(Verdict verdict) {
    Objects.requireNonNull(verdict, "verdict");
    return switch (verdict) {
      case GUILTY -> "verdict.guilty";
      case INNOCENT -> "verdict.innocent";
      case MISTRIAL -> "verdict.mistrial";
    };
  }

  /**
   * The GUI key for an evidence status: {@code SUBMITTED}/{@code ADMITTED}/{@code EXCLUDED}.
   *
   * <p>A separate family from the {@code gui.status.*} keys of {@link #forEvidenceStatus}.
   *
   * @param status the status, never {@code null}
   * @return an {@code evidence.status.*} key, never {@code null}
   */
  public static String nameOf(EvidenceStatus status) {
    // Covers the same three statuses as forEvidenceStatus but uses the evidence.status.* family.
    // Both families need message entries, and editing one leaves the other as it was.
    Objects.requireNonNull(status, "status");
    return switch (status) {
      case SUBMITTED -> "evidence.status.submitted";
      case ADMITTED -> "evidence.status.admitted";
      case EXCLUDED -> "evidence.status.excluded";
    };
  }

  /**
   * The GUI key for an escrow's {@code license-fee}/{@code retainer}/{@code appeal-fee}/{@code
   * settlement} purpose.
   *
   * @param purpose the escrow's purpose, never {@code null}
   * @return an {@code escrow.purpose.*} key, never {@code null}
   */
  public static String nameOf(EscrowPurpose purpose) {
    Objects.requireNonNull(purpose, "purpose");
    return switch (purpose) {
      case LICENSE_FEE -> "escrow.purpose.license-fee";
      case RETAINER -> "escrow.purpose.retainer";
      case APPEAL_FEE -> "escrow.purpose.appeal-fee";
      case SETTLEMENT -> "escrow.purpose.settlement";
    };
  }

  /**
   * The GUI key for a case stage: {@code OPEN}/{@code SCHEDULED}/{@code IN_HEARING}/{@code
   * AWAITING_VERDICT}/{@code CLOSED}/{@code ARCHIVED}.
   *
   * @param state the stage, never {@code null}
   * @return a {@code case.state.*} key, never {@code null}
   */
  public static String nameOf(CaseState state) {
    Objects.requireNonNull(state, "state");
    return switch (state) {
      case OPEN -> "case.state.open";
      case SCHEDULED -> "case.state.scheduled";
      case IN_HEARING -> "case.state.in-hearing";
      case AWAITING_VERDICT -> "case.state.awaiting-verdict";
      case CLOSED -> "case.state.closed";
      case ARCHIVED -> "case.state.archived";
    };
  }

  /**
   * The GUI key for a case type: {@code PENAL} or {@code CIVIL}.
   *
   * @param type the case's type, never {@code null}
   * @return a {@code case.type.*} key, never {@code null}
   */
  public static String nameOf(CaseType type) {
    Objects.requireNonNull(type, "type");
    return switch (type) {
      case PENAL -> "case.type.penal";
      case CIVIL -> "case.type.civil";
    };
  }

  /**
   * The GUI key for a {@code PROSECUTION}/{@code DEFENSE} side.
   *
   * @param side the side, never {@code null}
   * @return a {@code case.side.*} key, never {@code null}
   */
  public static String nameOf(CaseSide side) {
    Objects.requireNonNull(side, "side");
    return switch (side) {
      case PROSECUTION -> "case.side.prosecution";
      case DEFENSE -> "case.side.defense";
    };
  }

  /**
   * The GUI key for a jail release's reason: {@code EXPIRED}/{@code PARDONED}/{@code APPEAL}/{@code
   * CELL_LOST}.
   *
   * @param reason the reason the stay ended, never {@code null}
   * @return a {@code jail.release-reason.*} key, never {@code null}
   */
  public static String nameOf(ReleaseReason reason) {
    Objects.requireNonNull(reason, "reason");
    return switch (reason) {
      case EXPIRED -> "jail.release-reason.expired";
      case PARDONED -> "jail.release-reason.pardoned";
      case APPEAL -> "jail.release-reason.appeal";
      case CELL_LOST -> "jail.release-reason.cell-lost";
    };
  }

  /**
   * The GUI key for a judge's {@code PENDING}/{@code ACTIVE}/{@code REMOVED} status.
   *
   * @param status the status, never {@code null}
   * @return a {@code judge.status.*} key, never {@code null}
   */
  public static String nameOf(JudgeStatus status) {
    Objects.requireNonNull(status, "status");
    return switch (status) {
      case PENDING -> "judge.status.pending";
      case ACTIVE -> "judge.status.active";
      case REMOVED -> "judge.status.removed";
    };
  }

  /**
   * The GUI key for a verdict button: {@code gui.item.verdict-guilty}/{@code
   * verdict-innocent}/{@code verdict-mistrial}.
   *
   * <p>Its own family, distinct from the {@code verdict.*} labels of {@link #forVerdict}.
   *
   * @param verdict the verdict the button returns, never {@code null}
   * @return a {@code gui.item.verdict-*} key, never {@code null}
   */
  public static String buttonFor(Verdict verdict) {
    // Button keys sit under gui.item, apart from the verdict.* labels, so a button can be worded
    // differently from the verdict it records.
    Objects.requireNonNull(verdict, "verdict");
    return switch (verdict) {
      case GUILTY -> "gui.item.verdict-guilty";
      case INNOCENT -> "gui.item.verdict-innocent";
      case MISTRIAL -> "gui.item.verdict-mistrial";
    };
  }

  /**
   * The glyph material a verdict button rests on.
   *
   * @param verdict the verdict, never {@code null}
   * @return a Bukkit material constant, never {@code null}
   */
  public static String materialFor(Verdict verdict) {
    // Returns a material name, not a Material. ItemBuilder.of(String) resolves it and draws a name
    // that does not resolve as ItemBuilder.FALLBACK.
    Objects.requireNonNull(verdict, "verdict");
    return switch (verdict) {
      case GUILTY -> GuiMaterials.GUILTY;
      case INNOCENT -> GuiMaterials.INNOCENT;
      case MISTRIAL -> GuiMaterials.MISTRIAL;
    };
  }

  /**
   * The glyph material for a submission's {@link EvidenceStatus}.
   *
   * @param status the status, never {@code null}
   * @return a Bukkit material constant, never {@code null}
   */
  public static String materialFor(EvidenceStatus status) {
    // Reuses the shared status palette: submitted maps to PENDING, admitted to YES and excluded to
    // NO.
    Objects.requireNonNull(status, "status");
    return switch (status) {
      case SUBMITTED -> GuiMaterials.PENDING;
      case ADMITTED -> GuiMaterials.YES;
      case EXCLUDED -> GuiMaterials.NO;
    };
  }
}
