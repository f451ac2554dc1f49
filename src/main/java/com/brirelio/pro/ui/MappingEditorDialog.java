/*
 * Modal dialog that shows one combo box per target field of the payment kind, each listing a "not
 * mapped" placeholder followed by the source file's headers, and on save turns the selections into
 * an ImportMapping stored through MappingStore. Preselection prefers the column from the mapping
 * being edited, then a suggestion from MappingEditorSupport, and falls back to the placeholder
 * when that header is not in the list. After a successful save getSavedMapping returns what the
 * store returned; it stays null after cancel or a failed save.
 */
package com.brirelio.pro.ui;

import com.brirelio.pro.mapping.ImportMapping;
import com.brirelio.pro.mapping.MappingStore;
import com.brirelio.pro.mapping.MappingTargets;
import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.mapping.TargetField;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.BusinessDataChanges;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog that maps the columns of a source file to SEPA fields and saves the resulting
 * {@link ImportMapping} to the mapping store.
 */
public final class MappingEditorDialog extends JDialog {

    private final PaymentKind kind;
    private final MappingStore store;
    private final ImportMapping editing;
    private final JTextField nameField = new JTextField();
    /**
     * Keyed by target id; the LinkedHashMap keeps the order of MappingTargets.forKind, so the
     * selection built in onSave follows the field order on screen.
     */
    private final Map<String, JComboBox<String>> combosByTargetId = new LinkedHashMap<String, JComboBox<String>>();

    /**
     * Stays null until store.save succeeds, which lets callers tell a save apart from a cancel.
     */
    private ImportMapping savedMapping;

    public MappingEditorDialog(Window owner, PaymentKind kind, List<String> sourceHeaders,
                               MappingStore store) {
        this(owner, kind, sourceHeaders, store, null);
    }

    /** Edit variant: pre-fills the name and selected source columns from the existing mapping. */
    public MappingEditorDialog(Window owner, PaymentKind kind, List<String> sourceHeaders,
                               MappingStore store, ImportMapping editing) {
        // APPLICATION_MODAL means setVisible(true) blocks the caller until dispose is called by
        // Cancel or a successful save.
        super(owner, editing == null ? "Map columns" : "Edit column mapping",
                Dialog.ModalityType.APPLICATION_MODAL);
        this.kind = kind;
        this.store = store;
        // Must be assigned before setContentPane, because buildContent reads editing for the name
        // and the preselected columns.
        this.editing = editing;

        setContentPane(buildContent(sourceHeaders));
        pack();
        // Width is at least 520 pixels; height comes from the packed preferred height, so the
        // dialog cannot be shrunk below its content.
        setMinimumSize(new Dimension(520, getPreferredSize().height));
        setLocationRelativeTo(owner);
    }

    public ImportMapping getSavedMapping() {
        return savedMapping;
    }

