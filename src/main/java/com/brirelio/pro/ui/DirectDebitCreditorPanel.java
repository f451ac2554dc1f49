/*
 * Holds the creditor details of a direct debit in four text fields, each paired with its own error
 * label. The constructor adds them to a GridBagLayout row by row, feeding the row index returned
 * by each inherited addRow call into the next one. Getters and setters read and replace the raw
 * field text; nothing here validates it, so callers check the values, report each problem through
 * the matching set…Error method and remove it with the clear…Error one.
 */
package com.brirelio.pro.ui;

import com.brirelio.view.AbstractSettingsPanel;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The creditor of a direct debit: name, account (IBAN, optional BIC) and the SEPA Creditor
 * Identifier (ICS), each with its own error line.
 */
public class DirectDebitCreditorPanel extends AbstractSettingsPanel {

    /**
     * Getters return the field text as typed, without trimming or normalizing.
     */
    private final JTextField nameField = new JTextField();
    private final JTextField ibanField = new JTextField();
    private final JTextField bicField = new JTextField();
    private final JTextField creditorIdField = new JTextField();

    /**
     * Each label is passed together with its own field to the inherited error helpers, so the
     * pairs must stay matched.
     */
    private final JLabel nameErrorLabel = new JLabel();
    private final JLabel ibanErrorLabel = new JLabel();
    private final JLabel bicErrorLabel = new JLabel();
    private final JLabel creditorIdErrorLabel = new JLabel();

    public DirectDebitCreditorPanel() {
        // Not opaque, so the background of the containing settings view shows through.
        setOpaque(false);
        setLayout(new GridBagLayout());

        // FlatLaf client property: the hint shows only while the field is empty and is not part of
        // the text the getters return.
        ibanField.putClientProperty("JTextField.placeholderText", "e.g. FR76 3000 6000 0112 3456 7890 189");
        bicField.putClientProperty("JTextField.placeholderText", "Optional, e.g. BNPAFRPP");
        creditorIdField.putClientProperty("JTextField.placeholderText", "e.g. FR72ZZZ123456");
        creditorIdField.setToolTipText("SEPA Creditor Identifier (ICS) assigned to you for direct debits.");

        // The first row is 0 and each call's return value becomes the next call's start row, so
        // the order of these lines is the order on screen.
        int row = addRow(0, "Name:", nameField, nameErrorLabel);
        row = addRow(row, "IBAN:", ibanField, ibanErrorLabel);
        row = addRow(row, "BIC:", bicField, bicErrorLabel);
        addRow(row, "Creditor ID:", creditorIdField, creditorIdErrorLabel);
    }

    public String getCreditorName() {
        return nameField.getText();
    }

    public void setCreditorName(String name) {
        nameField.setText(name);
    }

    public String getIban() {
        return ibanField.getText();
    }

    public void setIban(String iban) {
        ibanField.setText(iban);
    }

    public String getBic() {
        return bicField.getText();
    }

    public void setBic(String bic) {
        bicField.setText(bic);
    }

    public String getCreditorId() {
        return creditorIdField.getText();
    }

    public void setCreditorId(String creditorId) {
        creditorIdField.setText(creditorId);
    }

    public void setNameError(String message) {
        applyError(nameField, nameErrorLabel, message);
    }

    public void clearNameError() {
        clearError(nameField, nameErrorLabel);
    }

    public void setIbanError(String message) {
        applyError(ibanField, ibanErrorLabel, message);
    }

    public void clearIbanError() {
        clearError(ibanField, ibanErrorLabel);
    }

    public void setBicError(String message) {
        applyError(bicField, bicErrorLabel, message);
    }

    public void clearBicError() {
        clearError(bicField, bicErrorLabel);
    }

    public void setCreditorIdError(String message) {
        applyError(creditorIdField, creditorIdErrorLabel, message);
    }

    public void clearCreditorIdError() {
        clearError(creditorIdField, creditorIdErrorLabel);
    }
}
