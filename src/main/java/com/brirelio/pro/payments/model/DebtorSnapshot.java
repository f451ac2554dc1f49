/*
 * Flattens a DebtorProfile into plain fields through of. The initiating party identifier is stored
 * as four separate strings and rebuilt on request. The class has no setters, so of is the only
 * thing that fills the fields.
 */
package com.brirelio.pro.payments.model;

import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.pro.profile.DebtorProfile;

/**
 * Copy of a debtor profile and its initiating party, taken at one moment. Later changes to the
 * original DebtorProfile do not affect it.
 */
public final class DebtorSnapshot {

    private String profileId;
    private String profileName;
    private String debtorName;
    private String iban;
    private String bic;
    private String initiatingPartyName;
    private String initiatingPartySiret;
    private String initiatingPartySchemeCode;
    private String initiatingPartySchemeProprietary;
    private String initiatingPartyIssuer;

    /**
     * Reads each field from the profile once. A null profile makes the first getter call throw
     * NullPointerException.
     */
    public static DebtorSnapshot of(DebtorProfile profile) {
        DebtorSnapshot snapshot = new DebtorSnapshot();
        snapshot.profileId = profile.getId();
        snapshot.profileName = profile.getName();
        snapshot.debtorName = profile.getDebtorName();
        snapshot.iban = profile.getIban();
        snapshot.bic = profile.getBic();
        snapshot.initiatingPartyName = profile.getInitiatingPartyName();
        InitiatingPartyIdentifier identifier = profile.getInitiatingPartyIdentifier();
        // Without an identifier, the four identifier fields stay null, and
        // getInitiatingPartyIdentifier passes those nulls to InitiatingPartyIdentifier.of.
        if (identifier != null) {
            snapshot.initiatingPartySiret = identifier.getId();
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

    public String getDebtorName() {
        return debtorName;
    }

    public String getIban() {
        return iban;
    }

    public String getBic() {
        return bic;
    }

    public String getInitiatingPartyName() {
        return initiatingPartyName;
    }

    public InitiatingPartyIdentifier getInitiatingPartyIdentifier() {
        // On each call this recombines the four stored strings through
        // InitiatingPartyIdentifier.of, rather than keeping the identifier object read from the
        // profile.
        return InitiatingPartyIdentifier.of(initiatingPartySiret, initiatingPartySchemeCode,
                initiatingPartySchemeProprietary, initiatingPartyIssuer);
    }
}
