package com.zendalor.integration.discord;

import java.util.concurrent.CompletableFuture;

/**
 * The connection used to deliver webhook messages, kept behind an interface so it can be
 * replaced.
 */
public interface WebhookTransport extends AutoCloseable {

  /**
   * Sends {@code body} to {@code url} as a {@code POST}, completing with the response.
   */
  CompletableFuture<WebhookResponse> post(String url, String body);

  /**
   * Releases the transport's resources. Narrowed to throw no checked exception.
   */
  @Override
  void close();
}
