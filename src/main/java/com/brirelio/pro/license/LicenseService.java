package com.brirelio.pro.license;

import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javax.swing.SwingUtilities;

/**
 * Core licensing logic: activate, validate, revalidate and deactivate, all against the
 * {@link LicenseProvider} boundary and decided by the pure {@link LicensePolicy}.
 *
 * <p>The invariant that separates "no" from "I don't know": a decision reported by the
 * provider ({@link ProviderOutcome.Kind#POSITIVE} or {@link ProviderOutcome.Kind#NEGATIVE})
 * updates local state, and {@link ProviderOutcome.Kind#INDETERMINATE} never does — a call that
 * reached no conclusion must not revoke a license, nor extend one.
 *
 * <p>{@link #activate} never touches local state except through
 * {@link LicenseStore#save}: a failed or indeterminate activation leaves any previous activation
 * untouched.
 *
 * <p>Provider calls here are blocking.
 */
public class LicenseService {

    private final LicenseProvider provider;
    private final LicenseStore store;
    private final LongSupplier clock;

    public LicenseService(LicenseProvider provider, LicenseStore store) {
        this(provider, store, System::currentTimeMillis);
    }

    /** Test seam for the offline-grace clock. */
    LicenseService(LicenseProvider provider, LicenseStore store, LongSupplier clock) {
        this.provider = provider;
        this.store = store;
        this.clock = clock;
    }

    /** Local read from the store: never calls the provider. */
    public LicenseSnapshot current() {
        // No stored record means not activated; a stored denial comes next and overrides any grace
        // calculation.
        ActivationRecord record = store.load();
        if (record == null) {
            return new LicenseSnapshot(LicenseStatus.NOT_ACTIVATED, null, null, 0);
        }
        if (record.deniedReason != null) {
            return deniedSnapshot(record);
        }

        long now = clock.getAsLong();
        // Within the seven-day interval the license is ACTIVE with no grace check.
        if (!LicensePolicy.isValidationDue(record.lastValidatedAt, now)) {
            return new LicenseSnapshot(LicenseStatus.ACTIVE, record, null, 0);
        }
        // Past the interval, grace decides: OK stays ACTIVE, WARNING becomes ACTIVE_GRACE with the
        // days left, and EXPIRED blocks use until a positive revalidation.
        switch (LicensePolicy.grace(record.lastValidatedAt, now)) {
            case OK:
                return new LicenseSnapshot(LicenseStatus.ACTIVE, record, null, 0);
            case WARNING: {
                long days = LicensePolicy.graceDaysRemaining(record.lastValidatedAt, now);
                String message = "Your license could not be verified recently. Please connect"
                        + " to the internet within " + days + (days == 1 ? " day." : " days.");
                return new LicenseSnapshot(LicenseStatus.ACTIVE_GRACE, record, message, days);
            }
            default:
                return new LicenseSnapshot(LicenseStatus.GRACE_EXPIRED, record,
                        "Your license needs to be verified online. Please connect to the"
                                + " internet and try again.", 0);
        }
    }

    /** Whether heartbeat revalidation is due; always false with no activation. */
    public boolean isValidationDue() {
        ActivationRecord record = store.load();
        // A denied record is never due, so a denial is not re-checked automatically.
        return record != null && record.deniedReason == null
                && LicensePolicy.isValidationDue(record.lastValidatedAt, clock.getAsLong());
    }

    /**
     * Redeems a purchase key for this device. Blocking.
     *
     * <p>Commits a local activation only on {@link ProviderOutcome.Kind#POSITIVE}; any other
     * outcome leaves previously-stored state untouched.
     */
    public LicenseSnapshot activate(String licenseKey, String instanceName) {
        ProviderOutcome outcome = provider.activate(licenseKey, instanceName);
        switch (outcome.kind()) {
            case POSITIVE: {
                // Without the product identifiers the activation cannot be bound: commit nothing.
                if (outcome.storeId() == null || outcome.productId() == null || outcome.variantId() == null) {
                    return new LicenseSnapshot(LicenseStatus.NOT_ACTIVATED, null,
                            "The license was accepted but could not be saved on this"
                                    + " computer. Please try again.", 0);
                }
                long now = clock.getAsLong();
                ActivationRecord record = new ActivationRecord();
                record.licenseKey = licenseKey;
                record.instanceId = outcome.instanceId();
                record.instanceName = instanceName;
                record.activatedAt = now;
                record.lastValidatedAt = now;
                record.expiresAt = outcome.expiresAtEpochMillis() != null
                        ? outcome.expiresAtEpochMillis() : 0;
                // The binding's environment comes from the store, not from the provider.
                record.binding = new LicenseBinding(store.environment(),
                        outcome.storeId(), outcome.productId(), outcome.variantId());
                // A failed save reports not activated; the snapshot holds no record even though
                // the provider accepted the key.
                if (!store.save(record)) {
                    return new LicenseSnapshot(LicenseStatus.NOT_ACTIVATED, null,
                            "The license was accepted but could not be saved on this"
                                    + " computer. Please try again.", 0);
                }
                return new LicenseSnapshot(LicenseStatus.ACTIVE, record, null, 0);
            }
            case NEGATIVE:
                return new LicenseSnapshot(LicenseStatus.NOT_ACTIVATED, null,
                        activationMessage(outcome.reason()), 0);
            default:
                return new LicenseSnapshot(LicenseStatus.NOT_ACTIVATED, null,
                        "Could not reach the license service. Please check your internet"
                                + " connection and try again.", 0);
        }
    }

