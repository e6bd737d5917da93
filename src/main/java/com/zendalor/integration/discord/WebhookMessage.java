package com.zendalor.integration.discord;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

import org.jspecify.annotations.Nullable;

/**
 * One notice: optional plain {@code content}, a list of {@code embeds}, or both.
 *
 * Names in a case are names players chose. {@code allowed_mentions} with an
 * empty {@code parse} list is sent with every message, so a mention in such a
 * string renders as text and notifies nobody.
 */
public record WebhookMessage(@Nullable String content, List<WebhookMessage.Embed> embeds) {

   /** The most characters written into an embed's {@code description} or the {@code content}. */
   public static final int MAX_DESCRIPTION = 4096;

   /** The most characters written into an embed's {@code title}; longer titles are cut. */
   public static final int MAX_TITLE = 256;

   private static final String ALLOWED_MENTIONS = "\"allowed_mentions\":{\"parse\":[]}";

   public WebhookMessage {
      // The list is copied so the record cannot change afterwards. List.copyOf also rejects null
      // elements.
      embeds = List.copyOf(Objects.requireNonNull(embeds, "embeds"));

      // A message must carry something. Blank content has to be null instead, so embeds-only
      // messages carry no empty content field.
      if (content == null && embeds.isEmpty()) {
         throw new IllegalArgumentException("a webhook message needs content, embeds, or both");
      }

      if (content != null && content.isBlank()) {
         throw new IllegalArgumentException("content must not be blank; use null for embeds only");
      }
   }

   public static WebhookMessage of(WebhookMessage.Embed embed) {
      return new WebhookMessage(null, List.of(Objects.requireNonNull(embed, "embed")));
   }

   public static WebhookMessage text(String text) {
      return new WebhookMessage(Objects.requireNonNull(text, "text"), List.of());
   }

   public Optional<String> message() {
      return Optional.ofNullable(this.content);
   }

   /**
    * Serialises the request body. JSON is written by hand because the post goes to
    * exactly one schema.
    */
   public String toJson() {
      StringBuilder out = new StringBuilder(128);
      // allowed_mentions always comes first, so every body carries it and each later field can
      // start with a comma.
      out.append('{').append(ALLOWED_MENTIONS);

      if (this.content != null) {
         // Content is cut to the same limit as an embed description.
         out.append(",\"content\":").append(Json.quote(truncate(this.content, MAX_DESCRIPTION)));
      }

      if (!this.embeds.isEmpty()) {
         StringJoiner cards = new StringJoiner(",", "[", "]");
         for (WebhookMessage.Embed embed : this.embeds) {
            cards.add(embed.toJson());
         }

         out.append(",\"embeds\":").append(cards);
      }

      return out.append('}').toString();
   }

   static String truncate(String text, int limit) {
      // Cuts by UTF-16 char count: a 5000-char text keeps its first 4096.
      return text.length() <= limit ? text : text.substring(0, limit);
   }

   /**
    * The card a staff member actually reads. {@code title} and {@code description}
    * are cut to their limits rather than sent too long.
    */
   public record Embed(
      String title, String description, int color, @Nullable String footer, @Nullable Instant timestamp
   ) {

      public Embed {
         Objects.requireNonNull(title, "title");
         Objects.requireNonNull(description, "description");
      }

      /**
       * The footer and time are required here, though the record itself allows both to be null.
       */
      public static WebhookMessage.Embed of(String title, String description, int color, String footer, Instant when) {
         return new WebhookMessage.Embed(title, description, color, Objects.requireNonNull(footer, "footer"), Objects.requireNonNull(when, "when"));
      }

      public Optional<String> footerText() {
         return Optional.ofNullable(this.footer);
      }

      public Optional<Instant> occurredAt() {
         return Optional.ofNullable(this.timestamp);
      }

      String toJson() {
         StringBuilder out = new StringBuilder(96);
         out.append("{\"title\":").append(Json.quote(truncate(this.title, MAX_TITLE)))
            .append(",\"description\":").append(Json.quote(truncate(this.description, MAX_DESCRIPTION)))
            .append(",\"color\":").append(this.color);

         if (this.footer != null) {
            out.append(",\"footer\":{\"text\":").append(Json.quote(this.footer)).append('}');
         }

         if (this.timestamp != null) {
            // Instant.toString gives ISO-8601 in UTC with a Z suffix.
            out.append(",\"timestamp\":").append(Json.quote(this.timestamp.toString()));
         }

         return out.append('}').toString();
      }
   }
}
