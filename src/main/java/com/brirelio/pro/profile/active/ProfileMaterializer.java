/*
 * Copies an activated debtor or creditor profile into the single-identity config. Each materialise
 * call reads the current config, or starts a new one when the store returns none, and creates the
 * target block if it is missing. It then overwrites that block's fields from the profile and
 * writes the whole config back through the same store. It returns the store's write result, which
 * ActiveProfileService turns into a ProfileActivationException when it is false.
 */
package com.brirelio.pro.profile.active;

import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.PostalAddress;
import com.brirelio.pro.profile.CreditorProfile;
import com.brirelio.pro.profile.DebtorProfile;
import com.brirelio.view.BusinessDataChanges;
import com.brirelio.view.config.AppConfig;
import com.brirelio.view.config.ConfigStore;

/**
 * Materialises an activated profile into the existing single-identity config store.
 *
 * <p>Every successful config write here triggers a business-data refresh.
 */
public final class ProfileMaterializer {

    private final ConfigStore configStore;

    public ProfileMaterializer(final ConfigStore configStore) {
        this.configStore = configStore;
    }

    /** Writes the debtor profile into the debtor / initiating-party config blocks. */
    public boolean materializeDebtor(final DebtorProfile profile) {
        // Only the debtor and initiating-party blocks change, so the direct-debit creditor block
        // and other settings are written back as they were read.
        final AppConfig cfg = currentConfig();
        if (cfg.debtor == null) {
            cfg.debtor = new AppConfig.Debtor();
        }
        cfg.debtor.name = profile.getDebtorName();
        cfg.debtor.iban = profile.getIban();
        cfg.debtor.bic = profile.getBic();
        // The whole address is replaced, so a profile without an address clears any address
        // already in the config.
        cfg.debtor.address = toConfigAddress(profile.getAddress());
        if (cfg.initiatingParty == null) {
            cfg.initiatingParty = new AppConfig.InitiatingParty();
        }
        cfg.initiatingParty.name = profile.getInitiatingPartyName();
        // A missing identifier nulls all four initiating-party fields, so no id, scheme or issuer
        // from a previously active profile is left behind.
        final InitiatingPartyIdentifier identifier = profile.getInitiatingPartyIdentifier();
        cfg.initiatingParty.siret = identifier == null ? null : identifier.getId();
        cfg.initiatingParty.schemeCode = identifier == null ? null : identifier.getSchemeCode();
        cfg.initiatingParty.schemeProprietary = identifier == null ? null : identifier.getSchemeProprietary();
        cfg.initiatingParty.issuer = identifier == null ? null : identifier.getIssuer();
        return written(configStore.write(cfg));
    }

    /** Writes the creditor profile into the direct-debit creditor config block. */
    public boolean materializeCreditor(final CreditorProfile profile) {
        // Only the direct-debit creditor block changes, so the debtor and initiating-party blocks
        // stay as they were read.
        final AppConfig cfg = currentConfig();
        if (cfg.directDebitCreditor == null) {
            cfg.directDebitCreditor = new AppConfig.DirectDebitCreditor();
        }
        cfg.directDebitCreditor.name = profile.getCreditorName();
        cfg.directDebitCreditor.iban = profile.getIban();
        cfg.directDebitCreditor.bic = profile.getBic();
        cfg.directDebitCreditor.creditorId = profile.getCreditorId();
        final InitiatingPartyIdentifier identifier = profile.getInitiatingPartyIdentifier();
        cfg.directDebitCreditor.initiatingPartyId = identifier == null ? null : identifier.getId();
        cfg.directDebitCreditor.initiatingPartySchemeCode = identifier == null ? null : identifier.getSchemeCode();
        cfg.directDebitCreditor.initiatingPartySchemeProprietary = identifier == null ? null
                : identifier.getSchemeProprietary();
        cfg.directDebitCreditor.initiatingPartyIssuer = identifier == null ? null : identifier.getIssuer();
        return written(configStore.write(cfg));
    }

    private static boolean written(final boolean persisted) {
        if (persisted) {
            BusinessDataChanges.fire();
        }
        return persisted;
    }

    private AppConfig currentConfig() {
        final AppConfig cfg = configStore.read();
        // When nothing can be read, the write persists a config that holds only the block just
        // filled in.
        return cfg != null ? cfg : new AppConfig();
    }

    private static AppConfig.Address toConfigAddress(final PostalAddress address) {
        if (address == null) {
            return null;
        }
        final AppConfig.Address out = new AppConfig.Address();
        out.street = address.getStreet();
        out.buildingNumber = address.getBuildingNumber();
        out.postcode = address.getPostcode();
        out.town = address.getTown();
        out.country = address.getCountry();
        return out;
    }
}