    /**
     * Re-checks a committed activation against the provider. Blocking.
     *
     * <p>Positive updates the heartbeat; negative marks the activation denied so every later
     * gate refuses; indeterminate changes nothing and reports the offline-aware state.
     */
    public LicenseSnapshot revalidate() {
        ActivationRecord record = store.load();
        if (record == null) {
            return new LicenseSnapshot(LicenseStatus.NOT_ACTIVATED, null, null, 0);
        }
        ProviderOutcome outcome = provider.validate(record.licenseKey, record.instanceId);
        switch (outcome.kind()) {
            case POSITIVE:
                // Positive sets a new heartbeat and clears any earlier denial. The stored expiry
                // changes only when the provider sends one.
                record.lastValidatedAt = clock.getAsLong();
                if (outcome.expiresAtEpochMillis() != null) {
                    record.expiresAt = outcome.expiresAtEpochMillis();
                }
                record.deniedReason = null;
                // The save result is ignored, so the returned snapshot can be ACTIVE even when
                // nothing was stored.
                store.save(record);
                return new LicenseSnapshot(LicenseStatus.ACTIVE, record, null, 0);
            case NEGATIVE:
                // Negative keeps the reason's enum name, which deniedSnapshot parses back later.
                record.deniedReason = outcome.reason().name();
                store.save(record);
                return deniedSnapshot(record);
            default:
                // Indeterminate leaves the record as it was and reports the local, offline-aware
                // state.
                return current();
        }
    }

    /** Revalidates only when the heartbeat interval has elapsed; otherwise a local read. */
    public LicenseSnapshot revalidateIfDue() {
        return isValidationDue() ? revalidate() : current();
    }

    /**
     * Revalidates on a daemon thread and hands the result to the callback on the EDT.
     */
    public void revalidateInBackground(Consumer<LicenseSnapshot> onResult) {
        // Runs the blocking provider call off the EDT; as a daemon thread it does not keep the JVM
        // alive. The callback always runs on the EDT.
        Thread worker = new Thread(() -> {
            LicenseSnapshot snapshot = revalidate();
            SwingUtilities.invokeLater(() -> onResult.accept(snapshot));
        }, "license-revalidation");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Releases this device. Blocking.
     *
     * <p>Local state is kept when the provider could not be reached; it is cleared once the
     * provider has answered.
     */
    public LicenseSnapshot deactivate() {
        ActivationRecord record = store.load();
        if (record == null) {
            return new LicenseSnapshot(LicenseStatus.NOT_ACTIVATED, null, null, 0);
        }
        ProviderOutcome outcome = provider.deactivate(record.licenseKey, record.instanceId);
        // Without an answer the record is kept and the status comes from a fresh local read.
        if (outcome.kind() == ProviderOutcome.Kind.INDETERMINATE) {
            return new LicenseSnapshot(current().status(), record,
                    "Could not reach the license service to release this device. Please"
                            + " check your internet connection and try again.", 0);
        }
        // Any answer, positive or negative, clears local state.
        store.clear();
        return new LicenseSnapshot(LicenseStatus.DEACTIVATED, null,
                "This device has been deactivated. The license can now be used on another"
                        + " computer.", 0);
    }

    /**
     * Clears local state without contacting the provider.
     */
    public void forceClearLocal() {
        store.clear();
    }

    /**
     * Maps the stored reason back to an enum; a name this enum does not know becomes INVALID_KEY.
     * Only EXPIRED maps to the EXPIRED status, and every other reason becomes INVALID.
     */
    private LicenseSnapshot deniedSnapshot(ActivationRecord record) {
        ProviderOutcome.NegativeReason reason;
        try {
            reason = ProviderOutcome.NegativeReason.valueOf(record.deniedReason);
        } catch (IllegalArgumentException unknown) {
            reason = ProviderOutcome.NegativeReason.INVALID_KEY;
        }
        LicenseStatus status = reason == ProviderOutcome.NegativeReason.EXPIRED
                ? LicenseStatus.EXPIRED : LicenseStatus.INVALID;
        return new LicenseSnapshot(status, record, deniedMessage(reason), 0);
    }

    private static String deniedMessage(ProviderOutcome.NegativeReason reason) {
        switch (reason) {
            case EXPIRED:
                return "Your license has expired. Please renew it to continue using SEPA"
                        + " Generator Pro.";
            case DISABLED:
                return "This license has been disabled. Please contact support if you"
                        + " believe this is a mistake.";
            case PRODUCT_MISMATCH:
                return "This license key belongs to a different product.";
            default:
                return "This license is no longer valid for this device. Please re-enter your"
                        + " license key or contact support.";
        }
    }

    private static String activationMessage(ProviderOutcome.NegativeReason reason) {
        switch (reason) {
            case EXPIRED:
                return "This license has expired. Please renew it before activating.";
            case DISABLED:
                return "This license has been disabled. Please contact support.";
            case LIMIT_REACHED:
                return "This license is already activated on the maximum number of devices."
                        + " Deactivate it on another computer first, or contact support if a"
                        + " device is lost or broken.";
            case INVALID_KEY:
                return "This license key was not recognised. Please check it and try again.";
            default:
                // Every reason not listed above, PRODUCT_MISMATCH included, gets the
                // different-product message.
                return "This license key belongs to a different product.";
        }
    }
}
