/*
 * Checks JailRestrictionPolicy for a jailed player. Each JailAction is refused with its own
 * message key, and each jail switch turns off only its own action. A WorkExemption can excuse
 * breaking or interacting when it accepts the block and task, and a command passes only when its
 * root is allowed. A refusal is an Optional holding the message key, empty when the action may go
 * ahead, and FREE is refused in none of these cases. Each test uses its own JailFixture and its
 * default settings unless it swaps them.
 */
package com.zendalor.listener;

import static com.zendalor.listener.JailFixture.FREE;
import static com.zendalor.listener.JailFixture.INMATE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zendalor.domain.model.BlockPosition;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JailRestrictionPolicyTest {

    @TempDir
    Path dir;

    /**
     * Both contexts name stone at SPOT and differ only in the task, "mine" or none, so the
     * exemption alone tells them apart.
     */
    private static final BlockPosition SPOT = new BlockPosition("world", 1, 64, 1);
    private static final WorkContext STONE_WITH_TOOL = new WorkContext("minecraft:stone", SPOT, "mine");
    private static final WorkContext STONE_BARE_HANDED = new WorkContext("minecraft:stone", SPOT, null);
    /** Only stone broken with the "mine" tool is work. */
    private static final WorkExemption MINE = (inmate, block, at, task) -> "mine".equals(task)
            && block.equals("minecraft:stone");

    /**
     * Wraps a message key the way the policy reports a refusal, so expectations read as keys.
     */
    private static Optional<String> refused(String key) {
        return Optional.of(key);
    }

    @Test
    void onlyAssignedWorkIsExemptFromTheBuildAndInteractBans() {
        try (JailFixture fixture = new JailFixture(dir)) {
            JailRestrictionPolicy policy = new JailRestrictionPolicy(fixture.jail, fixture.settings::get, MINE);
            // Stone broken with the mine task counts as work, so neither break nor interact is
            // refused.
            assertEquals(Optional.empty(), policy.refusalForBreak(INMATE, STONE_WITH_TOOL));
            assertEquals(refused("jail.blocked.build"), policy.refusalForBreak(INMATE, STONE_BARE_HANDED));
            assertEquals(Optional.empty(), policy.refusalForInteract(INMATE, STONE_WITH_TOOL));
            assertEquals(refused("jail.blocked.interact"), policy.refusalForInteract(INMATE, STONE_BARE_HANDED));
            // With no context at all, the interact ban still applies.
            assertEquals(refused("jail.blocked.interact"), policy.refusalForInteract(INMATE, null));
            assertEquals(Optional.empty(), policy.refusalForBreak(FREE, STONE_BARE_HANDED));
            assertEquals(Optional.empty(), policy.refusalForInteract(FREE, null));
            // Without an exemption nothing is work.
            assertEquals(refused("jail.blocked.build"),
                    new JailRestrictionPolicy(fixture.jail, fixture.settings::get).refusalForBreak(INMATE, STONE_WITH_TOOL));
        }
    }

    @Test
    void eachSwitchGuardsItsOwnActionOnly() {
        try (JailFixture fixture = new JailFixture(dir)) {
            JailRestrictionPolicy policy = new JailRestrictionPolicy(fixture.jail, fixture.settings::get, MINE);
            // With default settings every action is refused for INMATE under its own key and none
            // for FREE; action::name labels any failure with the action.
            for (JailAction action : JailAction.values()) {
                assertEquals(refused(action.refusalKey()), policy.refusalFor(INMATE, action), action::name);
                assertEquals(Optional.empty(), policy.refusalFor(FREE, action), action::name);
            }
            // Switching off block-build and block-drop lifts exactly those bans, while pickup
            // stays refused.
            fixture.settings.set(JailFixture.settings("jail:\n  block-build: false\n  block-drop: false\n"));
            assertEquals(Optional.empty(), policy.refusalForBreak(INMATE, STONE_BARE_HANDED));
            assertEquals(Optional.empty(), policy.refusalFor(INMATE, JailAction.BUILD));
            assertEquals(Optional.empty(), policy.refusalFor(INMATE, JailAction.DROP));
            assertEquals(refused("jail.blocked.pickup"), policy.refusalFor(INMATE, JailAction.PICKUP));
        }
    }

    @Test
    void onlyAllowedCommandRootsPassWhateverTheirCaseOrNamespace() {
        try (JailFixture fixture = new JailFixture(dir)) {
            JailRestrictionPolicy policy = new JailRestrictionPolicy(fixture.jail, fixture.settings::get, MINE);
            // The roots bcc and msg pass, the second despite leading spaces, capitals and a
            // namespace; tpa is refused.
            assertEquals(Optional.empty(), policy.refusalForCommand(INMATE, "/bcc jail work"));
            assertEquals(Optional.empty(), policy.refusalForCommand(INMATE, "  /Essentials:MSG bob hi"));
            assertEquals(refused("jail.blocked.command"), policy.refusalForCommand(INMATE, "/tpa bob"));
            assertEquals(Optional.empty(), policy.refusalForCommand(FREE, "/tpa bob"));
            // /bccx is refused, so the root must equal an allowed one rather than start with it; a
            // bare slash leaves an empty root, also refused.
            assertEquals(refused("jail.blocked.command"), policy.refusalForCommand(INMATE, "/bccx"));
            assertEquals(refused("jail.blocked.command"), policy.refusalForCommand(INMATE, "/"));
        }
        // commandRoot trims leading space, strips one slash, keeps the first word, drops the part
        // before the first colon and lowercases. So "  /Minecraft:TP Steve" gives "tp", "//wand"
        // keeps one slash, and "a:b:c" keeps "b:c".
        assertEquals("tp", JailRestrictionPolicy.commandRoot("  /Minecraft:TP Steve"));
        assertEquals("/wand", JailRestrictionPolicy.commandRoot("//wand"));
        assertEquals("b:c", JailRestrictionPolicy.commandRoot("a:b:c"));
    }
}
