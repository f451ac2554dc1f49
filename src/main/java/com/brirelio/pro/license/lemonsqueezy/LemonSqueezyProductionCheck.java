package com.brirelio.pro.license.lemonsqueezy;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether the fixed Lemon Squeezy identities are safe for a
 * production build, as pure functions over plain values.
 */
public final class LemonSqueezyProductionCheck {

    /** The Live store id. */
    public static final long LIVE_STORE_ID = 427092L;

    /** The Live product id. */
    public static final long LIVE_PRODUCT_ID = 1241314L;

    /** The Live variant of the Live product. */
    public static final long LIVE_VARIANT_ID = 1940382L;

    /** The only host a Live checkout URL may point to. */
    public static final String LIVE_CHECKOUT_HOST = "store.example";

    /** Path segment a checkout URL must contain. */
    public static final String CHECKOUT_PATH_FRAGMENT = "/checkout/buy/";

    private LemonSqueezyProductionCheck() {
    }

    /**
     * Lists every identity that is unsafe for production; empty means the
     * fixed identities are exactly the Live ones.
     *
     * <p>The identities are compared to {@link #LIVE_STORE_ID},
     * {@link #LIVE_PRODUCT_ID}, {@link #LIVE_VARIANT_ID} and the checkout host
     * {@link #LIVE_CHECKOUT_HOST}. The Test Mode identities are matched only to
     * explain the diagnostic, never as an accepted value. A mode other than
     * {@code LIVE} is reported first.</p>
     */
    public static List<String> problemsForLive(LemonSqueezyConfig.Mode mode, long storeId,
            long productId, long[] variantIds, String checkoutUrl) {
        List<String> problems = new ArrayList<>();
        // A wrong mode is reported but checking goes on, so all problems are listed in one pass.
        if (mode != LemonSqueezyConfig.Mode.LIVE) {
            problems.add("Active licensing environment is " + mode
                    + " but a production package must be LIVE.");
        }

        // Zero and negative ids are reported as missing rather than as a mismatch.
        if (storeId <= 0) {
            problems.add("Store id is missing or non-positive (" + storeId + ").");
        } else if (storeId != LIVE_STORE_ID) {
            problems.add("Store id " + storeId + " does not match the Live store id "
                    + LIVE_STORE_ID + ".");
        }

        if (productId <= 0) {
            problems.add("Product id is missing or non-positive (" + productId + ").");
        } else if (productId == LemonSqueezyConfig.TEST.productId) {
            problems.add("Product id " + productId + " is the Test Mode product; "
                    + "production must use the Live product " + LIVE_PRODUCT_ID + ".");
        } else if (productId != LIVE_PRODUCT_ID) {
            problems.add("Product id " + productId + " does not match the Live product id "
                    + LIVE_PRODUCT_ID + ".");
        }

        if (variantIds == null || variantIds.length == 0) {
            problems.add("No variant id is pinned; production must pin the Live variant "
                    + LIVE_VARIANT_ID + ".");
        } else {
            boolean hasLive = false;
            // Every Test variant present is reported on its own, and an extra unknown variant is
            // allowed as long as the Live variant is also pinned.
            for (long v : variantIds) {
                if (isTestVariant(v)) {
                    problems.add("Variant id " + v + " is a Test Mode variant.");
                }
                if (v == LIVE_VARIANT_ID) {
                    hasLive = true;
                }
            }
            if (!hasLive) {
                problems.add("Live variant id " + LIVE_VARIANT_ID + " is not pinned.");
            }
        }

        problems.addAll(checkoutProblems(checkoutUrl));
        return problems;
    }

    private static boolean isTestVariant(long variantId) {
        for (long testVariant : LemonSqueezyConfig.TEST.variantIds) {
            if (variantId == testVariant) {
                return true;
            }
        }
        return false;
    }

    /** Problems with a checkout URL, empty when it is a well-formed Live link. */
    public static List<String> checkoutProblems(String checkoutUrl) {
        List<String> problems = new ArrayList<>();
        if (checkoutUrl == null || checkoutUrl.trim().isEmpty()) {
            problems.add("Checkout URL is missing.");
            return problems;
        }
        URI uri;
        try {
            // The URL is trimmed before parsing, while the messages quote it as given.
            uri = URI.create(checkoutUrl.trim());
        } catch (IllegalArgumentException malformed) {
            problems.add("Checkout URL is malformed: " + checkoutUrl);
            return problems;
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            problems.add("Checkout URL is not HTTPS: " + checkoutUrl);
        }
        // A URI with no host, such as a relative one, gives null here and is reported as the wrong
        // host.
        if (!LIVE_CHECKOUT_HOST.equalsIgnoreCase(uri.getHost())) {
            problems.add("Checkout host '" + uri.getHost()
                    + "' is not the expected Live host '" + LIVE_CHECKOUT_HOST + "'.");
        }
        // The fragment may appear anywhere in the path; its position is not checked.
        if (uri.getPath() == null || !uri.getPath().contains(CHECKOUT_PATH_FRAGMENT)) {
            problems.add("Checkout URL does not contain '" + CHECKOUT_PATH_FRAGMENT + "'.");
        }
        return problems;
    }
}
