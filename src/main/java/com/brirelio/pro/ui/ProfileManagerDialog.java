/*
 * Shows the profiles the controller lists for its kind in a single-selection list, and sends New,
 * Edit, Rename and Delete through that controller. Each successful change sets the modified flag
 * and calls reload, so the list and the button states follow the store. reload keeps the previous
 * selection by id or falls back to the first row, then enables the actions only when the store was
 * readable at construction. New and Edit open ProfileEditorDialog and read its saved profile
 * afterwards. A created profile then goes through the CreationActivation policy, and an edited one
 * through rematerializeIfActive.
 */
package com.brirelio.pro.ui;

import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.profile.CreditorProfile;
import com.brirelio.pro.profile.DebtorProfile;
import com.brirelio.pro.profile.PaymentProfile;
import com.brirelio.pro.profile.active.ProfileActivationException;
import com.brirelio.view.AppDialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Manages the payment profiles of one {@link PaymentKind}: lists them,
 * and starts New / Edit / Rename / Delete actions. Edit/New open the
 * {@link ProfileEditorDialog}.
 *
 * <p>When the store is not readable, the dialog stays open in a guarded
 * mode: New, Edit, Rename and Delete are disabled and the problem is
 * explained.</p>
 */
public final class ProfileManagerDialog extends JDialog {

    /** What to do with a freshly created profile. */
    public enum CreationActivation {

        /** Save and activate unconditionally. */
        ACTIVATE,

        /** Save, then activate only when the kind has no active profile. */
        IF_NONE_ACTIVE,

        /** Save only. */
        NEVER;

        /**
         * Applies this policy to a newly created profile.
         *
         * @param controller the controller used
         * @param createdId  the new profile's id
         * @return whether the new profile is now the active one
         * @throws ProfileActivationException when a requested activation fails
         */
        boolean applyTo(ProfileManagementController controller, String createdId)
                throws ProfileActivationException {
            // ACTIVATE reports true once activate returns without throwing, IF_NONE_ACTIVE passes
            // the controller's own answer through, and NEVER (and the default branch) returns
            // false without touching the controller.
            switch (this) {
                case ACTIVATE:
                    controller.activate(createdId);
                    return true;
                case IF_NONE_ACTIVE:
                    return controller.activateIfNoneActive(createdId);
                case NEVER:
                default:
                	return false;
            }
        }
    }

    private final ProfileManagementController controller;
    private final PaymentKind kind;
    /**
     * Read once in the constructor and never refreshed; updateButtonStates uses it to keep every
     * editing button disabled for the dialog's whole life.
     */
    private final boolean storeReadable;
    /**
     * Consulted only by onNew; edits, renames and deletes never change which profile is active
     * here.
     */
    private final CreationActivation creationActivation;

    /**
     * Rebuilt from scratch by each reload, in the order controller.list() returns.
     */
    private final DefaultListModel<PaymentProfile> listModel = new DefaultListModel<>();
    private final JList<PaymentProfile> list = new JList<>(listModel);

    private JButton newButton;
    private JButton editButton;
    private JButton renameButton;
    private JButton deleteButton;

    /**
     * Set after any successful create, edit, rename or delete and never reset, so it stays true
     * once any change has happened.
     */
    private boolean modified;

    /**
     * Builds the dialog.
     *
     * @param owner      the parent window (may be {@code null})
     * @param controller the management controller (its kind selects the
     *                   profiles shown)
     */
    public ProfileManagerDialog(final Window owner,
                                final ProfileManagementController controller) {
        // Passing false maps to IF_NONE_ACTIVE, so a profile created here becomes active only when
        // the kind had no active profile.
        this(owner, controller, false);
    }

