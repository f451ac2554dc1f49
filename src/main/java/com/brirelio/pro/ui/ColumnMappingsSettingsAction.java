package com.brirelio.pro.ui;

import com.brirelio.pro.mapping.MappingStore;
import com.brirelio.pro.mapping.PaymentKind;

import java.awt.Window;
import java.util.Collections;

import javax.swing.JOptionPane;

/**
 * Opens the saved column-mapping management ({@link MappingManagerDialog}) for the chosen payment
 * type, after a credit-transfer / direct-debit choice with a Cancel option.
 */
public final class ColumnMappingsSettingsAction {

    static final String TITLE = "Column mappings";
    static final String CREDIT_TRANSFER = "Credit transfers";
    static final String DIRECT_DEBIT = "Direct debits";

    private ColumnMappingsSettingsAction() {
    }

    /**
     * Lets the user pick the mapping type, then opens its management dialog. Returns without
     * opening a dialog when the user cancels the type choice.
     *
     * @param owner the parent window for the dialog
     */
    public static void open(Window owner) {
        PaymentKind kind = chooseKind(owner);
        // A null kind covers both Cancel and closing the dialog without choosing.
        if (kind == null) {
            return; // user cancelled the type choice
        }
        // No current table columns are available here.
        new MappingManagerDialog(owner, kind, new MappingStore(), Collections.emptyList()).setVisible(true);
    }

    /**
     * Asks the user which mapping type to manage.
     *
     * @param owner the parent window for the question
     * @return the chosen payment kind, or {@code null} when cancelled or dismissed
     */
    private static PaymentKind chooseKind(Window owner) {
        // The option order defines the indices that kindForChoice maps; reordering this array
        // changes the result.
        Object[] options = {CREDIT_TRANSFER, DIRECT_DEBIT, "Cancel"};
        int choice = JOptionPane.showOptionDialog(owner,
                "Which saved column mappings do you want to manage?",
                TITLE,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);
        return kindForChoice(choice);
    }

    /** Maps the chosen option: {@code 0} = credit transfer, {@code 1} = direct debit, else (Cancel / dismissed) {@code null}. */
    static PaymentKind kindForChoice(int choice) {
        // JOptionPane.CLOSED_OPTION is -1, and Cancel is index 2; both fall through to null.
        if (choice == 0) return PaymentKind.CREDIT_TRANSFER;
        if (choice == 1) return PaymentKind.DIRECT_DEBIT;
        return null;
    }
}
