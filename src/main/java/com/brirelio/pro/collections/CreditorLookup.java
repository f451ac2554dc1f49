package com.brirelio.pro.collections;

import com.brirelio.pro.profile.CreditorProfile;

/**
 * Resolves a creditor profile id to its profile.
 */
public interface CreditorLookup {

    /**
     * Resolves the given creditor profile id to its CreditorProfile.
     */
    CreditorProfile findCreditor(String creditorProfileId);
}
