/*
 * Edits the initiating party's name and structured identifier in a GridBag form and converts them
 * to and from InitiatingPartyIdentifier. The private constructor lays rows out top to bottom with
 * a running row counter, and skips the name row and its error line for identifierOnly. The
 * scheme-type combo decides whether the typed scheme value becomes a code, a proprietary name, or
 * nothing. updateSchemeField keeps the value field's enabled state and placeholder in step with
 * that choice. Layout constraints and error display come from inherited helpers.
 */
package com.brirelio.view;

import com.brirelio.model.InitiatingPartyIdentifier;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Details of the party submitting the file: a name plus an optional structured {@link
 * InitiatingPartyIdentifier}. Usable as a whole ({@link #InitiatingPartyPanel()}) or as an
 * identifier-only block ({@link #identifierOnly()}).
 */
public class InitiatingPartyPanel extends AbstractSettingsPanel {

    /** Item of the scheme-type combo meaning "no structured scheme". */
    static final String SCHEME_NONE = "None";
    /** Item of the scheme-type combo whose value is an ISO-documented code. */
    static final String SCHEME_CODE = "ISO code";
    /** Item of the scheme-type combo whose value is a free proprietary scheme name. */
    static final String SCHEME_PROPRIETARY = "Proprietary";

    private final JTextField nameField = new JTextField();
    private final JTextField identifierField = new JTextField();
    /**
     * None is the first item, so a new panel starts with no scheme selected and a disabled value
     * field.
     */
    private final JComboBox<String> schemeTypeBox =
            new JComboBox<>(new String[]{SCHEME_NONE, SCHEME_CODE, SCHEME_PROPRIETARY});
    private final JTextField schemeField = new JTextField();
    private final JTextField issuerField = new JTextField();

    /**
     * Each error label takes its own row: the name error sits under the name row, and the
     * identifier error sits below the issuer row to cover the whole identifier block.
     */
    private final JLabel nameErrorLabel = new JLabel();
    private final JLabel identifierErrorLabel = new JLabel();

    public InitiatingPartyPanel() {
        this(true);
    }

    /** The structured identifier alone, without a name field. */
    public static InitiatingPartyPanel identifierOnly() {
        return new InitiatingPartyPanel(false);
    }

    private InitiatingPartyPanel(boolean withName) {
        setOpaque(false);
        setLayout(new GridBagLayout());

        configureErrorLabel(nameErrorLabel);
        configureErrorLabel(identifierErrorLabel);

        GridBagConstraints label = labelConstraints();
        GridBagConstraints value = fieldConstraints();
        GridBagConstraints error = errorConstraints();

        // row tracks the next free grid row. The three constraint objects are reused, so gridy
        // must be set before each add; GridBagLayout copies the constraints at add time.
        int row = 0;
        if (withName) {
            label.gridy = row;
            add(new JLabel("Name:"), label);
            value.gridy = row;
            add(nameField, value);
            error.gridy = row + 1;
            add(nameErrorLabel, error);
            // The name takes two rows, its field row plus the error row beneath it.
            row += 2;
        }

        identifierField.putClientProperty("JTextField.placeholderText",
                "Optional, e.g. SIRET or bank-assigned ID");
        identifierField.setToolTipText(
                "Organisation identifier of the party submitting the file (Group Header InitgPty/Id). "
                        + "Leave blank if your bank does not require one.");
        label.gridy = row;
        add(new JLabel("Identifier:"), label);
        value.gridy = row;
        add(identifierField, value);
        row++;

        schemeTypeBox.setToolTipText(
                "Optional scheme of the identifier: an ISO code (e.g. BANK, CUST, TXID, SRET) "
                        + "or a proprietary scheme name.");
        // The combo fires on every selection, including the programmatic ones from setIdentifier.
        schemeTypeBox.addActionListener(e -> updateSchemeField());
        JPanel schemeRow = new JPanel(new BorderLayout(6, 0));
        schemeRow.setOpaque(false);
        schemeRow.add(schemeTypeBox, BorderLayout.WEST);
        schemeRow.add(schemeField, BorderLayout.CENTER);
        label.gridy = row;
        add(new JLabel("Scheme:"), label);
        value.gridy = row;
        add(schemeRow, value);
        row++;

        issuerField.putClientProperty("JTextField.placeholderText", "Optional");
        issuerField.setToolTipText("Optional issuer of the identifier.");
        label.gridy = row;
        add(new JLabel("Issuer:"), label);
        value.gridy = row;
        add(issuerField, value);
        row++;

        error.gridy = row;
        add(identifierErrorLabel, error);

        // This first call applies the None state, which disables the scheme value field before the
        // panel is shown.
        updateSchemeField();
    }

    /** The value box is only meaningful when a scheme type is chosen. */
    private void updateSchemeField() {
        Object type = schemeTypeBox.getSelectedItem();
        schemeField.setEnabled(!SCHEME_NONE.equals(type));
        // Clearing on None means that switching to a type later starts from an empty box.
        if (SCHEME_NONE.equals(type)) {
            schemeField.setText("");
        }
        schemeField.putClientProperty("JTextField.placeholderText",
                SCHEME_CODE.equals(type) ? "e.g. BANK, CUST, SRET"
                        : SCHEME_PROPRIETARY.equals(type) ? "Scheme name" : null);
        // Repaints so the changed placeholder is drawn; changing the client property alone may not
        // trigger a repaint.
        schemeField.repaint();
    }

    public void setNameError(String message) {
        applyError(nameField, nameErrorLabel, message);
    }

    public void clearNameError() {
        clearError(nameField, nameErrorLabel);
    }

    public void setIdentifierError(String message) {
        applyError(identifierField, identifierErrorLabel, message);
    }

    public void clearIdentifierError() {
        clearError(identifierField, identifierErrorLabel);
    }

    public void clearAllErrors() {
        clearNameError();
        clearIdentifierError();
    }

    /**
     * Overrides Component's name accessors to read and write the name field instead. In an
     * identifierOnly panel that field exists but is never added.
     */
    @Override
    public String getName() {
        return nameField.getText();
    }

    @Override
    public void setName(String name) {
        nameField.setText(name);
    }

    public InitiatingPartyIdentifier getIdentifier() {
        Object type = schemeTypeBox.getSelectedItem();
        String typedScheme = schemeField.getText();
        // Only the selected type's slot gets the typed text, and the other stays null. For
        // example, Proprietary with text X gives a null code and proprietary X, while None gives
        // both null even if text remains.
        String schemeCode = SCHEME_CODE.equals(type) ? typedScheme : null;
        String schemeProprietary = SCHEME_PROPRIETARY.equals(type) ? typedScheme : null;
        // Field text is passed exactly as typed, with no trimming here.
        return InitiatingPartyIdentifier.of(identifierField.getText(),
                schemeCode, schemeProprietary, issuerField.getText());
    }

    public void setIdentifier(InitiatingPartyIdentifier identifier) {
        identifierField.setText(identifier == null || identifier.getId() == null ? "" : identifier.getId());
        issuerField.setText(identifier == null || identifier.getIssuer() == null ? "" : identifier.getIssuer());
        // A scheme code takes priority when both are set. Selecting the item runs
        // updateSchemeField first, which enables the field, and only then is the text filled in.
        if (identifier != null && identifier.getSchemeCode() != null) {
            schemeTypeBox.setSelectedItem(SCHEME_CODE);
            schemeField.setText(identifier.getSchemeCode());
        } else if (identifier != null && identifier.getSchemeProprietary() != null) {
            schemeTypeBox.setSelectedItem(SCHEME_PROPRIETARY);
            schemeField.setText(identifier.getSchemeProprietary());
        } else {
            // A null identifier also lands here, and selecting None clears any leftover scheme
            // text.
            schemeTypeBox.setSelectedItem(SCHEME_NONE);
        }
    }
}
