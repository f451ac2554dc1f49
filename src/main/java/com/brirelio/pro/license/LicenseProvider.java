package com.brirelio.pro.license;

/**
 * The commercial boundary of the licensing feature.
 *
 * <p>Everything above it — {@link LicenseService} and the callers of that service — speaks only
 * {@link ProviderOutcome}. Calls are blocking and may be slow.
 */
public interface LicenseProvider {

    /**
     * Redeems a purchase key into a local activation for this instance.
     *
     * @param licenseKey the license key
     * @param instanceName the device label for this activation
     */
    ProviderOutcome activate(String licenseKey, String instanceName);

    /** Checks an already-committed activation. */
    ProviderOutcome validate(String licenseKey, String instanceId);

    /** Releases an activation so the license can be used on another computer. */
    ProviderOutcome deactivate(String licenseKey, String instanceId);
}
