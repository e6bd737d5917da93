package com.zendalor.service;

import java.util.Objects;

/**
 * One stack a player is owed.
 *
 * @param id database row id, marked on delivery
 * @param data the stack's encoded form
 */
public record OwedStack(long id, String data) {

  /** Rejects a missing or blank encoded form. */
  public OwedStack {
    Objects.requireNonNull(data, "data");
    // A form made only of whitespace is refused as well as an empty one.
    if (data.isBlank()) {
      throw new IllegalArgumentException("an owed stack must carry its encoded form");
    }
  }
}
