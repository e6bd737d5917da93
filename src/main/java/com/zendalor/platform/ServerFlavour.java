package com.zendalor.platform;

import java.util.Objects;

/**
 * Which scheduler a server understands.
 *
 * <p>Detected by whether a class that exists only on a regionized server can be
 * loaded.
 */
public enum ServerFlavour {

    /**
     * A server whose regions share one main thread.
     */
    PAPER,

    /**
     * A regionized server, whose regions do not share a thread.
     */
    FOLIA;

    /**
     * A class that exists on a regionized server, named rather than referenced so
     * that loading this class never requires it.
     */
    public static final String FOLIA_MARKER_CLASS =
            "io.papermc.paper.threadedregions.RegionizedServer";

    /**
     * Probes the running server for {@link #FOLIA_MARKER_CLASS}.
     */
    public static ServerFlavour detect() {
        return detect(FOLIA_MARKER_CLASS);
    }

    /**
     * @param markerClass a class that names a regionized runtime
     * @return the flavour, by whether that class can be loaded
     */
    public static ServerFlavour detect(final String markerClass) {
        Objects.requireNonNull(markerClass, "markerClass");
        try {
            // A successful load is taken as the sign of a regionized server.
            Class.forName(markerClass);
            return FOLIA;
        } catch (final ClassNotFoundException | LinkageError absent) {
            return PAPER;
        }
    }

    /**
     * @return {@code true} when regions do not share a thread
     */
    public boolean isFolia() {
        return this == FOLIA;
    }
}
