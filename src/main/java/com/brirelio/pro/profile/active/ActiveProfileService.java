package com.brirelio.pro.profile.active;

import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.PostalAddress;
import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.profile.CreditorProfile;
import com.brirelio.pro.profile.DebtorProfile;
import com.brirelio.pro.profile.ProfileStore;
import com.brirelio.pro.profile.ProfileValidation;
import com.brirelio.view.BusinessDataChanges;
import com.brirelio.view.config.AppConfig;
import com.brirelio.view.config.ConfigStore;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Orchestrates the payment-profiles feature: activate / persist / materialise, bootstrap,
 * and fire the business-data refresh after a profile write.
 */
public final class ActiveProfileService {

    private static final Logger LOGGER = Logger.getLogger(ActiveProfileService.class.getName());
    /** Default profile name for the bootstrapped debtor profile. */
    private static final String DEFAULT_DEBTOR_NAME = "Default debtor profile";
    /** Default profile name for the bootstrapped creditor profile. */
    private static final String DEFAULT_CREDITOR_NAME = "Default creditor profile";

    private final ProfileStore store;
    private final ConfigStore configStore;
    private final ActiveProfilePreferences preferences;
    private final ProfileMaterializer materializer;

    public ActiveProfileService() {
        this(new ProfileStore(), new ConfigStore(), new ActiveProfilePreferences());
    }

    public ActiveProfileService(final ProfileStore store, final ConfigStore configStore,
            final ActiveProfilePreferences preferences) {
        this.store = store;
        this.configStore = configStore;
        this.preferences = preferences;
        this.materializer = new ProfileMaterializer(configStore);
    }

    // --- activation ------------------------------------------------------------------------

    /** Activates a debtor profile, materialises it, and persists the active choice. */
    public DebtorProfile activateDebtor(final String profileId) throws ProfileActivationException {
        // The profile must exist and be written to the config before the preference is saved, so a
        // failed activation leaves the previous active choice in place.
        final DebtorProfile profile = store.findDebtorById(profileId);
        if (profile == null) {
            throw new ProfileActivationException("The selected debtor profile could not be found.");
        }
        if (!materializer.materializeDebtor(profile)) {
            throw new ProfileActivationException(
                    "The debtor profile could not be applied to the active configuration.");
        }
        // Debtor profiles are tracked under CREDIT_TRANSFER and creditor profiles under
        // DIRECT_DEBIT; resolve and delete use the same mapping.
        preferences.saveActive(PaymentKind.CREDIT_TRANSFER, profile.getId());
        return profile;
    }

    /** Activates a creditor profile, materialises it, and persists the active choice. */
    public CreditorProfile activateCreditor(final String profileId) throws ProfileActivationException {
        final CreditorProfile profile = store.findCreditorById(profileId);
        if (profile == null) {
            throw new ProfileActivationException("The selected creditor profile could not be found.");
        }
        if (!materializer.materializeCreditor(profile)) {
            throw new ProfileActivationException(
                    "The creditor profile could not be applied to the active configuration.");
        }
        // Only reached once the config write succeeded, so the stored active id always matches
        // what was materialised.
        preferences.saveActive(PaymentKind.DIRECT_DEBIT, profile.getId());
        return profile;
    }

    /** Resolves the active debtor profile, or {@code null} when none is set / still stored. */
    public DebtorProfile resolveActiveDebtor() {
        final String id = preferences.readActive(PaymentKind.CREDIT_TRANSFER);
        // A stale id whose profile was removed from the store resolves to whatever the store
        // returns for a missing id, which activation treats as null.
        return id == null ? null : store.findDebtorById(id);
    }

    /** Resolves the active creditor profile, or {@code null} when none is set / still stored. */
    public CreditorProfile resolveActiveCreditor() {
        final String id = preferences.readActive(PaymentKind.DIRECT_DEBIT);
        return id == null ? null : store.findCreditorById(id);
    }

    // --- profile management ----------------------------------------------------------------

    public List<DebtorProfile> listDebtorProfiles() {
        return store.listDebtorProfiles();
    }

    public List<CreditorProfile> listCreditorProfiles() {
        return store.listCreditorProfiles();
    }

    public boolean profilesReadable() {
        return store.isReadable();
    }

    public List<String> profileLoadProblems() {
        return store.loadProblems();
    }

    /** Saves a debtor profile and fires the business-data refresh. */
    public DebtorProfile saveDebtor(final DebtorProfile profile) throws IOException {
        final DebtorProfile stored = store.saveDebtor(profile);
        BusinessDataChanges.fire();
        return stored;
    }

    /** Saves a creditor profile and fires the business-data refresh. */
    public CreditorProfile saveCreditor(final CreditorProfile profile) throws IOException {
        final CreditorProfile stored = store.saveCreditor(profile);
        BusinessDataChanges.fire();
        return stored;
    }

