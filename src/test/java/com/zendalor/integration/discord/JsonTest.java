package com.zendalor.integration.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;

import org.junit.jupiter.api.Test;

/** Player-chosen text never closes a JSON string early or breaks a line of the body. */
class JsonTest {

    @Test
    void quotesBackslashesAndControlCharactersAreEscapedAndTheRestKept() {
        assertEquals("\"say \\\"hi\\\" C:\\\\ é\\n\\r\\t\\b\\f\\u0000\\u001f <@everyone>\"",
                Json.quote("say \"hi\" C:\\ é\n\r\t\b\f\u0000\u001f <@everyone>"));
    }

    @Test
    void aCardCarriesItsEscapedFieldsAndNoMentions() {
        WebhookMessage card = WebhookMessage.of(WebhookMessage.Embed.of("Case \"1\"", "a\nb", 7, "f\\",
                Instant.parse("2025-03-01T12:00:00Z")));
        assertEquals("{\"allowed_mentions\":{\"parse\":[]},\"embeds\":[{\"title\":\"Case \\\"1\\\"\",\"description\":\"a\\nb\","
                + "\"color\":7,\"footer\":{\"text\":\"f\\\\\"},\"timestamp\":\"2025-03-01T12:00:00Z\"}]}", card.toJson());
    }
}