    /**
     * Builds the dialog.
     *
     * @param owner                the parent window (may be {@code null})
     * @param controller           the management controller (its kind selects
     *                             the profiles shown)
     * @param activateCreatedProfile {@code true} to activate every profile
     *                             created here; {@code false} to activate it
     *                             only when none is active
     */
    public ProfileManagerDialog(final Window owner,
                                final ProfileManagementController controller,
                                final boolean activateCreatedProfile) {
        // NEVER cannot be chosen through this boolean form; only the CreationActivation
        // constructor reaches it.
        this(owner, controller, activateCreatedProfile
                ? CreationActivation.ACTIVATE : CreationActivation.IF_NONE_ACTIVE);
    }

    /**
     * Builds the dialog.
     *
     * @param owner            the parent window (may be {@code null})
     * @param controller       the management controller (its kind selects the
     *                         profiles shown)
     * @param creationActivation how a newly created profile is activated
     */
    public ProfileManagerDialog(final Window owner,
                                final ProfileManagementController controller,
                                final CreationActivation creationActivation) {
        // The title is computed from the controller's kind before any field is assigned, because
        // the super call must come first; application modality makes setVisible block the caller
        // until the dialog is disposed.
        super(owner, title(controller.kind()), java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        this.controller = controller;
        this.kind = controller.kind();
        this.storeReadable = controller.storeReadable();
        this.creationActivation = creationActivation;

        // Order matters: buildContent creates the buttons that reload's updateButtonStates calls
        // into, and pack must run before the minimum size is derived from the preferred height.
        setContentPane(buildContent());
        reload();
        pack();
        // The width floor is 460; the height is the larger of 320 and the packed height, e.g. a
        // packed 300 gives 320 and a packed 380 keeps 380.
        setMinimumSize(new Dimension(460, Math.max(320, getPreferredSize().height)));
        setLocationRelativeTo(owner);

        // The warning is raised from the constructor, before the caller makes the dialog visible,
        // so it appears first and the dialog then opens in its disabled state.
        if (!storeReadable) {
            AppDialogs.show(
                    this, getTitle(),
                    "The payment profiles file could not be read, so no profiles are shown.\n"
                            + "The existing file has been left untouched. You can create a new profile to continue.",
                    AppDialogs.Kind.WARNING);
        }
    }

    /**
     * Reports whether a profile was created, edited, renamed or deleted in
     * this session.
     *
     * @return {@code true} when the list changed
     */
    public boolean isModified() {
        return modified;
    }

    private JComponent buildContent() {
        // One full-width column; the rows are title, subtitle 4px below, the growing list 12px
        // below, and the button row 16px below.
        JPanel root = new JPanel(new MigLayout(
                "insets 20, fillx, wrap 1",
                "[grow,fill]",
                "[]4[]12[grow,fill]16[]"));

        JLabel titleLabel = new JLabel(getTitle());
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 15f));
        // Any kind other than DIRECT_DEBIT gets the debtor wording, matching title().
        JLabel subtitle = new JLabel(kind == PaymentKind.DIRECT_DEBIT
                ? "Creditor identities used when collecting direct debits"
                : "Debtor identities used when sending credit transfers");
        subtitle.setForeground(UIManager.getColor("Label.disabledForeground"));

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(8);
        // The renderer shows only the profile name and renders a null cell as empty text; it casts
        // every value to PaymentProfile.
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> l, final Object value,
                                                          final int index, final boolean selected,
                                                          final boolean focus) {
                super.getListCellRendererComponent(l, value, index, selected, focus);
                setText(value == null ? "" : ((PaymentProfile) value).getName());
                return this;
            }
        });
        // This also fires for selections made programmatically by reload and selectById, so the
        // buttons track those too.
        list.addListSelectionListener(event -> updateButtonStates());
        // Row activation runs onEdit, the same path as the Edit button, which is why onEdit guards
        // against an empty selection.
        ListRowActivation.install(list, this::onEdit);

        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createLineBorder(
                UIManager.getColor("Component.borderColor")));
        scroll.setPreferredSize(new Dimension(420, 200));
        list.setBackground(UIManager.getColor("List.background"));
        scroll.getViewport().setBackground(UIManager.getColor("List.background"));

        root.add(titleLabel);
        root.add(subtitle);
        root.add(scroll, "grow");
        root.add(buildButtons(), "growx");
        return root;
    }

    private JComponent buildButtons() {
        // Four buttons spaced 8px apart, then push moves Close to the far right.
        JPanel row = new JPanel(new MigLayout("insets 0", "[]8[]8[]8[]push[]", "[]"));
        row.setOpaque(false);
        newButton = new JButton("New…");
        newButton.addActionListener(event -> onNew());
        editButton = new JButton("Edit…");
        editButton.addActionListener(event -> onEdit());
        renameButton = new JButton("Rename…");
        renameButton.addActionListener(event -> onRename());
        deleteButton = new JButton("Delete");
        deleteButton.addActionListener(event -> onDelete());
        JButton close = new JButton("Close");
        close.addActionListener(event -> dispose());
        // Making Close the default button lets Enter dismiss the dialog through dispose.
        getRootPane().setDefaultButton(close);
        row.add(newButton);
        row.add(editButton);
        row.add(renameButton);
        row.add(deleteButton);
        row.add(close);
        return row;
    }

    private void reload() {
        // The id is captured before clearing, because clearing the model drops the selection.
        String previousId = selectedId();
        listModel.clear();
        for (PaymentProfile profile : controller.list()) {
            listModel.addElement(profile);
        }
        if (previousId != null) {
            selectById(previousId);
        }
        // Falls back to the first row when nothing was selected or the previous id is gone, e.g.
        // after a delete; an empty list leaves no selection and the selection buttons disabled.
        if (list.getSelectedIndex() < 0 && !listModel.isEmpty()) {
            list.setSelectedIndex(0);
        }
        updateButtonStates();
    }

    private void updateButtonStates() {
        // New depends only on store readability, not on a selection, so it stays usable with an
        // empty list.
        newButton.setEnabled(storeReadable);
        boolean hasSelection = storeReadable && list.getSelectedValue() != null;
        editButton.setEnabled(hasSelection);
        renameButton.setEnabled(hasSelection);
        deleteButton.setEnabled(hasSelection);
    }

    private void onNew() {
        // A null profile puts the editor in create mode.
        ProfileEditorDialog editor = new ProfileEditorDialog(this, controller, null);
        editor.setVisible(true);
        PaymentProfile saved = editor.getSavedProfile();
        // A null saved profile means nothing was stored, so the list and the modified flag stay as
        // they are.
        if (saved == null) {
            return;
        }
        modified = true;
        // reload alone would restore the old selection; selectById afterwards moves it to the new
        // profile.
        reload();
        selectById(saved.getId());
        try {
            // Activation runs only after the profile is saved and listed, so a failure leaves the
            // saved profile in place; the boolean result is not used.
            creationActivation.applyTo(controller, saved.getId());
        } catch (ProfileActivationException ex) {
            /*
             * The profile was saved and listed but not activated: say so.
             */
            AppDialogs.show(
                    this, getTitle(),
                    "The profile \"" + saved.getName() + "\" was saved but could not be made active:\n\n"
                            + ex.getMessage() + "\n\nSelect it again to activate it.",
                    AppDialogs.Kind.ERROR);
        }
    }

    private void onEdit() {
        PaymentProfile selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        ProfileEditorDialog editor = new ProfileEditorDialog(this, controller, selected);
        editor.setVisible(true);
        PaymentProfile saved = editor.getSavedProfile();
        if (saved == null) {
            return;
        }
        modified = true;
        reload();
        // The saved profile's id is selected explicitly, since the edited row is not necessarily
        // the one reload restores.
        selectById(saved.getId());
        // If the edited profile is the active one, re-apply it so the
        // active configuration matches what was edited.
        try {
            // This runs even if the list refresh above selected nothing else, and only after the
            // save succeeded.
            controller.rematerializeIfActive(saved.getId());
        } catch (ProfileActivationException ex) {
            AppDialogs.show(
                    this, getTitle(),
                    "The profile \"" + saved.getName() + "\" was saved, but the active payment configuration "
                            + "could not be updated to match:\n\n" + ex.getMessage()
                            + "\n\nSelect the profile again to re-apply it before generating.",
                    AppDialogs.Kind.ERROR);
        }
    }

    private void onRename() {
        PaymentProfile selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        String newName = AppDialogs.prompt(
                this, "Rename profile",
                "New name for \"" + selected.getName() + "\":",
                AppDialogs.Kind.INFO,
                selected.getName());
        // Cancel, a blank entry or an unchanged name ends here, e.g. "  Acme  " when the name is
        // "Acme" counts as unchanged after trimming.
        if (newName == null || newName.trim().isEmpty() || newName.trim().equals(selected.getName())) {
            return;
        }
        try {
            // An IllegalArgumentException from save is shown as a warning with its own message, an
            // IOException as an error; modified is set only once save returns.
            controller.save(renamed(selected, newName.trim()));
            modified = true;
            reload();
            // Renaming keeps the id, so the same profile is reselected under its new name.
            selectById(selected.getId());
        } catch (IllegalArgumentException ex) {
            AppDialogs.show(this, "Rename profile", ex.getMessage(), AppDialogs.Kind.WARNING);
        } catch (java.io.IOException ex) {
            AppDialogs.show(this, "Rename profile",
                    "The profile could not be renamed:\n\n" + ex.getMessage(), AppDialogs.Kind.ERROR);
        }
    }

    private void onDelete() {
        PaymentProfile selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        int choice = AppDialogs.confirm(
                this, "Delete profile",
                "Delete the payment profile \"" + selected.getName() + "\"?\n"
                        + "This cannot be undone. Generated files are unaffected.",
                AppDialogs.Kind.WARNING, JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the prompt, leaves the profile in place.
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            controller.delete(selected.getId());
            modified = true;
            // No reselection is needed: the deleted id is gone, so reload falls back to the first
            // row.
            reload();
        } catch (java.io.IOException ex) {
            AppDialogs.show(this, "Delete profile",
                    "The profile could not be deleted:\n\n" + ex.getMessage(), AppDialogs.Kind.ERROR);
        }
    }

    /**
     * Rebuilds the profile with every field copied except the name and the update timestamp; id
     * and creation time are kept, which the reselection in onRename relies on.
     */
    private PaymentProfile renamed(final PaymentProfile profile, final String newName) {
        long now = System.currentTimeMillis();
        if (profile instanceof CreditorProfile) {
            CreditorProfile c = (CreditorProfile) profile;
            return new CreditorProfile(c.getId(), newName, c.getCreditorName(), c.getIban(),
                    c.getBic(), c.getCreditorId(), c.getInitiatingPartyIdentifier(),
                    c.getCreatedAt(), now);
        }
        // Any profile that is not a CreditorProfile is treated as a DebtorProfile.
        DebtorProfile d = (DebtorProfile) profile;
        return new DebtorProfile(d.getId(), newName, d.getDebtorName(), d.getIban(), d.getBic(),
                d.getInitiatingPartyName(), d.getInitiatingPartyIdentifier(), d.getAddress(),
                d.getCreatedAt(), now);
    }

    /**
     * DIRECT_DEBIT manages creditor profiles; every other kind manages debtor profiles.
     */
    private static String title(final PaymentKind kind) {
        return kind == PaymentKind.DIRECT_DEBIT ? "Manage creditor profiles" : "Manage debtor profiles";
    }

    private String selectedId() {
        PaymentProfile selected = list.getSelectedValue();
        return selected == null ? null : selected.getId();
    }

    /**
     * The first row with an equal id wins; with no match the current selection is left unchanged.
     */
    private void selectById(final String id) {
        for (int i = 0; i < listModel.size(); i++) {
            if (listModel.get(i).getId().equals(id)) {
                list.setSelectedIndex(i);
                return;
            }
        }
    }
}
