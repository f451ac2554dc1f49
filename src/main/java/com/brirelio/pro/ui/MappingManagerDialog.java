/*
 * Shows the saved mappings of one payment kind in a single-selection list and applies edit, rename
 * and delete to the selected entry. The constructor builds the components before the first reload,
 * because reload ends in updateButtonStates, which dereferences the three action buttons created
 * in buildButtons. Each reload re-reads the store, so the list rows are fresh ImportMapping
 * instances and the selection is carried across by id rather than by object. After a successful
 * edit, rename or delete the dialog sets its modified flag and reloads; rename and delete also
 * fire BusinessDataChanges themselves.
 */
package com.brirelio.pro.ui;

import com.brirelio.pro.mapping.ImportMapping;
import com.brirelio.pro.mapping.MappingStore;
import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.BusinessDataChanges;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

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
 * Manages saved column mappings: lists the mappings of this payment kind, with
 * actions to edit, rename or delete them. Every change is persisted through the shared
 * {@link MappingStore}. Editing reuses {@link MappingEditorDialog}, pre-filled with the
 * stored column assignments.
 */
public final class MappingManagerDialog extends JDialog {

    /**
     * Filters the store's mappings in reload, chooses the subtitle text and is passed on to the
     * editor.
     */
    private final PaymentKind kind;
    private final MappingStore store;
    /**
     * May be null; editSourceHeaders then builds the editor's choices from the mapping's own
     * sources alone.
     */
    private final List<String> currentFileHeaders;

    private final DefaultListModel<ImportMapping> listModel = new DefaultListModel<>();
    /**
     * Rows hold whole ImportMapping objects; the custom renderer shows only their names.
     */
    private final JList<ImportMapping> list = new JList<>(listModel);
    /**
     * Assigned in buildButtons rather than at declaration, so these stay null until buildContent
     * has run.
     */
    private JButton editButton;
    private JButton renameButton;
    private JButton deleteButton;
    /**
     * Only ever set to true, and only after a save or delete succeeded; nothing resets it while
     * the dialog lives.
     */
    private boolean modified;

    /**
     * @param owner parent window
     * @param kind the payment kind whose mappings are listed
     * @param store the mapping store
     * @param currentFileHeaders headers of the currently open file — editable column
     *        choices are built from these plus the mapping's own assignments; may be
     *        {@code null}
     */
    public MappingManagerDialog(Window owner, PaymentKind kind, MappingStore store,
            List<String> currentFileHeaders) {
        super(owner, "Manage column mappings", ModalityType.APPLICATION_MODAL);
        this.kind = kind;
        this.store = store;
        this.currentFileHeaders = currentFileHeaders;
        // Must precede reload, since reload calls updateButtonStates, which would otherwise hit
        // null buttons.
        setContentPane(buildContent());
        reload();
        pack();
        // Width is at least 460 and height at least 320, or the packed height when larger: a
        // packed height of 290 gives 320, one of 410 stays 410.
        setMinimumSize(new Dimension(460, Math.max(320, getPreferredSize().height)));
        setLocationRelativeTo(owner);
    }

    /** Whether any mapping was edited, renamed or deleted while the dialog was open. */
    public boolean isModified() {
        return modified;
    }

