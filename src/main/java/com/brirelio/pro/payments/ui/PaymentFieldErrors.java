/*
 * Marks the inputs of fields that have an issue with FlatLaf's error outline and clears the marks
 * again. Inputs are kept per field name in registration order. show clears all marks, marks every
 * input of each field named by an issue, and returns the first marked input for focusing. A
 * document listener on each text input removes that input's own mark on any edit; other inputs
 * lose their mark only through clearAll or the next show.
 */
package com.brirelio.pro.payments.ui;

import com.brirelio.pro.payments.PaymentIssue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Field-level validation for the draft editor: a field with an issue gets a
 * red outline; changing the field removes it.
 */
final class PaymentFieldErrors {

    /**
     * Insertion order decides which input show returns first.
     */
    private final Map<String, List<JComponent>> inputs = new LinkedHashMap<>();

    /** Registers one field's inputs; errors are cleared as soon as one changes. */
    void register(String field, JComponent... components) {
        // Registering a field again appends to its list, so one field can own several inputs; the
        // same component registered twice gets a second listener.
        List<JComponent> list = inputs.get(field);
        if (list == null) {
            list = new ArrayList<JComponent>();
            inputs.put(field, list);
        }
        for (JComponent input : components) {
            list.add(input);
            // Only text components get a listener; any other input keeps its outline until
            // clearAll or the next show.
            if (input instanceof JTextComponent) {
                ((JTextComponent) input).getDocument().addDocumentListener(new DocumentListener() {
                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        // Only the edited input is cleared; other inputs of the same field stay
                        // marked.
                        clear(input);
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        clear(input);
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        clear(input);
                    }
                });
            }
        }
    }

    /**
     * Marks every issued field and returns the first marked input to focus.
     */
    JComponent show(List<PaymentIssue> issues) {
        // Old marks go first, so fields fixed since the last check lose their outline.
        clearAll();
        Set<String> invalid = new HashSet<String>();
        for (PaymentIssue issue : issues) {
            // Issues without a field are skipped, and a field name with no registered inputs marks
            // nothing.
            if (issue.getField() != null) {
                invalid.add(issue.getField());
            }
        }
        JComponent first = null;
        for (Map.Entry<String, List<JComponent>> entry : inputs.entrySet()) {
            if (!invalid.contains(entry.getKey())) {
                continue;
            }
            for (JComponent input : entry.getValue()) {
                input.putClientProperty("JComponent.outline", "error");
                // First follows registration order, not issue order: with "name" registered before
                // "iban" and issues on iban then name, the name input is returned.
                if (first == null) {
                    first = input;
                }
            }
        }
        // null when no registered field has an issue.
        return first;
    }

    void clearAll() {
        for (List<JComponent> list : inputs.values()) {
            for (JComponent input : list) {
                clear(input);
            }
        }
    }

    static boolean isMarked(JComponent input) {
        return "error".equals(input.getClientProperty("JComponent.outline"));
    }

    private static void clear(JComponent input) {
        if (isMarked(input)) {
            input.putClientProperty("JComponent.outline", null);
        }
    }
}