    private JComponent buildContent(List<String> sourceHeaders) {
        JPanel root = new JPanel(new MigLayout(
                "insets 20, fillx, wrap 1",
                "[grow,fill]",
                "[]12[]12[grow,fill]16[]"));

        JLabel title = new JLabel("Map your file's columns");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));

        JLabel subtitle = new JLabel(
                "<html>Match each SEPA field to a column from your file. "
                        + "Required fields are marked with <b>*</b>.</html>");
        subtitle.setForeground(UIManager.getColor("Label.disabledForeground"));

        root.add(title);
        root.add(subtitle);
        root.add(buildNameAndRows(sourceHeaders), "grow");
        root.add(buildButtons(), "growx");
        return root;
    }

    private JComponent buildNameAndRows(List<String> sourceHeaders) {
        JPanel grid = new JPanel(new MigLayout(
                "insets 0, fillx, gapx 12, gapy 8",
                "[right]12[grow,fill]",
                "[]"));
        grid.setOpaque(false);

        JLabel nameLabel = new JLabel("Mapping name");
        nameField.putClientProperty("JTextField.placeholderText", "e.g. SAP supplier payments");
        if (editing != null && editing.getName() != null) {
            nameField.setText(editing.getName());
        }
        grid.add(nameLabel, "alignx right");
        grid.add(nameField, "growx, wrap");

        for (TargetField target : MappingTargets.forKind(kind)) {
            grid.add(buildFieldLabel(target), "alignx right");
            grid.add(buildSourceCombo(target, sourceHeaders), "growx, wrap");
        }

        JScrollPane scroll = new JScrollPane(grid,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        // Height is capped at 360: a grid 500 pixels tall gets 360 and scrolls, while a 200-pixel
        // grid gets 208 and shows no scrollbar.
        scroll.setPreferredSize(new Dimension(480,
                Math.min(360, grid.getPreferredSize().height + 8)));
        return scroll;
    }

    private JLabel buildFieldLabel(TargetField target) {
        JLabel label = new JLabel(target.getDisplayLabel()
                + (target.isRequired() ? " *" : ""));
        if (!target.isRequired()) {
            label.setForeground(UIManager.getColor("Label.disabledForeground"));
            label.setToolTipText("Optional");
        }
        return label;
    }

    private JComboBox<String> buildSourceCombo(TargetField target, List<String> sourceHeaders) {
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        // Unmapped targets keep this placeholder text as their selected item, so it reaches
        // collectColumns unchanged; the literal in the setSelectedItem call below must stay
        // identical to it.
        model.addElement("\u2014 Not mapped \u2014");
        for (String header : sourceHeaders) {
            model.addElement(header);
        }
        JComboBox<String> combo = new JComboBox<>(model);
        String preselect = existingSourceFor(target);
        if (preselect == null) {
            preselect = MappingEditorSupport.suggestSourceFor(target, sourceHeaders);
        }
        // A header that is not among the current source headers, such as one from the edited
        // mapping that this file lacks, leaves the combo on the placeholder.
        combo.setSelectedItem(headerPresent(model, preselect) ? preselect : "\u2014 Not mapped \u2014");
        combosByTargetId.put(target.getId(), combo);
        return combo;
    }

    private String existingSourceFor(TargetField target) {
        return editing == null ? null : editing.sourceHeaderFor(target.getId());
    }

    private static boolean headerPresent(DefaultComboBoxModel<String> model, String header) {
        // getIndexOf compares by equals, so the match is exact and case-sensitive; a null header
        // counts as absent.
        return header != null && model.getIndexOf(header) >= 0;
    }

    private JComponent buildButtons() {
        JPanel row = new JPanel(new MigLayout("insets 0", "[grow][]8[]", "[]"));
        row.setOpaque(false);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JButton save = new JButton("Save mapping");
        save.putClientProperty("JButton.buttonType", "roundRect");
        save.addActionListener(e -> onSave());
        // Makes Enter in the dialog trigger Save mapping.
        getRootPane().setDefaultButton(save);
        // The empty label takes the growing first column, which pushes Cancel and Save to the
        // right edge.
        row.add(new JLabel(), "growx");
        row.add(cancel);
        row.add(save);
        return row;
    }

    private void onSave() {
        Map<String, String> selection = new LinkedHashMap<String, String>();
        for (Map.Entry<String, JComboBox<String>> entry : combosByTargetId.entrySet()) {
            selection.put(entry.getKey(), (String) entry.getValue().getSelectedItem());
        }
        Map<String, String> columns = MappingEditorSupport.collectColumns(kind, selection);
        // A null or all-blank name becomes an empty string; rejecting it is left to ImportMapping.
        String name = nameField.getText() == null ? "" : nameField.getText().trim();
        try {
            // A new mapping goes through ImportMapping.create; an edit keeps the existing id and
            // creation time and passes the current time as the last argument.
            ImportMapping mapping = editing == null
                    ? ImportMapping.create(name, kind, columns)
                    : new ImportMapping(editing.getId(), name, kind, columns,
                            editing.getCreatedAt(), System.currentTimeMillis());
            savedMapping = store.save(mapping);
            // Fired only after the store accepted the mapping, and before the dialog closes.
            BusinessDataChanges.fire();
            dispose();
        } catch (IllegalArgumentException ex) {
            AppDialogs.show(this, "Column mapping", ex.getMessage(), AppDialogs.Kind.WARNING);
        } catch (IOException ex) {
            AppDialogs.show(this, "Column mapping",
                    "The mapping could not be saved:\n\n" + ex.getMessage(),
                    AppDialogs.Kind.ERROR);
        }
    }
}
