package com.brirelio.view;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Base of the settings forms: a two-column grid of labels and fields, each field with an error
 * line under it that stays hidden until {@link #applyError} shows it.
 */
public abstract class AbstractSettingsPanel extends JPanel {

    private static final String OUTLINE = "JComponent.outline";

    /** A hidden, small error line in the error colour. */
    protected void configureErrorLabel(JLabel label) {
        label.putClientProperty("FlatLaf.style", "font: -1; foreground: $App.errorColor;");
        label.setVisible(false);
    }

    /** Column 0, left-aligned; the caller sets gridy. */
    protected GridBagConstraints labelConstraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(4, 0, 4, 12);
        return c;
    }

    /** Column 1, taking the spare width; the caller sets gridy. */
    protected GridBagConstraints fieldConstraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(4, 0, 4, 0);
        return c;
    }

    /** Column 1, under a field; the caller sets gridy. */
    protected GridBagConstraints errorConstraints() {
        GridBagConstraints c = fieldConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0, 0, 4, 0);
        return c;
    }

    /**
     * Adds a label/field row at {@code row} and, when {@code error} is given, its error line in
     * the row below; returns the next free row.
     */
    protected int addRow(int row, String label, JComponent field, JLabel error) {
        GridBagConstraints l = labelConstraints();
        l.gridy = row;
        add(new JLabel(label), l);
        GridBagConstraints f = fieldConstraints();
        f.gridy = row;
        add(field, f);
        if (error == null) {
            return row + 1;
        }
        configureErrorLabel(error);
        GridBagConstraints e = errorConstraints();
        e.gridy = row + 1;
        add(error, e);
        return row + 2;
    }

    /** Shows {@code message} under the field and outlines the field as in error. */
    protected void applyError(JTextField field, JLabel label, String message) {
        label.setText(message);
        label.setVisible(true);
        field.putClientProperty(OUTLINE, "error");
    }

    protected void clearError(JTextField field, JLabel label) {
        label.setText("");
        label.setVisible(false);
        field.putClientProperty(OUTLINE, null);
    }

    /** Outlines a field that shares an error line with others, or removes its outline. */
    protected static void markError(JTextField field, boolean error) {
        field.putClientProperty(OUTLINE, error ? "error" : null);
    }
}
