package com.zendalor.integration.discord;

import com.zendalor.config.DiscordSettings;
import com.zendalor.domain.event.DomainEvent;
import com.zendalor.platform.PluginLog;

import java.time.Clock;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Routes each domain event to a notice and to the channel that should carry it.
 *
 * Nothing here blocks: {@link #dispatch} turns one event into a queued post and
 * returns, and the request itself runs asynchronously in the transport.
 *
 * Event types that are not news are skipped by design.
 */
public final class WebhookDispatcher implements AutoCloseable {

   /** How long shutdown may wait on each channel before it gives up and lets go. */
   public static final Duration FLUSH_TIMEOUT = Duration.ofSeconds(5L);

   private final EmbedFactory embeds;
   private final WebhookTransport transport;
   private final PluginLog log;
   /**
    * null when no webhook is configured for that kind of notice.
    */
   private final @Nullable WebhookChannel caseOpenings;
   private final @Nullable WebhookChannel verdicts;
   private final @Nullable WebhookChannel disbarments;

   public WebhookDispatcher(
      DiscordSettings settings, EmbedFactory embeds, WebhookTransport transport,
      WebhookScheduler scheduler, PluginLog log, Clock clock
   ) {
      Objects.requireNonNull(settings, "settings");
      Objects.requireNonNull(scheduler, "scheduler");
      Objects.requireNonNull(clock, "clock");
      this.embeds = Objects.requireNonNull(embeds, "embeds");
      this.transport = Objects.requireNonNull(transport, "transport");
      this.log = Objects.requireNonNull(log, "log");

      // A missing webhook is a channel that is simply absent.
      this.caseOpenings = channel("case-opening", settings.caseOpeningWebhook(), scheduler, clock);
      this.verdicts = channel("verdict", settings.verdictsWebhook(), scheduler, clock);
      this.disbarments = channel("disbarment", settings.disbarmentsWebhook(), scheduler, clock);
   }

   /**
    * The intake for confirmed facts. An event with no channel, or that is not
    * news at all, is dropped here without formatting a message that would go
    * nowhere.
    */
   public void dispatch(DomainEvent event) {
      Objects.requireNonNull(event, "event");

      // A pattern switch statement must cover every case, so a new DomainEvent subtype will not
      // compile until it is routed or listed as no news.
      switch (event) {
         case DomainEvent.CaseOpened opened ->
            send(this.caseOpenings, () -> this.embeds.caseOpened(opened));
         case DomainEvent.VerdictDelivered delivered ->
            send(this.verdicts, () -> this.embeds.verdict(delivered));
         case DomainEvent.LawyerDisbarred struck ->
            send(this.disbarments, () -> this.embeds.disbarment(struck));
         case DomainEvent.CaseOpening ignored -> noNews();
         case DomainEvent.CaseStateChanged ignored -> noNews();
         case DomainEvent.LawyerLicensed ignored -> noNews();
         case DomainEvent.PlayerJailing ignored -> noNews();
         case DomainEvent.PlayerReleased ignored -> noNews();
      }
   }

   /** {@code true} when at least one channel has a webhook. */
   public boolean isEnabled() {
      return this.caseOpenings != null || this.verdicts != null || this.disbarments != null;
   }

   /** Notices still waiting to leave, across all channels. */
   public int queued() {
      return depth(this.caseOpenings) + depth(this.verdicts) + depth(this.disbarments);
   }

   @Override
   public void close() {
      // All three channels share this one transport, so it is closed once, after
      // each of them has had its chance to drain.
      drain(this.caseOpenings);
      drain(this.verdicts);
      drain(this.disbarments);
      // Closed once, and only after every channel has had its chance to drain.
      this.transport.close();
   }

   private void noNews() {
   }

   private @Nullable WebhookChannel channel(
      String name, Optional<String> url, WebhookScheduler scheduler, Clock clock
   ) {
      // Each channel gets its own queue, rate limit and retry budget, though all three share the
      // one transport.
      return url
         .map(configured -> new WebhookChannel(name, configured, this.transport, scheduler, this.log, clock))
         .orElse(null);
   }

   private static void send(@Nullable WebhookChannel channel, Supplier<WebhookMessage> card) {
      if (channel != null) {
         channel.post(card.get());
      }
   }

   private static int depth(@Nullable WebhookChannel channel) {
      return channel == null ? 0 : channel.queued();
   }

   private static void drain(@Nullable WebhookChannel channel) {
      if (channel != null) {
         channel.awaitDrain(FLUSH_TIMEOUT);
      }
   }
}
