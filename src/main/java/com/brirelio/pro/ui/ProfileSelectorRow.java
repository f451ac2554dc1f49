package com.brirelio.pro.ui;

import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.profile.PaymentProfile;
import com.brirelio.pro.profile.active.ActiveProfileService;
import com.brirelio.pro.profile.active.ProfileActivationException;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * The "which company am I?" row: a dropdown of the profiles compatible
 * with the screen's {@link PaymentKind} (debtors for credit transfers,
 * creditors for direct debits) and a Manage button.
 *
 * <p>Behaviour: the currently active profile for the kind is shown on
 * entry; changing the selection re-activates the chosen profile at once.
 * Selecting the placeholder does not deactivate — the selection reverts to
 * the current active profile. A failure on activation is reported and the
 * selection reverts. Returning from the manager dialog reloads the dropdown
 * and re-reads the active profile, so creations/edits are reflected at
 * once.</p>
 *
 * <p>When the profile store is unreadable, the dropdown is empty and the
 * user is warned once; the screen remains usable.</p>
 */
public final class ProfileSelectorRow extends JPanel {

    /** Hooks for the surrounding screen. */
    public interface Notifier {

        /**
         * Reports an activation failure (the selection already snapped back).
         *
         * @param message the message to show
         */
        void activationFailed(String message);

        /**
         * Reports that the profile store could not be read; the selector
         * stays usable in a guarded empty state.
         *
         * @param message the message to show
         */
        void storeUnreadable(String message);
    }

    private final ActiveProfileService service;
    private final Notifier notifier;

    private final JComboBox<PaymentProfile> combo = new JComboBox<>();
    private final JButton manageButton = new JButton("Manage...");

    /**
     * Defaults to CREDIT_TRANSFER until showForKind is called.
     */
    private PaymentKind kind = PaymentKind.CREDIT_TRANSFER;
    private PaymentProfile activeItem;
    /**
     * Set while the model or selection is changed in code, so that onUserSelection does not treat
     * those changes as user choices and activate.
     */
    private boolean rebuilding;
    /**
     * Limits the unreadable-store warning to once per row instance, even across kind changes.
     */
    private boolean corruptWarned;

