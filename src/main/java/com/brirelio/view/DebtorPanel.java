/*
 * Builds the debtor form by calling addRow once per field and passing each returned row index into
 * the next call, so every row sits below the one before and error lines get rows of their own.
 * Name, IBAN and BIC each own an error line. The five address fields share one error line, which
 * is added after the country row. Callers check the values elsewhere, then use the set/clear error
 * methods and the accessors, which read and write the field text as typed.
 */
package com.brirelio.view;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The debtor of a credit transfer: name, account (IBAN, BIC) and an optional postal address. The
 * address has one error line shared by its fields; {@link #setAddressError} outlines the town
 * and/or country field it concerns.
 */
public class DebtorPanel extends AbstractSettingsPanel {

    private final JTextField nameField = new JTextField();
    private final JTextField ibanField = new JTextField();
    private final JTextField bicField = new JTextField();
    private final JTextField streetField = new JTextField();
    private final JTextField buildingNumberField = new JTextField();
    private final JTextField postcodeField = new JTextField();
    private final JTextField townField = new JTextField();
    private final JTextField countryField = new JTextField();

    private final JLabel nameErrorLabel = new JLabel();
    private final JLabel ibanErrorLabel = new JLabel();
    private final JLabel bicErrorLabel = new JLabel();
    private final JLabel addressErrorLabel = new JLabel();

    public DebtorPanel() {
        setOpaque(false);
        setLayout(new GridBagLayout());

        // FlatLaf shows these hints only while a field is empty; they are never part of the text
        // the getters return.
        ibanField.putClientProperty("JTextField.placeholderText", "e.g. FR76 3000 6000 0112 3456 7890 189");
        bicField.putClientProperty("JTextField.placeholderText", "e.g. BNPAFRPP");
        streetField.putClientProperty("JTextField.placeholderText", "Optional");
        buildingNumberField.putClientProperty("JTextField.placeholderText", "Optional");
        postcodeField.putClientProperty("JTextField.placeholderText", "Optional");
        townField.putClientProperty("JTextField.placeholderText", "Required with an address");
        countryField.putClientProperty("JTextField.placeholderText", "2-letter ISO code, e.g. FR");
        countryField.setToolTipText("Required with an address: the 2-letter ISO country code.");

        // Worked rows: name 0 (error 1), IBAN 2 (error 3), BIC 4 (error 5), street 6, building no.
        // 7, postcode 8, town 9, country 10, address error 11.
        int row = addRow(0, "Name:", nameField, nameErrorLabel);
        row = addRow(row, "IBAN:", ibanField, ibanErrorLabel);
        row = addRow(row, "BIC:", bicField, bicErrorLabel);
        row = addRow(row, "Street:", streetField, null);
        row = addRow(row, "Building no.:", buildingNumberField, null);
        row = addRow(row, "Postcode:", postcodeField, null);
        row = addRow(row, "Town/City:", townField, null);
        // The shared address error line goes here so it appears under the last address field; the
        // returned row is not needed after the last row.
        addRow(row, "Country:", countryField, addressErrorLabel);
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

    /** Shows the address message and outlines the town and/or the country field. */
    public void setAddressError(String message, boolean markTown, boolean markCountry) {
        // applyError always outlines the country field, so markError must run after it to set the
        // outline from markCountry; in the other order the country field would stay outlined even
        // when markCountry is false.
        applyError(countryField, addressErrorLabel, message);
        markError(countryField, markCountry);
        markError(townField, markTown);
    }

    public void clearAddressError() {
        // clearError removes the country outline and hides the shared line, but the town outline
        // is separate and must be cleared on its own.
        clearError(countryField, addressErrorLabel);
        markError(townField, false);
    }

    /**
     * Overrides Component.getName/setName to mean the debtor name, as InitiatingPartyPanel does.
     */
    @Override
    public String getName() {
        // The text in the name field is returned, so Component.getName and setName on this panel
        // read and replace the debtor name.
        return nameField.getText();
    }

    @Override
    public void setName(String name) {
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

    public String getStreet() {
        return streetField.getText();
    }

    public void setStreet(String street) {
        streetField.setText(street);
    }

    public String getBuildingNumber() {
        return buildingNumberField.getText();
    }

    public void setBuildingNumber(String buildingNumber) {
        buildingNumberField.setText(buildingNumber);
    }

    public String getPostcode() {
        return postcodeField.getText();
    }

    public void setPostcode(String postcode) {
        postcodeField.setText(postcode);
    }

    public String getTown() {
        return townField.getText();
    }

    public void setTown(String town) {
        townField.setText(town);
    }

    public String getCountry() {
        return countryField.getText();
    }

    public void setCountry(String country) {
        countryField.setText(country);
    }
}
