/*
 * Checks GameModePolicy.rule, which, judging by the cases, takes whether adventure is warranted,
 * the current mode, the mode held for the player (null when none) and a bypass flag, and answers
 * one of four rulings. It also checks warrantsAdventure, which consults the jail and the live
 * adventure-mode setting. Each test builds the policy over a fresh JailFixture, a CourtroomService
 * on the same database and the fixture's settings.
 */
package com.zendalor.listener;

import static com.zendalor.domain.model.PlayMode.ADVENTURE;
import static com.zendalor.domain.model.PlayMode.CREATIVE;
import static com.zendalor.domain.model.PlayMode.SPECTATOR;
import static com.zendalor.domain.model.PlayMode.SURVIVAL;
import static com.zendalor.listener.GameModePolicy.Ruling.FORGET;
import static com.zendalor.listener.GameModePolicy.Ruling.RESTORE;
import static com.zendalor.listener.GameModePolicy.Ruling.TAKE;
import static com.zendalor.listener.GameModePolicy.Ruling.UNAFFECTED;
import static com.zendalor.listener.JailFixture.FREE;
import static com.zendalor.listener.JailFixture.INMATE;
import static com.zendalor.listener.JailFixture.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.service.CourtroomService;
import com.zendalor.storage.dao.CourtroomDao;

import java.nio.file.Path;
import java.time.Clock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameModePolicyTest {

    @TempDir
    Path dir;

    /**
     * The courtroom service shares the fixture's database and log; settings are read live so a
     * test can switch them.
     */
    private static GameModePolicy policy(JailFixture fixture) {
        return new GameModePolicy(fixture.jail,
                new CourtroomService(fixture.database, new CourtroomDao(), JailFixture.LOG, Clock.systemUTC()),
                fixture.settings::get);
    }

    @Test
    void aHeldModeIsKeptWhileWarrantedAndGivenBackAfterwardsWhateverTheBypass() {
        try (JailFixture fixture = new JailFixture(dir)) {
            GameModePolicy policy = policy(fixture);
            // While warranted and already in adventure with survival held, nothing changes. Once
            // no longer warranted, the held survival is given back, and the bypass flag does not
            // prevent it.
            assertEquals(UNAFFECTED, policy.rule(true, ADVENTURE, SURVIVAL, false));
            assertEquals(RESTORE, policy.rule(false, ADVENTURE, SURVIVAL, false));
            assertEquals(RESTORE, policy.rule(false, ADVENTURE, SURVIVAL, true));
            // Someone who went creative meanwhile is no longer ours to give back to.
            assertEquals(FORGET, policy.rule(true, CREATIVE, SURVIVAL, false));
            // Spectator likewise drops the held mode, here with no warrant at all.
            assertEquals(FORGET, policy.rule(false, SPECTATOR, SURVIVAL, false));
        }
    }

    @Test
    void onlyAWarrantedUnexemptedSurvivorIsTaken() {
        try (JailFixture fixture = new JailFixture(dir)) {
            GameModePolicy policy = policy(fixture);
            // With nothing held, only warranted survival without bypass is taken. Bypass, a mode
            // other than survival, or no warrant each leave the player unaffected.
            assertEquals(TAKE, policy.rule(true, SURVIVAL, null, false));
            assertEquals(UNAFFECTED, policy.rule(true, SURVIVAL, null, true));
            assertEquals(UNAFFECTED, policy.rule(true, CREATIVE, null, false));
            assertEquals(UNAFFECTED, policy.rule(true, ADVENTURE, null, false));
            assertEquals(UNAFFECTED, policy.rule(false, SURVIVAL, null, false));
        }
    }

    @Test
    void jailWarrantsAdventureAnywhereWhileTheSettingAsksForIt() {
        try (JailFixture fixture = new JailFixture(dir)) {
            GameModePolicy policy = policy(fixture);
            // The inmate is warranted 500 blocks from the cell, so location plays no part in the
            // answer.
            assertTrue(policy.warrantsAdventure(INMATE, at(500, 64, 500)));
            assertFalse(policy.warrantsAdventure(FREE, at(0, 64, 0)));
            // Turning adventure-mode off withdraws the warrant even for the jailed inmate.
            fixture.settings.set(JailFixture.settings("jail:\n  adventure-mode: false\n"));
            assertFalse(policy.warrantsAdventure(INMATE, at(0, 64, 0)));
        }
    }
}