    /**
     * Builds the row.
     *
     * @param service  the profile/activation service
     * @param notifier the screen hooks
     */
    public ProfileSelectorRow(final ActiveProfileService service, final Notifier notifier) {
        super(new MigLayout("insets 0, fillx", "[grow,fill][]", "[]"));
        this.service = service;
        this.notifier = notifier;
        setOpaque(false);

        combo.setToolTipText(
                "The company profile used as the payer (credit transfer) or the collector (direct debit)");
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object value,
                                                          final int index, final boolean isSelected,
                                                          final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setText(value == null
                        ? placeholderText()
                        : ((PaymentProfile) value).getName());
                return this;
            }
        });
        combo.addActionListener(event -> onUserSelection());

        manageButton.setToolTipText("Manage payment profiles");
        manageButton.addActionListener(event -> onManage());

        add(combo, "growx");
        add(manageButton);
    }

    /**
     * Populates the dropdown for a kind and selects the currently active
     * profile of that kind (never auto-activating anything new — it only
     * mirrors what the service says).
     *
     * @param newKind the kind the host screen generates
     */
    public void showForKind(final PaymentKind newKind) {
        this.kind = newKind;
        // Warns before the model is built; in that case currentProfiles returns an empty list and
        // only the placeholder is listed.
        warnIfUnreadable();

        List<PaymentProfile> profiles = currentProfiles();
        PaymentProfile active = resolveActive();

        DefaultComboBoxModel<PaymentProfile> model = new DefaultComboBoxModel<>();
        // The null entry is the placeholder, rendered with placeholderText.
        model.addElement(null); // placeholder
        PaymentProfile toSelect = null;
        for (PaymentProfile profile : profiles) {
            model.addElement(profile);
            // Matching by id selects the instance taken from the list, not the one resolveActive
            // returned.
            if (active != null && profile.getId().equals(active.getId())) {
                toSelect = profile;
            }
        }

        rebuilding = true;
        try {
            combo.setModel(model);
            // When no listed profile matches the active one, toSelect stays null and the
            // placeholder is shown.
            combo.setSelectedItem(toSelect);
        } finally {
            rebuilding = false;
        }
        // activeItem is set only from what the service reports; nothing is activated here.
        activeItem = toSelect;
    }

    /**
     * Reports whether the active profile of the current kind resolves.
     *
     * @return {@code true} when an active profile is set for the kind
     */
    public boolean hasActiveProfile() {
        return resolveActive() != null;
    }

    private void onManage() {
        Window owner = SwingUtilities.getWindowAncestor(this);
        ProfileManagerDialog manager = new ProfileManagerDialog(
                owner, new ProfileManagementController(kind, service), true);
        manager.setVisible(true);
        // Re-read list + active profile, whatever happened in the manager.
        showForKind(kind);
    }

    private void onUserSelection() {
        if (rebuilding) {
            return;
        }
        PaymentProfile selected = (PaymentProfile) combo.getSelectedItem();
        if (selected == null) {
            // The placeholder is not a useful selection: keep the active one.
            revertToActive();
            return;
        }
        // Reselecting the active profile does not activate it again.
        if (activeItem != null && selected.getId().equals(activeItem.getId())) {
            return;
        }
        try {
            activate(selected.getId());
            // activeItem moves only after activation succeeds, so a revert returns to the last
            // profile that did activate.
            activeItem = selected;
        } catch (ProfileActivationException ex) {
            notifier.activationFailed(ex.getMessage());
            revertToActive();
        }
    }

    private void revertToActive() {
        rebuilding = true;
        try {
            combo.setSelectedItem(activeItem);
        } finally {
            rebuilding = false;
        }
    }

    private List<PaymentProfile> currentProfiles() {
        List<PaymentProfile> out = new ArrayList<>();
        // An unreadable store yields an empty, modifiable list rather than a call to the list
        // methods.
        if (!service.profilesReadable()) {
            return out;
        }
        if (kind == PaymentKind.DIRECT_DEBIT) {
            out.addAll(service.listCreditorProfiles());
        } else {
            out.addAll(service.listDebtorProfiles());
        }
        return out;
    }

    private PaymentProfile resolveActive() {
        return kind == PaymentKind.DIRECT_DEBIT
                ? service.resolveActiveCreditor()
                : service.resolveActiveDebtor();
    }

    private void activate(final String id) throws ProfileActivationException {
        if (kind == PaymentKind.DIRECT_DEBIT) {
            service.activateCreditor(id);
        } else {
            service.activateDebtor(id);
        }
    }

    private void warnIfUnreadable() {
        if (corruptWarned || service.profilesReadable()) {
            return;
        }
        corruptWarned = true;
        // The problem details are listed under the summary only when the service reports any.
        StringBuilder message = new StringBuilder(
                "Your saved payment profiles could not be read, so none are listed.\n"
                + "Your existing profiles file has been kept.");
        List<String> problems = service.profileLoadProblems();
        if (!problems.isEmpty()) {
            message.append("\n\nDetails:");
            for (String problem : problems) {
                message.append("\n  - ").append(problem);
            }
        }
        notifier.storeUnreadable(message.toString());
    }

    private String placeholderText() {
        return kind == PaymentKind.DIRECT_DEBIT
                ? "Select a creditor profile…"
                : "Select a debtor profile…";
    }

    /** @return the dropdown (package-visible for tests). */
    JComboBox<PaymentProfile> combo() {
        return combo;
    }

    /** @return the Manage button (package-visible for tests). */
    JButton manageButton() {
        return manageButton;
    }

    /** @return the kind currently shown (for tests). */
    PaymentKind kind() {
        return kind;
    }

    /** @return the placeholder text for the current kind (for tests). */
    String placeholderTextFor() {
        return placeholderText();
    }

    /**
     * Selects the dropdown item whose profile id matches (package-visible for
     * tests that drive the selector without going through the manager).
     *
     * @param combo the dropdown
     * @param id    the profile id to select; {@code null} selects nothing new
     * @return {@code true} when a matching item was found and selected
     */
    static boolean selectProfileById(final JComboBox<PaymentProfile> combo, final String id) {
        // A null id returns false before the search, and the null placeholder is skipped, so it is
        // never matched.
        if (id == null) {
            return false;
        }
        for (int i = 0; i < combo.getItemCount(); i++) {
            PaymentProfile profile = combo.getItemAt(i);
            if (profile != null && id.equals(profile.getId())) {
                // setSelectedIndex fires the action listener, which activates the profile unless
                // rebuilding is set.
                combo.setSelectedIndex(i);
                return true;
            }
        }
        return false;
    }
}
