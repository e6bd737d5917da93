package com.zendalor.integration.discord;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jspecify.annotations.Nullable;

/**
 * The real pipe, built on the HTTP client the JDK ships, so no webhook library
 * is needed.
 *
 * The client is shared by every transport. The first {@link #post} creates it,
 * and the first {@link #close} shuts it down; a later post creates a fresh one.
 *
 * Requests are asynchronous, run on virtual threads, and given a request and a
 * connect timeout, so a reply can never be waited on forever.
 */
public final class HttpWebhookTransport implements WebhookTransport {
   /** How long establishing a connection may take before the request fails. */
   public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10L);
   /**
    * Greater than {@link #CONNECT_TIMEOUT}, so a failing connect reports its own
    * cause first, while the whole exchange is still bounded.
    */
   public static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15L);

   /**
    * This header goes on every request and is the same for every transport.
    */
   private static final String USER_AGENT = "ZendaLor (+https://plugin-home.example, 1.0)";

   private static final Object CLIENT_LOCK = new Object();
   /**
    * Guarded by CLIENT_LOCK. It is null from a close until the next post.
    */
   private static HttpWebhookTransport.@Nullable Shared shared;

   @Override
   public CompletableFuture<WebhookResponse> post(String url, String json) {
      Objects.requireNonNull(url, "url");
      Objects.requireNonNull(json, "json");

      HttpRequest request;
      try {
         // A malformed URL or a non-HTTP scheme throws IllegalArgumentException here. It is
         // returned as a failed future, so callers see every failure the same way.
         request = HttpRequest.newBuilder(URI.create(url))
            .timeout(REQUEST_TIMEOUT)
            .header("Content-Type", "application/json")
            .header("User-Agent", USER_AGENT)
            .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
            .build();
      } catch (IllegalArgumentException notAWebhookUrl) {
         return CompletableFuture.failedFuture(notAWebhookUrl);
      }

      // Any HTTP status, including 4xx and 5xx, completes normally; only transport errors fail the
      // future. Redirects are never followed, so a 3xx comes back as its own status.
      return client().sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
         .thenApply(response -> new WebhookResponse(response.statusCode(), response.body()));
   }

   @Override
   public void close() {
      // This shuts the client shared by every transport, not just this instance's.
      shutdown();
   }

   /**
    * Returns the one client every transport posts through, creating it on first
    * use. Creation is the rare case and {@link #post} is the hot one, so the
    * common path is a single lock round-trip rather than a contended fast path.
    */
   private static HttpClient client() {
      synchronized (CLIENT_LOCK) {
         HttpWebhookTransport.Shared current = shared;
         if (current != null) {
            return current.client();
         }

         // One virtual thread per task. The client runs its work on this executor, which is why
         // the two are kept and closed as a pair.
         ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
         HttpClient built = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .executor(executor)
            .build();
         shared = new HttpWebhookTransport.Shared(built, executor);
         return built;
      }
   }

   private static void shutdown() {
      synchronized (CLIENT_LOCK) {
         HttpWebhookTransport.Shared current = shared;
         if (current == null) {
            return;
         }

         // Cleared first, so the next client() call builds a fresh pair instead of returning the
         // closed one.
         shared = null;
         // The client is closed before the executor it runs on is shut down.
         current.client().close();
         current.executor().shutdown();
      }
   }

   /**
    * The pieces that only exist together. Held as a pair so they are always
    * closed together, which {@link HttpClient} alone cannot give us: an
    * executor it was handed is borrowed, not owned.
    */
   private record Shared(HttpClient client, ExecutorService executor) {
   }

   /**
    * Creates the shared client if needed, so there is always an executor to return. After the next
    * close that executor is shut down and rejects new tasks.
    */
   public static Executor callbackExecutor() {
      client();
      synchronized (CLIENT_LOCK) {
         return Objects.requireNonNull(shared, "shared").executor();
      }
   }
}
