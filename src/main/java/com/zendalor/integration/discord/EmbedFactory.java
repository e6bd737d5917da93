/*
 * Turns three domain events into Discord webhook notices, each a single embed. Every public method
 * renders a localized title and body through the message service, replaces player UUIDs with
 * directory names, and passes the strings, a colour and the current clock time to card. Plain-text
 * serialization flattens each rendered component, so only text reaches the embed.
 */
package com.zendalor.integration.discord;

import com.zendalor.domain.event.DomainEvent;
import com.zendalor.domain.model.Penalty;
import com.zendalor.domain.model.Verdict;
import com.zendalor.gui.GuiLabels;
import com.zendalor.i18n.MessageService;
import com.zendalor.i18n.Placeholders;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.util.Durations;
import com.zendalor.util.MoneyFormat;

import java.time.Clock;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * The colour constants are public, so other code can reuse the same card colours.
 */
public final class EmbedFactory {
   public static final int COLOUR_CASE_OPENED = 5793266;
   public static final int COLOUR_GUILTY = 15548997;
   public static final int COLOUR_INNOCENT = 5763719;
   public static final int COLOUR_MISTRIAL = 16705372;
   public static final int COLOUR_DISBARMENT = 10038562;
   private final MessageService messages;
   private final PlayerDirectory players;
   private final Locale locale;
   private final Clock clock;
   private final MoneyFormat money;

   /**
    * Each dependency is null-checked here, so a missing one fails at construction rather than on
    * the first event.
    */
   public EmbedFactory(MessageService messages, PlayerDirectory players, Locale locale, Clock clock, MoneyFormat money) {
      this.messages = Objects.requireNonNull(messages, "messages");
      this.money = Objects.requireNonNull(money, "money");
      this.players = Objects.requireNonNull(players, "players");
      this.locale = Objects.requireNonNull(locale, "locale");
      this.clock = Objects.requireNonNull(clock, "clock");
   }

   public WebhookMessage caseOpened(DomainEvent.CaseOpened event) {
      Objects.requireNonNull(event, "event");
      String display = event.caseId().display();
      String title = this.render("discord.case-opened.title", Placeholders.of("case", display));
      // The reason placeholder is always filled with the rendered case.view.none text, not with
      // anything from the event; subject renders the key GuiLabels gives for the event type.
      String body = this.render("discord.case-opened.body", Placeholders.of("plaintiff", this.nameOf(event.plaintiff())).with("defendant", this.nameOf(event.defendant())).with("subject", this.render(GuiLabels.nameOf(event.type()), Placeholders.none())).with("reason", this.render("case.view.none", Placeholders.none())));
      return this.card(title, body, COLOUR_CASE_OPENED);
   }

   public WebhookMessage verdict(DomainEvent.VerdictDelivered event) {
      Objects.requireNonNull(event, "event");
      String display = event.caseId().display();
      String title = this.render("discord.verdict.title", Placeholders.of("case", display));
      // The verdict enum picks both the label key and the card colour, so the two always agree.
      String body = this.render("discord.verdict.body", Placeholders.of("defendant", this.nameOf(event.defendant())).with("verdict", this.render(keyFor(event.verdict()), Placeholders.none())).with("judge", this.nameOf(event.judge())).with("penalty", this.sentence(event.penalty())));
      return this.card(title, body, colourFor(event.verdict()));
   }

   public WebhookMessage disbarment(DomainEvent.LawyerDisbarred event) {
      Objects.requireNonNull(event, "event");
      String who = this.nameOf(event.lawyer());
      String title = this.render("discord.disbarment.title", Placeholders.of("player", who));
      // The reason goes into the body as given by the event; unlike the other values it is not
      // looked up as a message key.
      String body = this.render("discord.disbarment.body", Placeholders.of("player", who).with("by", this.nameOf(event.by())).with("reason", event.reason()));
      return this.card(title, body, COLOUR_DISBARMENT);
   }

   private WebhookMessage card(String title, String body, int colour) {
      // The timestamp is the clock's instant when the card is built, not when the event happened,
      // and the footer is rendered again for every card.
      return WebhookMessage.of(WebhookMessage.Embed.of(title, body, colour, this.render("discord.footer", Placeholders.none()), this.clock.instant()));
   }

   private String render(String key, Placeholders values) {
      Component rendered = this.messages.render(this.locale, key, values);
      // Serializing to plain text drops styling such as colours and click actions, which an embed
      // string cannot carry.
      return PlainTextComponentSerializer.plainText().serialize(rendered);
   }

   private String nameOf(UUID player) {
      // When the directory has no name for a player, the UUID string is shown instead, so a
      // placeholder is never left empty.
      return this.players.nameOf(player).orElseGet(player::toString);
   }

   private String sentence(Penalty penalty) {
      // Both amount and duration are formatted before the branch; a fine-only penalty still
      // formats its jail time, but verdict.penalty.fine is the key rendered.
      Placeholders values = Placeholders.of("amount", this.money.format(penalty.fine())).with("duration", Durations.formatCompact(penalty.jailTime()));
      // Order matters: the combined case is tested first, or a penalty with both a fine and jail
      // time would match the fine-only branch.
      if (penalty.hasFine() && penalty.hasJail()) {
         return this.render("verdict.penalty.both", values);
      } else if (penalty.hasFine()) {
         return this.render("verdict.penalty.fine", values);
      } else if (penalty.hasJail()) {
         return this.render("verdict.penalty.jail", values);
      } else {
         return this.render("verdict.penalty.none", Placeholders.none());
      }
   }

   /**
    * These switches have no default branch, so a new Verdict constant needs a case here and in
    * colourFor.
    */
   private static String keyFor(Verdict verdict) {
      return switch (verdict) {
         case GUILTY -> "verdict.guilty";
         case INNOCENT -> "verdict.innocent";
         case MISTRIAL -> "verdict.mistrial";
      };
   }

   private static int colourFor(Verdict verdict) {
      return switch (verdict) {
         case GUILTY -> COLOUR_GUILTY;
         case INNOCENT -> COLOUR_INNOCENT;
         case MISTRIAL -> COLOUR_MISTRIAL;
      };
   }
}
