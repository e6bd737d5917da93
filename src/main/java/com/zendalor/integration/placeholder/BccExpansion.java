package com.zendalor.integration.placeholder;

import java.util.List;
import java.util.Objects;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jspecify.annotations.Nullable;

/**
 * The {@code zendalor} placeholder expansion.
 *
 * <p>Registered through {@link PlaceholderBridge}, so the PlaceholderAPI classes are only linked
 * when that plugin is enabled. Every value it serves comes from {@link PlaceholderCache}.
 */
public final class BccExpansion extends PlaceholderExpansion {

  /**
   * The expansion's identifier: placeholders read {@code %bettercallcap_<param>%}.
   */
  public static final String IDENTIFIER = "zendalor";

  /**
   * This is the only data source: onRequest does no reads of its own.
   */
  private final PlaceholderCache cache;
  private final String author;
  private final String version;

  public BccExpansion(PlaceholderCache cache, String author, String version) {
    this.cache = Objects.requireNonNull(cache, "cache");
    this.author = Objects.requireNonNull(author, "author");
    this.version = Objects.requireNonNull(version, "version");
  }

  @Override
  public String getIdentifier() {
    return IDENTIFIER;
  }

  @Override
  public String getAuthor() {
    return author;
  }

  @Override
  public String getVersion() {
    return version;
  }

  /**
   * Kept registered across {@code /papi reload}.
   */
  @Override
  public boolean persist() {
    return true;
  }

  /** The parameters this expansion answers. */
  @Override
  public List<String> getPlaceholders() {
    // This is the same list whose names PlaceholderValues.resolve answers.
    return PlaceholderValues.NAMES;
  }

  /**
   * Resolves the parameter from {@code player}'s cached snapshot, or from the zero snapshot when
   * none is cached yet. Parameters this expansion does not know return {@code null}, as does a
   * missing player.
   */
  @Override
  public @Nullable String onRequest(@Nullable OfflinePlayer player, String params) {
    // Without a player there is no id to look up, so even known parameters answer null.
    if (player == null) {
      return null;
    }
    // A player with no snapshot still gets answers from the zero snapshot. For example,
    // convictions reads "0". Only an unknown parameter name yields null.
    return cache.lookup(player.getUniqueId(), params).orElse(null);
  }
}
