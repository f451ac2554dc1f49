package com.brirelio.pro.license.lemonsqueezy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSource;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Fixed Lemon Squeezy API configuration for this product.
 *
 * <p>The environment embedded in the build decides {@link #EXPECTED_STORE_ID},
 * {@link #EXPECTED_PRODUCT_ID}, {@link #ACCEPTED_VARIANT_IDS} and
 * {@link #CHECKOUT_URL} – all at the same time.</p>
 */
public final class LemonSqueezyConfig {

    /** Base URL of the license API. */
    public static final String API_BASE = "https://api.lemonsqueezy.com/v1/licenses";

    /** System property that may only confirm the build's environment; a differing value is ignored. */
    public static final String ENV_PROPERTY = "sepa.license.env";

    /** Resource holding the build's licensing environment. */
    static final String BUILD_RESOURCE = "license-environment.properties";
    static final String BUILD_KEY = "environment";

    /** Which Lemon Squeezy environment a set of fixed identities belongs to. */
    public enum Mode { TEST, LIVE }

    /** Identities that must describe the same environment. */
    public static final class Ids {
        public final long storeId;
        public final long productId;
        public final long[] variantIds;
        public final String checkoutUrl;

        Ids(long storeId, long productId, String checkoutUrl, long... variantIds) {
            this.storeId = storeId;
            this.productId = productId;
            this.checkoutUrl = checkoutUrl;
            // A null varargs array becomes an empty array, and a given array is cloned so that
            // later changes to the caller's array do not reach the fixed identities.
            this.variantIds = variantIds == null ? new long[0] : variantIds.clone();
        }
    }

    /** Test Mode environment. */
    static final Ids TEST = new Ids(427092L, 1213037L,
            "https://product.example/pro",
            1896572L);

    /** Live environment. */
    static final Ids LIVE = new Ids(427092L, 1241314L,
            "https://store.example/checkout/buy/00000000-0000-0000-0000-000000000000",
            1940382L);

    /** The environment embedded in this build. */
    private static final Mode ACTIVE_MODE = resolveBuildMode(embeddedEnvironment());

    /**
     * Store, product, variants and checkout URL are all taken from the same Ids, so they can never
     * mix Test and Live values.
     */
    private static final Ids ACTIVE = ACTIVE_MODE == Mode.LIVE ? LIVE : TEST;

    // A runtime override may only confirm the build's environment, never redirect it.
    static {
        String runtime = System.getProperty(ENV_PROPERTY);
        // The property is only compared and logged; it never changes ACTIVE_MODE. Case and
        // surrounding spaces are ignored, so " live " confirms LIVE.
        if (runtime != null && !runtime.trim().equalsIgnoreCase(ACTIVE_MODE.name())) {
            Logger.getLogger(LemonSqueezyConfig.class.getName())
                    .warning("Ignoring -D" + ENV_PROPERTY + '=' + runtime
                            + "; the licensing environment of this build is " + ACTIVE_MODE + ".");
        }
    }

    /** The only store accepted for the active environment. */
    public static final long EXPECTED_STORE_ID = ACTIVE.storeId;

    /** The only product accepted for the active environment. */
    public static final long EXPECTED_PRODUCT_ID = ACTIVE.productId;

    /** Accepted variant ids for the active environment. */
    public static final long[] ACCEPTED_VARIANT_IDS = ACTIVE.variantIds.clone();

    /** The checkout URL of the active environment. */
    public static final String CHECKOUT_URL = ACTIVE.checkoutUrl;

    /**
     * Resolves the environment embedded in this build. A missing or blank
     * value resolves to {@code LIVE}; an unknown value fails loudly.
     */
    static Mode resolveBuildMode(String embedded) {
        if (embedded == null || embedded.trim().isEmpty()) {
            // No build-time decision exists: run against the production identities.
            return Mode.LIVE;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale, for example the
        // Turkish dotless i.
        switch (embedded.trim().toLowerCase(Locale.ROOT)) {
            case "test":
                return Mode.TEST;
            case "live":
                return Mode.LIVE;
            default:
                // An unknown value stops class initialisation instead of falling back to either
                // environment.
                throw new IllegalStateException("Unrecognized build licensing environment '"
                        + embedded + "' in " + BUILD_RESOURCE + ". Expected 'test' or 'live'.");
        }
    }

    static String embeddedEnvironment() {
        URL resource = ownResource();
        if (resource == null) {
            return null;
        }
        URLConnection connection;
        try {
            connection = resource.openConnection();
            // A resource replaced after the class load must still be seen.
            connection.setUseCaches(false);
        } catch (IOException unreadable) {
            throw new IllegalStateException(
                    "Cannot read " + BUILD_RESOURCE, unreadable);
        }
        try (InputStream in = connection.getInputStream()) {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(BUILD_KEY);
        } catch (FileNotFoundException absent) {
            // No build-time decision exists.
            return null;
        } catch (IOException unreadable) {
            throw new IllegalStateException(
                    "Cannot read " + BUILD_RESOURCE, unreadable);
        }
    }

    /**
     * The licensing environment resource inside this class's own code source:
     * resolved in the output directory when the location ends with a slash,
     * otherwise as an entry of the jar.
     */
    private static URL ownResource() {
        CodeSource source =
                LemonSqueezyConfig.class.getProtectionDomain().getCodeSource();
        URL location = source == null ? null : source.getLocation();
        if (location == null) {
            return null;
        }
        // For this package the entry is
        // com/brirelio/pro/license/lemonsqueezy/license-environment.properties.
        String entry = LemonSqueezyConfig.class.getPackage().getName().replace('.', '/')
                + "/" + BUILD_RESOURCE;
        try {
            // A location ending in "/" is a class directory; anything else is treated as a jar and
            // read through a jar: URL, so only this class's own code source is consulted, not the
            // whole classpath.
            return location.toExternalForm().endsWith("/")
                    ? new URL(location, entry)
                    : new URL("jar:" + location.toExternalForm() + "!/" + entry);
        } catch (MalformedURLException malformed) {
            throw new IllegalStateException(
                    "Cannot locate " + BUILD_RESOURCE, malformed);
        }
    }

    /** The environment embedded in this build. */
    public static Mode activeMode() {
        return ACTIVE_MODE;
    }

    private LemonSqueezyConfig() {
    }
}
