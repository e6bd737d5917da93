package com.zendalor.service;

import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.storage.dao.CaseLawyerDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Works out which side of a case a player argues for, either as a party or as retained counsel,
 * and whose account that side settles with.
 */
public final class Representation {

    private final CaseLawyerDao retainers;

    public Representation(CaseLawyerDao retainers) {
        this.retainers = Objects.requireNonNull(retainers, "retainers");
    }

    /** The side {@code player} argues for, whether they are the party or their retained mouthpiece. */
    public Optional<CaseSide> sideOf(Connection connection, CourtCase courtCase, UUID player)
            throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(courtCase, "courtCase");
        Objects.requireNonNull(player, "player");

        // Being a party wins over any retainer row; the DAO is only asked for players who are not
        // parties.
        Optional<CaseSide> party = courtCase.sideOf(player);
        if (party.isPresent()) {
            return party;
        }
        // Empty when the player is neither a party nor retained on this case.
        return retainers.find(connection, courtCase.id(), player).map(CaseLawyerDao.Retainer::side);
    }

    /**
     * The account an award for {@code player}'s side settles with. For a party that is the
     * player themselves; for a representative it is the client they speak for. Empty when the player is
     * not on the case at all.
     */
    public Optional<UUID> principalOf(Connection connection, CourtCase courtCase, UUID player)
            throws SQLException {
        return sideOf(connection, courtCase, player)
                .map(side -> side == CaseSide.PROSECUTION ? courtCase.plaintiff() : courtCase.defendant());
    }
}
