package com.brirelio.pro.ui;

import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.profile.CreditorProfile;
import com.brirelio.pro.profile.DebtorProfile;
import com.brirelio.pro.profile.PaymentProfile;
import com.brirelio.pro.profile.active.ActiveProfileService;
import com.brirelio.pro.profile.active.ProfileActivationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <h2>Profile-management controller</h2>
 *
 * <p>Swing-free logic behind the profile-management view, for one payment
 * direction (debtor profiles for credit transfers, creditor profiles for
 * direct debits):</p>
 * <ul>
 *   <li>saving a profile never changes the active one ({@link #save});</li>
 *   <li>a profile can be activated explicitly ({@link #activate}) or only when
 *       none is active yet ({@link #activateIfNoneActive(String)});</li>
 *   <li>after an edit, the active profile is re-activated only when the edited
 *       profile is the active one ({@link #rematerializeIfActive});</li>
 *   <li>profiles can be deleted ({@link #delete}).</li>
 * </ul>
 *
 * <p>Returns plain values and throws recoverable exceptions for the view to
 * turn into dialogs.</p>
 */
public final class ProfileManagementController {

    private final PaymentKind kind;
    private final ActiveProfileService service;

    public ProfileManagementController(PaymentKind kind, ActiveProfileService service) {
        this.kind = kind;
        this.service = service;
    }

    /** The payment direction this controller manages. */
    public PaymentKind kind() {
        return kind;
    }

    /** Whether the profile store can be read. */
    public boolean storeReadable() {
        return service.profilesReadable();
    }

    /** Store problems ({@link ActiveProfileService#profileLoadProblems()}). */
    public List<String> problems() {
        return service.profileLoadProblems();
    }

    /** The current profiles of this controller's direction. */
    public List<PaymentProfile> list() {
        // Returns a new list, so callers can change it without touching the service's lists.
        List<PaymentProfile> out = new ArrayList<>();
        if (kind == PaymentKind.DIRECT_DEBIT) {
            out.addAll(service.listCreditorProfiles());
        } else {
            out.addAll(service.listDebtorProfiles());
        }
        return out;
    }

    /** The active profile of this direction, resolved live ({@code null} when none). */
    public PaymentProfile active() {
        // Queries the service on every call; nothing is cached here, so repeated calls can differ
        // after an activation or deletion.
        return kind == PaymentKind.DIRECT_DEBIT ? service.resolveActiveCreditor() : service.resolveActiveDebtor();
    }

    /** The active profile id of this direction, or {@code null}. */
    public String activeId() {
        PaymentProfile active = active();
        return active == null ? null : active.getId();
    }

    /**
     * Persists a profile. Never selects it: saving a profile does not change
     * the active one.
     *
     * @throws IllegalArgumentException when the service rejects the profile.
     * @throws IOException when the store cannot be written.
     */
    public PaymentProfile save(PaymentProfile draft) throws IOException {
        if (kind == PaymentKind.DIRECT_DEBIT) {
            // The draft must match this controller's kind, or the cast throws ClassCastException.
            return service.saveCreditor((CreditorProfile) draft);
        }
        return service.saveDebtor((DebtorProfile) draft);
    }

    /**
     * Makes {@code profileId} the active profile <b>only if none is active
     * yet</b>.
     *
     * @return {@code true} when the profile became active, {@code false} when an
     *         active profile already existed (left untouched).
     * @throws ProfileActivationException when the activation fails.
     */
    public boolean activateIfNoneActive(String profileId) throws ProfileActivationException {
        // Checks and activates in two separate service calls, without holding any lock between
        // them.
        if (activeId() != null) {
            return false;
        }
        activateInternal(profileId);
        return true;
    }

    /**
     * Re-activates the profile after an edit <b>only when the edited profile
     * is the active one</b>; editing another profile has no effect.
     *
     * @return {@code true} when the profile was re-activated.
     * @throws ProfileActivationException when the activation fails.
     */
    public boolean rematerializeIfActive(String profileId) throws ProfileActivationException {
        // A null id never matches, so it returns false without calling activation.
        if (profileId != null && profileId.equals(activeId())) {
            activateInternal(profileId);
            return true;
        }
        return false;
    }

    /**
     * Activates {@code profileId}.
     *
     * @throws ProfileActivationException when the activation fails.
     */
    public void activate(String profileId) throws ProfileActivationException {
        activateInternal(profileId);
    }

    /**
     * Deletes the profile of this direction.
     *
     * @return the service's result for the deletion.
     */
    public boolean delete(String profileId) throws IOException {
        // Which store is targeted depends only on kind, so an id from the other direction goes to
        // the wrong store.
        if (kind == PaymentKind.DIRECT_DEBIT) {
            return service.deleteCreditor(profileId);
        }
        return service.deleteDebtor(profileId);
    }

    private void activateInternal(String profileId) throws ProfileActivationException {
        if (kind == PaymentKind.DIRECT_DEBIT) {
            service.activateCreditor(profileId);
        } else {
            service.activateDebtor(profileId);
        }
    }
}
