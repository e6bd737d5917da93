package com.zendalor.integration.placeholder;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Where the placeholder snapshots come from. {@link StatsPlaceholderSource} is the production
 * implementation.
 */
@FunctionalInterface
public interface PlaceholderSource {

  /**
   * The snapshot for {@code player}.
   */
  CompletableFuture<PlaceholderValues> values(UUID player);
}
