/*
 * Records a creditor profile's identity and bank details at the moment of() is called. Later edits
 * to the profile therefore do not change the snapshot. The initiating party identifier is
 * flattened into four plain strings and rebuilt on demand.
 */
package com.brirelio.pro.collections.model;

import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.pro.profile.CreditorProfile;

public final class CreditorSnapshot {

    private String profileId;
    private String profileName;
    private String creditorName;
    private String iban;
    private String bic;
    private String creditorId;
    private String initiatingPartyId;
    private String initiatingPartySchemeCode;
    private String initiatingPartySchemeProprietary;
    private String initiatingPartyIssuer;

    public static CreditorSnapshot of(CreditorProfile profile) {
        CreditorSnapshot snapshot = new CreditorSnapshot();
        snapshot.profileId = profile.getId();
        snapshot.profileName = profile.getName();
        snapshot.creditorName = profile.getCreditorName();
        snapshot.iban = profile.getIban();
        snapshot.bic = profile.getBic();
        snapshot.creditorId = profile.getCreditorId();
        InitiatingPartyIdentifier identifier = profile.getInitiatingPartyIdentifier();
        // With no identifier on the profile, all four parts stay null.
        if (identifier != null) {
            snapshot.initiatingPartyId = identifier.getId();
            snapshot.initiatingPartySchemeCode = identifier.getSchemeCode();
            snapshot.initiatingPartySchemeProprietary = identifier.getSchemeProprietary();
            snapshot.initiatingPartyIssuer = identifier.getIssuer();
        }
        return snapshot;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public String getIban() {
        return iban;
    }

    public String getBic() {
        return bic;
    }

    public String getCreditorId() {
        return creditorId;
    }

    public InitiatingPartyIdentifier getInitiatingPartyIdentifier() {
        // Builds a new identifier from the four stored parts on every call. What four null parts
        // yield is decided by InitiatingPartyIdentifier.of.
        return InitiatingPartyIdentifier.of(initiatingPartyId, initiatingPartySchemeCode,
                initiatingPartySchemeProprietary, initiatingPartyIssuer);
    }
}
