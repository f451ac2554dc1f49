package com.brirelio.pro.license;

import com.brirelio.pro.license.lemonsqueezy.LemonSqueezyConfig;
import com.brirelio.pro.license.lemonsqueezy.LemonSqueezyProvider;

/**
 * Process-wide access to this edition's licensing services.
 *
 * <p>There is a single {@link LicenseService} instance and a single {@link TrialService}
 * instance, each created lazily on first use. The license instance is bound to the currently
 * configured store mode.
 */
public final class ProLicensing {

    /**
     * Both fields are guarded by the class lock through the synchronized accessors and are never
     * reset once set.
     */
    private static LicenseService service;
    private static TrialService trial;

    private ProLicensing() {
    }

    /** The shared license service, created on first use. */
    public static synchronized LicenseService service() {
        if (service == null) {
            // The store is keyed by the mode active on first use; a later change of mode does not
            // rebuild this instance.
            LicenseStore store = new LicenseStore(
                    LemonSqueezyConfig.activeMode().name(),
                    LemonSqueezyConfig.EXPECTED_STORE_ID,
                    LemonSqueezyConfig.EXPECTED_PRODUCT_ID,
                    LemonSqueezyConfig.ACCEPTED_VARIANT_IDS);
            service = new LicenseService(new LemonSqueezyProvider(), store);
        }
        return service;
    }

    /** The shared trial service for the current user, created on first use. */
    public static synchronized TrialService trial() {
        if (trial == null) {
            trial = TrialService.forCurrentUser();
        }
        return trial;
    }
}
