/*
 * Creates or edits one payment profile for the direction given by the controller's kind, and is
 * modal to the whole application. The constructor builds only that kind's panels: a creditor panel
 * with an identifier-only initiating-party panel for direct debits, or debtor and initiating-party
 * panels otherwise. It then fills them from the existing profile before packing, so the size fits
 * the filled content. Save checks the name and runs PaymentDetailsValidator on the panels, builds
 * a draft from trimmed values and passes it to the controller. Only a successful save sets
 * savedProfile and disposes the dialog; cancel, Escape or a failed save leave it null.
 */
package com.brirelio.pro.ui;

import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.PostalAddress;
import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.profile.CreditorProfile;
import com.brirelio.pro.profile.DebtorProfile;
import com.brirelio.pro.profile.PaymentProfile;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.DebtorPanel;
import com.brirelio.view.InitiatingPartyPanel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * <h2>Profile editor dialog</h2>
 *
 * <p>Creates or edits a payment profile:</p>
 * <ul>
 *   <li><b>For a credit transfer (debtor profile):</b> debtor information and
 *       initiating party.</li>
 *   <li><b>For a direct debit (creditor profile):</b> creditor identity (see
 *       {@link DirectDebitCreditorPanel}) and an optional initiating-party
 *       identifier.</li>
 * </ul>
 *
 * <p>Save validation goes through {@link PaymentDetailsValidator}; the profile
 * name is always required.</p>
 */
public final class ProfileEditorDialog extends JDialog {

    private final ProfileManagementController controller;
    private final PaymentKind kind;
    /**
     * Null means a new profile is being created. When non-null it must be a CreditorProfile for
     * direct debits and a DebtorProfile otherwise, because prefill casts it.
     */
    private final PaymentProfile existing;

    private final JTextField nameField = new JTextField();
    /**
     * Hidden until a save fails the name check.
     */
    private final JLabel nameError = new JLabel();

    // Debtor / Direct-Debit-creditor panels, depending on the kind.
    private DebtorPanel debtorPanel;
    /**
     * Only the pair matching the kind is created in buildFields; the fields of the other kind stay
     * null.
     */
    private InitiatingPartyPanel initiatingPartyPanel;
    private DirectDebitCreditorPanel creditorPanel;
    // Initiating-party identifier for a direct debit.
    private InitiatingPartyPanel creditorInitiatingPartyPanel;

    /**
     * Set only after controller.save returns. It holds the returned profile, not the draft.
     */
    private PaymentProfile savedProfile;

