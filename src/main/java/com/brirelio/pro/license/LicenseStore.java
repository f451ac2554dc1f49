package com.brirelio.pro.license;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.brirelio.view.AppEdition;

import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Persists the local activation record in the per-user preferences store, sealed with
 * {@link LicenseCrypto}. This is a best-effort local protection, not a tamper-proof seal.
 *
 * <p>The activation record carries a binding, so a record whose binding does not match this
 * store's environment, store, product and accepted variants reads as "no activation" rather
 * than granting a license locally.
 */
public final class LicenseStore {

    private static final Logger LOGGER = Logger.getLogger(LicenseStore.class.getName());

    private static final String KEY_ACTIVATION = "activation";

    private final Preferences prefs;
    private final LicenseCrypto crypto;
    private final Gson gson = new Gson();
    private final String environment;
    private final long expectedStoreId;
    private final long expectedProductId;
    private final long[] acceptedVariantIds;

    public LicenseStore(String environment, long expectedStoreId, long expectedProductId,
                        long[] acceptedVariantIds) {
        // The node path is lower-cased with a fixed locale, so each environment name maps to one
        // node regardless of the user's default locale.
        this(AppEdition.preferences("license/" + environment.toLowerCase(Locale.ROOT)),
                new LicenseCrypto(), environment, expectedStoreId, expectedProductId,
                acceptedVariantIds);
    }

    /** Test seam: inject the preferences node and the crypto helper. */
    LicenseStore(Preferences prefs, LicenseCrypto crypto, String environment,
                 long expectedStoreId, long expectedProductId, long[] acceptedVariantIds) {
        this.prefs = prefs;
        this.crypto = crypto;
        this.environment = environment;
        this.expectedStoreId = expectedStoreId;
        this.expectedProductId = expectedProductId;
        // The variant list is cloned so later changes to the caller's array cannot alter which
        // variants this store accepts; a null list accepts none.
        this.acceptedVariantIds = acceptedVariantIds == null
                ? new long[0] : acceptedVariantIds.clone();
    }

    /** The active run mode this store reads and writes. */
    public String environment() {
        return environment;
    }

    /**
     * Reads the persisted activation record. Any missing, corrupted, undecryptable,
     * incomplete or mismatched record is treated as "no activation".
     */
    public ActivationRecord load() {
        String sealed = prefs.get(KEY_ACTIVATION, null);
        if (sealed == null || sealed.isEmpty()) {
            // Both a missing key and an empty string read as no activation, so an empty stored
            // value never reaches the crypto layer.
            return null;                                        // no stored activation
        }
        try {
            ActivationRecord record = gson.fromJson(crypto.open(sealed), ActivationRecord.class);
            // Gson can return null for empty JSON and leaves absent fields null, so the key and
            // instance id are checked before the record is used.
            if (record == null || record.licenseKey == null || record.instanceId == null) {
                LOGGER.log(Level.FINE, "Ignoring incomplete activation record");
                return null;
            }
            // A record sealed under another environment, store, product or variant is ignored here
            // rather than handed back as a usable activation.
            if (!bindingMatches(record.binding)) {
                LOGGER.log(Level.FINE, "Ignoring activation record: license binding mismatch");
                return null;
            }
            return record;
        } catch (GeneralSecurityException | JsonParseException unreadable) {
            LOGGER.log(Level.FINE, "Ignoring unreadable activation state", unreadable);
            return null;
        }
    }

    private boolean bindingMatches(LicenseBinding binding) {
        return binding != null
                && binding.matches(environment, expectedStoreId, expectedProductId, acceptedVariantIds);
    }

    /** Persists the activation record to the sealed preferences envelope. */
    public boolean save(ActivationRecord record) {
        try {
            // The record is serialised and sealed before the put, so a sealing failure leaves the
            // previous stored value in place.
            prefs.put(KEY_ACTIVATION, crypto.seal(gson.toJson(record)));
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "Failed to persist activation state", e);
            return false;
        }
    }

    /** Clears the persisted activation record. */
    public void clear() {
        prefs.remove(KEY_ACTIVATION);
    }
}
