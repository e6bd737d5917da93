/*
 * Checks every form in MenuCatalogue against the /bcc command tree the running server holds. Each
 * form's node path must be usable by an operator. The line rendered from sample answers must then
 * parse to its end and stop on a node that runs. This holds both with every argument answered and
 * with the optional ones removed. sample() supplies one answer per argument kind, and runs() does
 * the Brigadier parse.
 */
package com.zendalor.command.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.gui.ArgumentPicker;
import com.zendalor.gui.StepperViewModel;
import com.zendalor.gui.TextShape;
import com.zendalor.gui.WizardArgument;
import com.zendalor.testing.TestServer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.tree.CommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every menu form against the /bcc tree the plug-in registers in the stand-in server. */
class MenuCatalogueTreeTest {

    /**
     * A fresh directory per test keeps this server's files apart from other tests.
     */
    @TempDir
    Path dir;

    /** What a player would end up giving each argument: a catalogue entry, the stepper's start, or typed text. */
    private static String sample(WizardArgument argument) {
        // The switch has no default, so it compiles only while it covers every picker kind.
        return switch (argument.picker()) {
            // A stepper answers with the token of its starting view, as if the player never moved
            // it.
            case ArgumentPicker.Stepper stepper -> StepperViewModel.from(stepper).token();
            // A WORD shape gets one token. Any other shape gets text with spaces.
            case ArgumentPicker.Typed typed -> typed.shape() == TextShape.WORD ? "Hall_1" : "a long reason";
            case ArgumentPicker.FromCatalogue catalogue -> switch (catalogue.kind()) {
                // Each catalogue kind gets a value of the shape its argument takes. The values
                // need not exist, because only parsing is checked and nothing is executed.
                case MY_CASE, ANY_CASE -> "C-000001";
                case EXHIBIT, OBJECTION, ESCROW_HOLD -> "1";
                case CHARGE -> "theft";
                case SPECIALIZATION -> "criminal-law";
                case COURT_ROLE -> "judge";
                case CASE_STATE -> "open";
                case COURTROOM, CELL -> "Hall_1";
                // Every other catalogue kind falls back to the name alice.
                default -> "alice";
            };
        };
    }

    @Test
    void everyFormNamesNodesOfTheTreeAndRendersALineTheTreeRuns() {
        try (TestServer server = TestServer.start(dir)) {
            server.script("join alice", "op bob", "join bob");
            // bob is the operator, and orElseThrow fails the test if he is not online.
            Player bob = server.server().getOnlinePlayers().stream()
                    .filter(player -> player.getName().equals("bob")).findFirst().orElseThrow();
            // The source supplies only bob as sender and his location, and the remaining methods
            // keep the interface's defaults.
            CommandSourceStack source = new CommandSourceStack() {
                @Override
                public CommandSender getSender() {
                    return bob;
                }

                @Override
                public Location getLocation() {
                    return bob.getLocation();
                }
            };
            CommandDispatcher<CommandSourceStack> tree = server.server().dispatcher();
            // Node names in each form are relative to this bcc child of the root.
            CommandNode<CommandSourceStack> bcc = tree.getRoot().getChild("bcc");

            for (CommandForm form : MenuCatalogue.all()) {
                // labelKey is the failure message, so a failure names the form at fault.
                assertTrue(NodePaths.canUse(bcc, form.nodeNames(), source), form.labelKey());
                Map<String, String> answers = new HashMap<>();
                // Answers are keyed by argument name, one per argument, so every required argument
                // has a value.
                form.arguments().forEach(argument -> answers.put(argument.name(), sample(argument)));
                runs(tree, source, form, answers);
                // Optional answers left blank must still end on a node that runs.
                form.arguments().stream().filter(argument -> !argument.required())
                        .forEach(argument -> answers.remove(argument.name()));
                // The same map is reused, so only the optional answers are gone on this second
                // run.
                runs(tree, source, form, answers);
            }
        }
    }

    private static void runs(CommandDispatcher<CommandSourceStack> tree, CommandSourceStack source,
                             CommandForm form, Map<String, String> answers) {
        // Both runs keep every required answer, so an empty render here fails the test through
        // orElseThrow.
        String line = CommandLine.render(form, answers).orElseThrow();
        ParseResults<CommandSourceStack> parse = tree.parse(line, source);
        // An empty remainder means every word of the line was matched by some node.
        assertEquals("", parse.getReader().getRemaining(), line);
        // A command on the last context shows the line stops where something runs, not partway
        // along a path.
        assertNotNull(parse.getContext().getCommand(), line);
    }
}
