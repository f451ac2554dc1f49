package com.brirelio.pro.license.lemonsqueezy;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.brirelio.pro.license.LicenseProvider;
import com.brirelio.pro.license.ProviderOutcome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link LicenseProvider} backed by the Lemon Squeezy License API.
 *
 * <p>This is the <strong>only</strong> place that turns a provider response into a
 * {@link ProviderOutcome}. The interpretation never trusts the payload wholesale: every
 * positive activation or validation is re-checked against the configured
 * {@code store_id}/{@code product_id} pins, so a valid key issued for some other product
 * can never activate this one. The interpretation is exposed as package-private pure
 * methods so the policy can be exercised without opening a socket. The transport itself
 * is a small, self-contained {@link HttpURLConnection} client (form-encoded POST, short
 * timeouts, bounded response).
 */
public class LemonSqueezyProvider implements LicenseProvider {

    private static final Logger LOGGER = Logger.getLogger(LemonSqueezyProvider.class.getName());

    /**
     * Both timeouts bound a single attempt; an expiry surfaces as an IOException and so as an
     * indeterminate outcome, not a negative one.
     */
    private static final int CONNECT_TIMEOUT_MS = 4000;
    private static final int READ_TIMEOUT_MS = 4000;
    /**
     * Caps the decoded response at 64 KiB of chars; readBody aborts past this, which post reports
     * as indeterminate.
     */
    private static final int MAX_BODY_CHARS = 64 * 1024;
    private static final String USER_AGENT = "SEPA-Generator-Pro";

    private final Gson gson = new Gson();
    private final String apiBase;
    private final long expectedStoreId;
    private final long expectedProductId;
    private final long[] acceptedVariantIds;

    public LemonSqueezyProvider() {
        this("https://api.lemonsqueezy.com/v1/licenses", LemonSqueezyConfig.EXPECTED_STORE_ID,
                LemonSqueezyConfig.EXPECTED_PRODUCT_ID, LemonSqueezyConfig.ACCEPTED_VARIANT_IDS);
    }

    /** Seam for pointing at another endpoint and pinning a specific product. */
    LemonSqueezyProvider(String apiBase, long expectedStoreId, long expectedProductId,
            long[] acceptedVariantIds) {
        this.apiBase = apiBase;
        this.expectedStoreId = expectedStoreId;
        this.expectedProductId = expectedProductId;
        // Defensive copy, so later changes to the caller's array cannot widen or narrow the
        // accepted variants; null means an empty list, which accepts any variant.
        this.acceptedVariantIds = acceptedVariantIds == null ? new long[0] : acceptedVariantIds.clone();
    }

    // ---------- LicenseProvider ----------

    @Override
    public ProviderOutcome activate(String licenseKey, String instanceName) {
        // Insertion order fixes the order of the form fields on the wire; a null value is sent as
        // an empty field by encodeForm.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("license_key", licenseKey);
        params.put("instance_name", instanceName);
        return post("/activate", params, this::interpretActivate);
    }

