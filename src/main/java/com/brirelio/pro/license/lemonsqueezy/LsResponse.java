package com.brirelio.pro.license.lemonsqueezy;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the Lemon Squeezy License API responses (snake_case on the wire).
 *
 * <p>Only the fields the provider actually consults are modelled; unknown fields are
 * ignored. The decision fields ({@code activated}, {@code valid}, {@code deactivated})
 * are boxed so "field absent" is distinguishable from an explicit {@code false}.
 */
class LsResponse {

    /** Decision of an activation call. */
    Boolean activated;

    /** Decision of a validation call. */
    Boolean valid;

    /** Decision of a deactivation call. */
    Boolean deactivated;

    /** Provider-supplied reason, present on failed calls. */
    String error;

    @SerializedName("license_key")
    LicenseKey licenseKey;

    Instance instance;

    Meta meta;

    /** {@code license_key} object. */
    static class LicenseKey {
        /**
         * Compared case-insensitively against "expired" and "disabled" when a call is refused.
         */
        String status;

        @SerializedName("activation_limit")
        Integer activationLimit;

        @SerializedName("activation_usage")
        Integer activationUsage;

        @SerializedName("expires_at")
        String expiresAt;
    }

    /** {@code instance} object returned on activation. */
    static class Instance {
        /**
         * Kept as a string; activation is treated as indeterminate when it is absent.
         */
        String id;
        String name;
    }

    /** {@code meta} object: where the key was sold. */
    static class Meta {
        /**
         * Boxed so a missing id is distinguishable from zero; pinning rejects a null id.
         */
        @SerializedName("store_id")
        Long storeId;

        @SerializedName("product_id")
        Long productId;

        @SerializedName("variant_id")
        Long variantId;
    }
}
