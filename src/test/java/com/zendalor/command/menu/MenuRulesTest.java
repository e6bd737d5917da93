package com.zendalor.command.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.domain.rules.Result;
import com.zendalor.gui.TextShape;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules the menu's forms rest on: rendering a line, cleaning a typed answer, holding a question. */
class MenuRulesTest {

    private static final UUID ALICE = UUID.randomUUID();

    private static CommandForm form(String labelKey) {
        return MenuCatalogue.all().stream().filter(form -> form.labelKey().equals(labelKey)).findFirst().orElseThrow();
    }

    @Test
    void aLineKeepsWordsAndAnswersInPathOrderAndStopsAtTheFirstBlankOptional() {
        assertEquals(Optional.of("bcc deal offer C-000001 pay 0"),
                CommandLine.render(form("gui.do.deal-offer-pay"), Map.of("case", "C-000001", "amount", "0")));
        CommandForm guilty = form("gui.do.verdict-guilty");
        assertEquals(Optional.of("bcc verdict C-000001 guilty 50 1h"),
                CommandLine.render(guilty, Map.of("caseId", "C-000001", "fine", "50", "jailTime", "1h")));
        // A blank fine ends the line, so the jail term after it is dropped rather than read as a fine.
        assertEquals(Optional.of("bcc verdict C-000001 guilty"),
                CommandLine.render(guilty, Map.of("caseId", "C-000001", "fine", " ", "jailTime", "1h")));
        // A missing required answer gives no line, even when later words are known.
        assertEquals(Optional.empty(), CommandLine.render(guilty, Map.of("fine", "50")));
        assertEquals(Optional.empty(), CommandLine.render(form("gui.do.sue"), Map.of("player", "bob", "amount", "")));
    }

    @Test
    void typedTextIsCleanedThenCheckedForEmptinessLengthAndShapeInThatOrder() {
        assertEquals(Result.ok("main hall"), TextValues.sanitise(TextShape.LINE, " main \t\u0007 hall\n", 9));
        assertEquals(Result.err(TextRejection.EMPTY), TextValues.sanitise(TextShape.WORD, " \u0007\r\n ", 5));
        assertEquals(Result.err(TextRejection.TOO_LONG), TextValues.sanitise(TextShape.LINE, "main halls", 9));
        // An overlong sentence is too long before it is not a word.
        assertEquals(Result.err(TextRejection.TOO_LONG), TextValues.sanitise(TextShape.WORD, "a b c d", 3));
        assertEquals(Result.err(TextRejection.NOT_A_WORD), TextValues.sanitise(TextShape.WORD, "main hall", 32));
        assertEquals(Result.err(TextRejection.NOT_A_WORD), TextValues.sanitise(TextShape.WORD, "hall;", 32));
        assertEquals(Result.ok("Hall_1.b+c-d"), TextValues.sanitise(TextShape.WORD, "Hall_1.b+c-d", 12));
        assertFalse(TextValues.isWord(""));
    }

    @Test
    void aQuestionIsAnsweredOnceAndCancelledByEitherWordInAnyCase() {
        PendingPrompts prompts = new PendingPrompts(Clock.systemUTC(), Duration.ofMinutes(2));
        List<String> filled = new ArrayList<>();
        assertInstanceOf(PendingPrompts.Outcome.NotWaiting.class, prompts.answer(ALICE, "hello"));

        prompts.ask(ALICE, "gui.argument.name", TextShape.WORD, 8, filled::add);
        var rejected = assertInstanceOf(PendingPrompts.Outcome.Rejected.class, prompts.answer(ALICE, "a hall"));
        assertEquals(TextRejection.NOT_A_WORD, rejected.reason());
        // A refused answer ends the question, so the next line is ordinary chat.
        assertFalse(prompts.isWaiting(ALICE));

        prompts.ask(ALICE, "gui.argument.name", TextShape.WORD, 8, filled::add);
        var answered = assertInstanceOf(PendingPrompts.Outcome.Filled.class, prompts.answer(ALICE, "  Hall_1 "));
        assertEquals("Hall_1", answered.value());
        assertTrue(filled.isEmpty(), "answering does not run the continuation itself");
        answered.prompt().onFilled().accept(answered.value());
        assertEquals(List.of("Hall_1"), filled);

        for (String word : List.of(" Cancel ", "#CANCEL")) {
            prompts.ask(ALICE, "gui.argument.reason", TextShape.LINE, 256, filled::add);
            assertInstanceOf(PendingPrompts.Outcome.Cancelled.class, prompts.answer(ALICE, word));
        }
        assertEquals(0, prompts.size());
        assertThrows(IllegalArgumentException.class, () -> new PendingPrompts(Clock.systemUTC(), Duration.ZERO));
    }

    @Test
    void aQuestionLapsesOnlyAfterItsDeadlineAndAskingAgainRestartsIt() {
        MovingClock clock = new MovingClock();
        PendingPrompts prompts = new PendingPrompts(clock, Duration.ofMinutes(2));
        UUID bob = UUID.randomUUID();
        prompts.ask(ALICE, "gui.argument.reason", TextShape.LINE, 256, value -> { });
        prompts.ask(bob, "gui.argument.reason", TextShape.LINE, 256, value -> { });

        clock.advance(Duration.ofSeconds(60));
        prompts.ask(bob, "gui.argument.name", TextShape.WORD, 32, value -> { });
        clock.advance(Duration.ofSeconds(60));
        // Exactly at the deadline the question still stands.
        assertEquals(List.of(), prompts.sweep());
        clock.advance(Duration.ofMillis(1));
        List<PendingPrompts.Lapsed> lapsed = prompts.sweep();
        assertEquals(1, lapsed.size());
        assertEquals(ALICE, lapsed.get(0).player());
        assertFalse(prompts.isWaiting(ALICE));
        assertTrue(prompts.isWaiting(bob));

        clock.advance(Duration.ofSeconds(60));
        var late = assertInstanceOf(PendingPrompts.Outcome.Expired.class, prompts.answer(bob, "Hall_1"));
        assertEquals("gui.argument.name", late.prompt().labelKey());
        assertEquals(List.of(), prompts.sweep());
    }

    /** A clock the test moves by hand. */
    private static final class MovingClock extends Clock {
        private Instant now = Instant.parse("2025-01-01T00:00:00Z");

        void advance(Duration by) {
            now = now.plus(by);
        }

        @Override
        public Instant instant() {
            return now;
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }
    }
}
