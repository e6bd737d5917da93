/*
 * Bundles the court's service objects into one immutable record, so bootstrap code can hand them
 * around as a single value. The compact constructor rejects a null for any of the twenty-seven
 * components when the record is built.
 */
package com.zendalor.bootstrap;

import com.zendalor.listener.MapCellLocator;
import com.zendalor.service.AppealService;
import com.zendalor.service.BillingService;
import com.zendalor.service.CaseClosureService;
import com.zendalor.service.CaseService;
import com.zendalor.service.CourtSessionManager;
import com.zendalor.service.CourtroomService;
import com.zendalor.service.DisciplineService;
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

import java.util.Objects;

/**
 * Several component names differ from their types: movement holds the hearing teleport service,
 * floor the floor-control service, limitation the limitation service and cells the jail cell
 * registry. Callers use those names as accessors, such as movement() and floor(). locator is the
 * only component taken from the listener package rather than the service package.
 */
public record CourtServices(
        EscrowService escrows,
        ReputationService reputations,
        CaseService cases,
        CaseClosureService closures,
        EvidenceService evidence,
        LawyerRegistry lawyers,
        JudgeRegistry judges,
        RetainerService retainers,
        StatsService stats,
        CourtroomService courtrooms,
        LocationBookmarkService bookmarks,
        HearingTeleportService movement,
        FloorControlService floor,
        CourtSessionManager sessions,
        JailCellRegistry cells,
        JailService jail,
        PenaltyService penalties,
        VerdictService verdicts,
        AppealService appeals,
        SettlementService settlements,
        LimitationService limitation,
        DisciplineService discipline,
        MapCellLocator locator,
        GameModeService gameModes,
        WorkService work,
        BillingService billing,
        JudicialFeeService judicialFees) {

    /**
     * Failing here means a service left unwired is caught while the record is assembled, with the
     * component's name in the exception message, instead of at its first use. Adding a component
     * to the record needs a matching check here to keep that rule.
     */
    public CourtServices {
        Objects.requireNonNull(escrows, "escrows");
        Objects.requireNonNull(reputations, "reputations");
        Objects.requireNonNull(cases, "cases");
        Objects.requireNonNull(closures, "closures");
        Objects.requireNonNull(evidence, "evidence");
        Objects.requireNonNull(lawyers, "lawyers");
        Objects.requireNonNull(judges, "judges");
        Objects.requireNonNull(retainers, "retainers");
        Objects.requireNonNull(stats, "stats");
        Objects.requireNonNull(courtrooms, "courtrooms");
        Objects.requireNonNull(bookmarks, "bookmarks");
        Objects.requireNonNull(movement, "movement");
        Objects.requireNonNull(floor, "floor");
        Objects.requireNonNull(sessions, "sessions");
        Objects.requireNonNull(cells, "cells");
        Objects.requireNonNull(jail, "jail");
        Objects.requireNonNull(penalties, "penalties");
        Objects.requireNonNull(verdicts, "verdicts");
        Objects.requireNonNull(appeals, "appeals");
        Objects.requireNonNull(settlements, "settlements");
        Objects.requireNonNull(limitation, "limitation");
        Objects.requireNonNull(discipline, "discipline");
        Objects.requireNonNull(locator, "locator");
        Objects.requireNonNull(gameModes, "gameModes");
        Objects.requireNonNull(work, "work");
        Objects.requireNonNull(billing, "billing");
        Objects.requireNonNull(judicialFees, "judicialFees");
    }
}