    private JComponent buildContent() {
        // Rows are title, 4 px gap, subtitle, 12 px gap, the list row that takes spare height, 16
        // px gap, then the buttons; the single column fills the width.
        JPanel root = new JPanel(new MigLayout("insets 20, fillx, wrap 1", "[grow,fill]", "[]4[]12[grow,fill]16[]"));

        JLabel title = new JLabel("Manage column mappings");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
        JLabel subtitle = new JLabel(kind == PaymentKind.DIRECT_DEBIT
                ? "Saved direct debit mappings" : "Saved credit transfer mappings");
        subtitle.setForeground(UIManager.getColor("Label.disabledForeground"));

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(8);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean selected, boolean focus) {
                super.getListCellRendererComponent(l, value, index, selected, focus);
                // Replaces the default toString text with the mapping name; a null value renders
                // as empty text.
                setText(value == null ? "" : ((ImportMapping) value).getName());
                return this;
            }
        });
        list.addListSelectionListener(e -> updateButtonStates());
        // Row activation on the list runs the same handler as the Edit button.
        ListRowActivation.install(list, this::onEdit);

        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createLineBorder(UIManager.getColor("Component.borderColor")));
        scroll.setPreferredSize(new Dimension(420, 200));
        list.setBackground(UIManager.getColor("List.background"));
        scroll.getViewport().setBackground(UIManager.getColor("List.background"));

        root.add(title);
        root.add(subtitle);
        root.add(scroll, "grow");
        root.add(buildButtons(), "growx");
        return root;
    }

    private JComponent buildButtons() {
        JPanel row = new JPanel(new MigLayout("insets 0", "[]8[]8[]push[]", "[]"));
        row.setOpaque(false);
        editButton = new JButton("Edit\u2026");
        editButton.addActionListener(e -> onEdit());
        renameButton = new JButton("Rename\u2026");
        renameButton.addActionListener(e -> onRename());
        deleteButton = new JButton("Delete");
        deleteButton.addActionListener(e -> onDelete());
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        // Close is the root pane's default button, so Enter activates it unless the focused
        // component consumes the key.
        getRootPane().setDefaultButton(close);

        row.add(editButton);
        row.add(renameButton);
        row.add(deleteButton);
        row.add(close);
        return row;
    }

    private void reload() {
        // Read before clear, which empties the selection; the id lets the same mapping be found
        // again among the newly loaded instances.
        String previousId = selectedId();
        listModel.clear();
        for (ImportMapping mapping : store.list()) {
            if (mapping.getKind() == kind) {
                listModel.addElement(mapping);
            }
        }
        if (previousId != null) {
            selectById(previousId);
        }
        // Falls back to the first row when nothing was selected or the previous mapping is gone,
        // as after a delete; an empty list keeps no selection and so disables the buttons.
        if (list.getSelectedIndex() < 0 && !listModel.isEmpty()) {
            list.setSelectedIndex(0);
        }
        updateButtonStates();
    }

    private void updateButtonStates() {
        boolean hasSelection = list.getSelectedValue() != null;
        editButton.setEnabled(hasSelection);
        renameButton.setEnabled(hasSelection);
        deleteButton.setEnabled(hasSelection);
    }

    private void onEdit() {
        ImportMapping selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        // Editor pre-filled from the stored mapping.
        MappingEditorDialog editor = new MappingEditorDialog(this, kind,
                editSourceHeaders(selected), store, selected);
        editor.setVisible(true);
        // A non-null saved mapping means the editor stored a change; when it is null the list and
        // flag stay as they were.
        if (editor.getSavedMapping() != null) {
            modified = true;
            reload();
            // Selects by the saved mapping's id after reload, overriding the selection reload
            // restored from the previously selected id.
            selectById(editor.getSavedMapping().getId());
        }
    }

    private void onRename() {
        ImportMapping selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        String newName = AppDialogs.prompt(this, "Rename mapping",
                "New name for \"" + selected.getName() + "\":", AppDialogs.Kind.INFO, selected.getName());
        // Returns on cancel (null), a blank entry or a name unchanged after trimming: for a
        // mapping named "Bank A", typing "  Bank A " saves nothing.
        if (newName == null || newName.trim().isEmpty() || newName.trim().equals(selected.getName())) {
            return;
        }
        try {
            // Keeps id, kind, columns and creation time, changing only the trimmed name and the
            // update timestamp, which is the current time.
            ImportMapping renamed = new ImportMapping(selected.getId(), newName.trim(),
                    selected.getKind(), selected.getColumns(),
                    selected.getCreatedAt(), System.currentTimeMillis());
            store.save(renamed);
            BusinessDataChanges.fire();
            modified = true;
            reload();
            selectById(selected.getId());
        } catch (IllegalArgumentException ex) {
            AppDialogs.show(this, "Rename mapping", ex.getMessage(), AppDialogs.Kind.WARNING);
        } catch (IOException ex) {
            AppDialogs.show(this, "Rename mapping",
                    "The mapping could not be renamed:\n\n" + ex.getMessage(), AppDialogs.Kind.ERROR);
        }
    }

    private void onDelete() {
        ImportMapping selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        int choice = AppDialogs.confirm(this, "Delete mapping",
                "Delete the saved column mapping \"" + selected.getName() + "\"?\n"
                        + "This cannot be undone. Standard column generation is unaffected.",
                AppDialogs.Kind.WARNING, JOptionPane.YES_NO_OPTION);
        // Anything but YES, including closing the confirmation, leaves the mapping in place.
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            store.delete(selected.getId());
            BusinessDataChanges.fire();
            modified = true;
            // The deleted id is no longer listed, so reload falls back to the first remaining row.
            reload();
        } catch (IOException ex) {
            AppDialogs.show(this, "Delete mapping",
                    "The mapping could not be deleted:\n\n" + ex.getMessage(), AppDialogs.Kind.ERROR);
        }
    }

    /**
     * Source choices for editing a stored mapping: the headers of the currently open
     * file plus every source the mapping itself references, deduplicated
     * case-insensitively, so a stale choice stays selectable and visible.
     */
    private List<String> editSourceHeaders(ImportMapping mapping) {
        // Holds lowercase trimmed forms only for duplicate checks; headers keeps the first
        // spelling seen, in insertion order.
        Set<String> normalized = new LinkedHashSet<>();
        List<String> headers = new ArrayList<>();
        if (currentFileHeaders != null) {
            for (String header : currentFileHeaders) {
                addHeader(headers, normalized, header);
            }
        }
        // File headers are added first, so their spelling wins: a file header "IBAN" and a stored
        // source " iban" yield the single choice "IBAN".
        for (String source : mapping.getColumns().values()) {
            addHeader(headers, normalized, source);
        }
        return headers;
    }

    private static void addHeader(List<String> headers, Set<String> seen, String header) {
        if (header == null) {
            return;
        }
        String trimmed = header.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        // Set.add returns false for a key already present, so a header differing only in case or
        // surrounding spaces is skipped.
        if (seen.add(trimmed.toLowerCase(Locale.ROOT))) {
            headers.add(trimmed);
        }
    }

    private String selectedId() {
        ImportMapping selected = list.getSelectedValue();
        return selected == null ? null : selected.getId();
    }

    private void selectById(String id) {
        for (int i = 0; i < listModel.size(); i++) {
            // Ids are compared exactly; when none matches, the current selection is left
            // unchanged.
            if (listModel.get(i).getId().equals(id)) {
                list.setSelectedIndex(i);
                return;
            }
        }
    }
}