    @Override
    public ProviderOutcome validate(String licenseKey, String instanceId) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("license_key", licenseKey);
        params.put("instance_id", instanceId);
        return post("/validate", params, this::interpretValidate);
    }

    @Override
    public ProviderOutcome deactivate(String licenseKey, String instanceId) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("license_key", licenseKey);
        params.put("instance_id", instanceId);
        return post("/deactivate", params, this::interpretDeactivate);
    }

    // ---------- pure interpretation ----------

    /**
     * Interprets an activation response. The decision is the provider's {@code activated}
     * flag; the binding and the instance identifier are then validated. A negative
     * decision is a negative outcome; anything we cannot read is indeterminate.
     */
    ProviderOutcome interpretActivate(String body) {
        // Gson returns null for an empty or blank body, which lands in the same indeterminate
        // branch as malformed JSON.
        LsResponse r = parse(body);
        if (r == null) {
            return ProviderOutcome.indeterminate("Unparseable activation response");
        }
        // An absent flag is not read as false: only an explicit false becomes a negative outcome,
        // so a truncated or unrelated payload never revokes a license.
        if (r.activated == null) {
            return ProviderOutcome.indeterminate("Activation response has no 'activated' decision");
        }
        if (!r.activated) {
            return negativeFrom(r);
        }
        // Pinning runs only after a positive decision; a mismatch turns the positive into a
        // PRODUCT_MISMATCH negative before the instance id is even looked at.
        ProviderOutcome binding = checkPinning(r.meta);
        if (binding != null) {
            return binding;
        }
        if (r.instance == null || r.instance.id == null) {
            return ProviderOutcome.indeterminate("Activation response is missing the instance id");
        }
        // r.meta is non-null here because checkPinning returned null only after checking it.
        return ProviderOutcome.positive(r.instance.id, parseExpiry(r),
                r.meta.storeId, r.meta.productId, r.meta.variantId);
    }

    /** Interprets a validation response. */
    ProviderOutcome interpretValidate(String body) {
        LsResponse r = parse(body);
        if (r == null) {
            return ProviderOutcome.indeterminate("Unparseable validation response");
        }
        if (r.valid == null) {
            return ProviderOutcome.indeterminate("Validation response has no 'valid' decision");
        }
        if (!r.valid) {
            return negativeFrom(r);
        }
        ProviderOutcome binding = checkPinning(r.meta);
        if (binding != null) {
            return binding;
        }
        // Validation carries no new instance id; the caller keeps the one it already holds.
        return ProviderOutcome.positive(null, parseExpiry(r));
    }

    /**
     * Interprets a deactivation response.
     *
     * <p>Deactivation only releases a seat, so {@code deactivated=true} is accepted without
     * the store/product pinning: the provider decision is the only gate.
     */
    ProviderOutcome interpretDeactivate(String body) {
        LsResponse r = parse(body);
        if (r == null) {
            return ProviderOutcome.indeterminate("Unparseable deactivation response");
        }
        if (r.deactivated == null) {
            return ProviderOutcome.indeterminate("Deactivation response has no 'deactivated' decision");
        }
        if (!r.deactivated) {
            return negativeFrom(r);
        }
        // No expiry or ids are reported, since no pinning was done for this call.
        return ProviderOutcome.positive(null, null);
    }

    /**
     * Order matters: expiry wins over disabled, and disabled over the activation limit, when
     * several hints are present. Matching is on lowercase substrings of the provider's error text,
     * so a rewording falls through to INVALID_KEY.
     */
    private static ProviderOutcome negativeFrom(LsResponse r) {
        String status = r.licenseKey != null ? r.licenseKey.status : null;
        // Empty rather than null so the substring checks below need no null guard.
        String error = r.error != null ? r.error : "";
        if ("expired".equalsIgnoreCase(status) || error.toLowerCase().contains("expired")) {
            return ProviderOutcome.negative(ProviderOutcome.NegativeReason.EXPIRED, error);
        }
        if ("disabled".equalsIgnoreCase(status)) {
            return ProviderOutcome.negative(ProviderOutcome.NegativeReason.DISABLED, error);
        }
        if (error.toLowerCase().contains("activation limit")) {
            return ProviderOutcome.negative(ProviderOutcome.NegativeReason.LIMIT_REACHED, error);
        }
        return ProviderOutcome.negative(ProviderOutcome.NegativeReason.INVALID_KEY, error);
    }

    /**
     * A positive decision is binding only when the response's identifiers match the pins.
     * <p>
     * Fail closed: when no store/product ids are configured nothing can ever bind, since
     * a real Lemon Squeezy key would otherwise pass with nothing to compare against.
     */
    private ProviderOutcome checkPinning(LsResponse.Meta meta) {
        // Ids of zero or below count as unconfigured and refuse every license, whatever the
        // response says.
        if (expectedStoreId <= 0 || expectedProductId <= 0) {
            return ProviderOutcome.negative(ProviderOutcome.NegativeReason.PRODUCT_MISMATCH,
                    "Licensing channel is not configured (missing expected store/product ids); "
                            + "refusing all licenses");
        }
        // Each id must be present; a missing variant fails even when no variants are pinned,
        // because the null check comes before isVariantAccepted.
        if (meta == null || meta.storeId == null || meta.storeId != expectedStoreId
                || meta.productId == null || meta.productId != expectedProductId
                || meta.variantId == null || !isVariantAccepted(meta.variantId)) {
            return ProviderOutcome.negative(ProviderOutcome.NegativeReason.PRODUCT_MISMATCH,
                    "License belongs to a different store/product/variant");
        }
        return null;
    }

    private boolean isVariantAccepted(long variantId) {
        // An empty accepted list means any variant of the pinned product is accepted.
        if (acceptedVariantIds.length == 0) {
            return true;
        }
        for (long id : acceptedVariantIds) {
            if (id == variantId) {
                return true;
            }
        }
        return false;
    }

    private LsResponse parse(String body) {
        try {
            return gson.fromJson(body, LsResponse.class);
        } catch (JsonParseException malformed) {
            LOGGER.log(Level.FINE, "Malformed Lemon Squeezy response", malformed);
            return null;
        }
    }

    /**
     * Returns epoch milliseconds, or null for "no expiry" and for any value Instant.parse rejects;
     * a non-UTC ISO offset such as "+02:00" is rejected by Instant.parse and so also yields null.
     */
    private static Long parseExpiry(LsResponse r) {
        if (r.licenseKey == null || r.licenseKey.expiresAt == null) {
            return null;
        }
        try {
            return Instant.parse(r.licenseKey.expiresAt).toEpochMilli();
        } catch (Exception unparseable) {
            LOGGER.log(Level.FINE, "Ignoring unparseable expiry: " + r.licenseKey.expiresAt);
            return null;
        }
    }

    /**
     * HTTP statuses that mean "the provider answered, but we cannot trust the answer",
     * as opposed to an explicit decision about the key: a timeout, throttling, or any
     * server error.
     */
    static boolean isInconclusiveStatus(int status) {
        // For example 404 or 400 is not listed, so its error body is still read as a decision.
        return status == 408 || status == 429 || status >= 500;
    }

    private interface BodyInterpreter {
        ProviderOutcome interpret(String body);
    }

    // ---------- transport ----------

    private ProviderOutcome post(String path, Map<String, String> params,
            BodyInterpreter interpreter) {
        try {
            // apiBase and path are joined verbatim, so apiBase must not end with a slash.
            HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + path).openConnection();
            try {
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", USER_AGENT);
                conn.setDoOutput(true);

                byte[] form = encodeForm(params);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form);
                }

                // getResponseCode sends the request and blocks until the status line arrives or
                // the read timeout expires.
                int status = conn.getResponseCode();
                // A 408/429 or a 5xx is the provider not committing to an answer; only
                // other statuses with a body are interpreted as a decision.
                if (isInconclusiveStatus(status)) {
                    return ProviderOutcome.indeterminate("Provider error HTTP " + status);
                }
                // Error statuses carry their body on the error stream; getInputStream would throw
                // for them.
                InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (stream == null) {
                    return ProviderOutcome.indeterminate("Empty response, HTTP " + status);
                }
                try (InputStream in = stream) {
                    return interpreter.interpret(readBody(in));
                }
            } finally {
                // Runs on every path, including the early indeterminate returns.
                conn.disconnect();
            }
        } catch (IOException transport) {
            LOGGER.log(Level.FINE, "License request failed", transport);
            return ProviderOutcome.indeterminate("Network failure: " + transport.getMessage());
        }
    }

    /**
     * The charset is passed by name because URLEncoder.encode(String, Charset) does not exist
     * before Java 10.
     */
    private static byte[] encodeForm(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String readBody(InputStream in) throws IOException {
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                body.append(buffer, 0, read);
                // Checked after each append, so the body can exceed the cap by up to one buffer
                // before the throw.
                if (body.length() > MAX_BODY_CHARS) {
                    throw new IOException("Response is unexpectedly large");
                }
            }
        }
        return body.toString();
    }
}