    public ProfileEditorDialog(Window owner, ProfileManagementController controller, PaymentProfile existing) {
        // The title must be chosen in the super call, so the static helpers work from the
        // controller's kind before any field is assigned. buildContent later reads it back with
        // getTitle.
        super(owner, existing == null
                        ? newTitle(controller.kind())
                        : editTitle(controller.kind()),
                ModalityType.APPLICATION_MODAL);
        this.controller = controller;
        this.kind = controller.kind();
        this.existing = existing;
        // The panels are created here, so buildContent must run before prefill, which writes into
        // them.
        setContentPane(buildContent());
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Prefill happens before pack so that packing measures the filled fields.
        prefill();
        pack();
        // Width is at least 460, e.g. a packed width of 400 becomes 460. Height stays as packed.
        setMinimumSize(new Dimension(Math.max(460, getWidth()), getHeight()));
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    /** The profile saved by this dialog, or {@code null} if cancelled. */
    public PaymentProfile getSavedProfile() {
        return savedProfile;
    }

    private JComponent buildContent() {
        JPanel root = new JPanel(new MigLayout("insets 20, fillx, wrap 1",
                "[grow,fill]", "[]4[]2[]12[]16[]"));

        JLabel title = new JLabel(getTitle());
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
        root.add(title);

        JLabel nameLabel = new JLabel("Profile name");
        nameLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
        root.add(nameLabel);
        nameField.setToolTipText("A recognisable label for this profile, e.g. \"Operating account\"");
        root.add(nameField, "growx");
        nameError.setFont(nameError.getFont().deriveFont(Font.PLAIN, 11f));
        nameError.setForeground(UIManager.getColor("App.errorColor"));
        nameError.setVisible(false);
        root.add(nameError, "growx");

        root.add(buildFields(), "growx");
        root.add(buildButtons(), "growx");
        return root;
    }

    /** The party/account fields, themed card by card (debtor or creditor). */
    private JComponent buildFields() {
        // Direct debit gets the creditor card and an identifier-only initiating-party card. Every
        // other kind falls through to the debtor layout.
        if (kind == PaymentKind.DIRECT_DEBIT) {
            creditorPanel = new DirectDebitCreditorPanel();
            // For a direct debit the initiating party is identified by its
            // identifier alone, without a name.
            creditorInitiatingPartyPanel = InitiatingPartyPanel.identifierOnly();
            JPanel stack = new JPanel(new MigLayout("insets 0, fillx, wrap 1, gapy 14",
                    "[grow,fill]", "[]"));
            stack.setOpaque(false);
            stack.add(card("Creditor identity",
                    "The party whose account receives the collections.",
                    creditorPanel), "growx");
            stack.add(card("Initiating party identification (optional)",
                            "Only if your bank asks for an identifier of the party submitting the file.",
                            creditorInitiatingPartyPanel),
                    "growx");
            return stack;
        }
        debtorPanel = new DebtorPanel();
        initiatingPartyPanel = new InitiatingPartyPanel();
        JPanel stack = new JPanel(new MigLayout("insets 0, fillx, wrap 1, gapy 14",
                "[grow,fill]", "[]"));
        stack.setOpaque(false);
        stack.add(card("Debtor information",
                "Account the payments are taken from.",
                debtorPanel), "growx");
        stack.add(card("Initiating party",
                        "The party submitting the payment file.",
                        initiatingPartyPanel),
                "growx");
        return stack;
    }

    /** A themed card: title, one-line description, then the fields. */
    private JComponent card(String title, String subtitle, JComponent fields) {
        // Insets of 14 with gaps of 2 under the title and 10 before the fields; the border colour
        // comes from the current look and feel.
        JPanel card = new JPanel(new MigLayout("insets 14, fillx, wrap 1",
                "[grow,fill]", "[]2[]10[]"));
        card.setBorder(BorderFactory.createLineBorder(UIManager.getColor("Component.borderColor")));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        JLabel subtitleLabel = new JLabel(subtitle);
        subtitleLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
        card.add(titleLabel);
        card.add(subtitleLabel);
        card.add(fields, "growx");
        return card;
    }

    private JComponent buildButtons() {
        JPanel row = new JPanel(new MigLayout("insets 0", "[grow][]8[]", "[]"));
        row.setOpaque(false);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JButton save = new JButton("Save");
        save.addActionListener(e -> onSave());
        // Enter triggers Save rather than Cancel.
        getRootPane().setDefaultButton(save);
        row.add(new JLabel(), "growx");
        row.add(cancel);
        row.add(save);
        return row;
    }

    /** Pre-fills every field from the profile being edited. */
    private void prefill() {
        // A new profile starts with every field empty.
        if (existing == null) {
            return;
        }
        nameField.setText(existing.getName());
        if (kind == PaymentKind.DIRECT_DEBIT) {
            CreditorProfile c = (CreditorProfile) existing;
            // Text values go through nullToEmpty before reaching the panels. The identifier is
            // passed as it is.
            creditorPanel.setCreditorName(nullToEmpty(c.getCreditorName()));
            creditorPanel.setIban(nullToEmpty(c.getIban()));
            creditorPanel.setBic(nullToEmpty(c.getBic()));
            creditorPanel.setCreditorId(nullToEmpty(c.getCreditorId()));
            creditorInitiatingPartyPanel.setIdentifier(c.getInitiatingPartyIdentifier());
        } else {
            DebtorProfile d = (DebtorProfile) existing;
            debtorPanel.setName(nullToEmpty(d.getDebtorName()));
            debtorPanel.setIban(nullToEmpty(d.getIban()));
            debtorPanel.setBic(nullToEmpty(d.getBic()));
            PostalAddress address = d.getAddress();
            // With no stored address, the address fields keep their empty defaults.
            if (address != null) {
                debtorPanel.setStreet(nullToEmpty(address.getStreet()));
                debtorPanel.setBuildingNumber(nullToEmpty(address.getBuildingNumber()));
                debtorPanel.setPostcode(nullToEmpty(address.getPostcode()));
                debtorPanel.setTown(nullToEmpty(address.getTown()));
                debtorPanel.setCountry(nullToEmpty(address.getCountry()));
            }
            initiatingPartyPanel.setName(nullToEmpty(d.getInitiatingPartyName()));
            initiatingPartyPanel.setIdentifier(d.getInitiatingPartyIdentifier());
        }
    }

    private void onSave() {
        boolean valid = true;
        // isBlank also rejects whitespace-only input, e.g. "   ".
        if (isBlank(nameField.getText())) {
            nameError.setText("A profile name is required.");
            nameError.setVisible(true);
            valid = false;
        } else {
            nameError.setVisible(false);
        }
        // The non-short-circuit & runs both creditor validators, and valid is tested last, so
        // every check runs and shows its errors at once. For example, a blank name together with a
        // bad IBAN marks both.
        valid = (kind == PaymentKind.DIRECT_DEBIT
                   ? PaymentDetailsValidator.validateCreditor(creditorPanel)
                        & PaymentDetailsValidator.validateIdentifier(creditorInitiatingPartyPanel)
                   : PaymentDetailsValidator.validateDebtor(debtorPanel, initiatingPartyPanel))
                && valid;
        // Nothing is built or saved while any check fails.
        if (!valid) {
            // The error labels may now be shown: let the dialog (and the
            // fields below) relayout to their new preferred size.
            pack();
            return;
        }

        PaymentProfile draft = buildDraft();
        try {
            // When the service rejects the profile or the write fails, the dialog stays open with
            // the user's input, and savedProfile is unchanged.
            savedProfile = controller.save(draft);
            dispose();
        } catch (IllegalArgumentException ex) {
            // Profile rejected by the service.
            AppDialogs.show(this, getTitle(), ex.getMessage(), AppDialogs.Kind.WARNING);
        } catch (IOException ex) {
            // A write failure is shown as an error, prefixed to the exception message.
            AppDialogs.show(this, getTitle(),
                    "The profile could not be saved:\n\n" + ex.getMessage(), AppDialogs.Kind.ERROR);
        }
    }

    /** Assembles the (unsaved) profile from the panels, carrying the id/timestamps when editing. */
    private PaymentProfile buildDraft() {
        // Validation only checked the name for blankness, so surrounding spaces are removed here,
        // e.g. " Main " is stored as "Main".
        String name = nameField.getText().trim();
        if (kind == PaymentKind.DIRECT_DEBIT) {
            // A blank BIC is stored as not set.
            String creditorName = creditorPanel.getCreditorName().trim();
            String iban = creditorPanel.getIban().trim();
            // On the debtor side the BIC is only trimmed, so a blank debtor BIC is stored as an
            // empty string.
            String bic = trimToNull(creditorPanel.getBic());
            String creditorId = creditorPanel.getCreditorId().trim();
            InitiatingPartyIdentifier identifier =
                    creditorInitiatingPartyPanel.getIdentifier();
            // New profiles get their id and timestamps from the create factories. Edits keep the
            // existing id and creation time and stamp the update with the current time.
            if (existing == null) {
                return CreditorProfile.create(name, creditorName, iban, bic, creditorId, identifier);
            }
            return new CreditorProfile(existing.getId(), name, creditorName, iban, bic, creditorId,
                    identifier,
                    existing.getCreatedAt(), System.currentTimeMillis());
        }
        String debtorName = debtorPanel.getName().trim();
        String iban = debtorPanel.getIban().trim();
        String bic = debtorPanel.getBic().trim();
        String ipName = initiatingPartyPanel.getName().trim();
        InitiatingPartyIdentifier ipIdentifier = initiatingPartyPanel.getIdentifier();
        // Each address part is trimmed to null, e.g. " 12 " becomes "12" and "  " becomes null. A
        // PostalAddress is built even when every part is null.
        PostalAddress address = new PostalAddress(trimToNull(debtorPanel.getStreet()),
                trimToNull(debtorPanel.getBuildingNumber()), trimToNull(debtorPanel.getPostcode()),
                trimToNull(debtorPanel.getTown()), trimToNull(debtorPanel.getCountry()));
        if (existing == null) {
            return DebtorProfile.create(name, debtorName, iban, bic, ipName, ipIdentifier, address);
        }
        return new DebtorProfile(existing.getId(), name, debtorName, iban, bic, ipName, ipIdentifier,
                address, existing.getCreatedAt(), System.currentTimeMillis());
    }

    /**
     * Any kind other than DIRECT_DEBIT is treated as a debtor profile here and in editTitle.
     */
    private static String newTitle(PaymentKind kind) {
        return kind == PaymentKind.DIRECT_DEBIT ? "New creditor profile" : "New debtor profile";
    }

    private static String editTitle(PaymentKind kind) {
        return kind == PaymentKind.DIRECT_DEBIT ? "Edit creditor profile" : "Edit debtor profile";
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Null stays null, and whitespace-only input becomes null, e.g. "  " gives null and " AB "
     * gives "AB".
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Null counts as blank, as does a string of only spaces.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