    /** Deletes a debtor profile (clearing the active marker when pointing at it) and refreshes. */
    public boolean deleteDebtor(final String profileId) throws IOException {
        final boolean removed = store.deleteDebtor(profileId);
        // Clears the active marker only when the removed profile was the active one; deleting an
        // inactive profile keeps the current choice.
        if (removed && profileId != null
                && profileId.equals(preferences.readActive(PaymentKind.CREDIT_TRANSFER))) {
            preferences.clear(PaymentKind.CREDIT_TRANSFER);
        }
        // No refresh is fired when nothing was removed.
        if (removed) {
            BusinessDataChanges.fire();
        }
        return removed;
    }

    /** Deletes a creditor profile (clearing the active marker when pointing at it) and refreshes. */
    public boolean deleteCreditor(final String profileId) throws IOException {
        final boolean removed = store.deleteCreditor(profileId);
        if (removed && profileId != null
                && profileId.equals(preferences.readActive(PaymentKind.DIRECT_DEBIT))) {
            preferences.clear(PaymentKind.DIRECT_DEBIT);
        }
        if (removed) {
            BusinessDataChanges.fire();
        }
        return removed;
    }

    // --- bootstrap -------------------------------------------------------------------------

    /**
     * One-time bootstrap: seeds a default debtor / creditor profile from the single-identity
     * config when the profile store is absent AND the matching identity fields are populated. Leaves
     * the debtor / creditor identity in the config untouched. Never aborts startup on failure.
     */
    public void bootstrapIfFirstRun() {
        try {
            // The existence of the store file is the first-run marker, so bootstrap runs at most
            // until any profile file has been written.
            if (store.file().exists()) {
                return; // the store is already initialised
            }
            // A null config means nothing to seed from; no profiles are created.
            final AppConfig cfg = configStore.read();
            if (cfg == null) {
                return;
            }
            // Debtor and creditor are seeded independently; a failure or invalid candidate on one
            // side does not prevent the other.
            bootstrapDebtor(cfg);
            bootstrapCreditor(cfg);
        } catch (final RuntimeException e) {
            LOGGER.log(Level.WARNING,
                    "Initial payment-profile bootstrap failed; the application will start with no profiles.", e);
        }
    }

    private void bootstrapDebtor(final AppConfig cfg) {
        // Both the debtor and initiating-party blocks are needed to build a debtor profile.
        if (cfg.debtor == null || cfg.initiatingParty == null) {
            return;
        }
        final DebtorProfile candidate = DebtorProfile.create(
                pickName(cfg.debtor.name, DEFAULT_DEBTOR_NAME),
                cfg.debtor.name, cfg.debtor.iban, cfg.debtor.bic,
                cfg.initiatingParty.name,
                InitiatingPartyIdentifier.of(cfg.initiatingParty.siret, cfg.initiatingParty.schemeCode,
                        cfg.initiatingParty.schemeProprietary, cfg.initiatingParty.issuer),
                toModelAddress(cfg.debtor.address));
        // Validation decides whether the config identity is complete; partial identities are
        // skipped silently rather than logged.
        if (!ProfileValidation.debtorProblems(candidate).isEmpty()) {
            return; // identity fields not populated enough to seed a valid profile
        }
        try {
            final DebtorProfile stored = store.saveDebtor(candidate);
            // The active id comes from the stored profile, since the store may assign or change
            // the id on save.
            preferences.saveActive(PaymentKind.CREDIT_TRANSFER, stored.getId());
            BusinessDataChanges.fire();
        } catch (final IOException | IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "Could not create the initial debtor profile.", e);
        }
    }

    private void bootstrapCreditor(final AppConfig cfg) {
        if (cfg.directDebitCreditor == null) {
            return;
        }
        final AppConfig.DirectDebitCreditor c = cfg.directDebitCreditor;
        final CreditorProfile candidate = CreditorProfile.create(
                pickName(c.name, DEFAULT_CREDITOR_NAME),
                c.name, c.iban, c.bic, c.creditorId,
                InitiatingPartyIdentifier.of(c.initiatingPartyId, c.initiatingPartySchemeCode,
                        c.initiatingPartySchemeProprietary, c.initiatingPartyIssuer));
        // Incomplete creditor identities are skipped silently, like the debtor side.
        if (!ProfileValidation.creditorProblems(candidate).isEmpty()) {
            return;
        }
        try {
            final CreditorProfile stored = store.saveCreditor(candidate);
            preferences.saveActive(PaymentKind.DIRECT_DEBIT, stored.getId());
            BusinessDataChanges.fire();
        } catch (final IOException | IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "Could not create the initial creditor profile.", e);
        }
    }

    /**
     * Falls back when the name is null or blank; otherwise trims it, e.g. "  ACME " becomes
     * "ACME".
     */
    private static String pickName(final String candidate, final String fallback) {
        return candidate == null || candidate.trim().isEmpty() ? fallback : candidate.trim();
    }

    /**
     * Null address stays null so the profile carries no address.
     */
    private static PostalAddress toModelAddress(final AppConfig.Address address) {
        if (address == null) {
            return null;
        }
        return new PostalAddress(address.street, address.buildingNumber, address.postcode,
                address.town, address.country);
    }
}
