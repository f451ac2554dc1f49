package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.export.CollectionIssue;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Marks the inputs whose field is named by validation issues.
 *
 * <p>A registered input gets an error outline when its field shows up in the
 * current issues and loses it as soon as the operator edits it.
 */
final class FieldErrorHighlighter {

    /**
     * Registration order decides which input show returns as the first one marked.
     */
    private final Map<String, JComponent> inputs = new LinkedHashMap<>();

    /**
     * Registers an input under the issue field it answers, and wires the change
     * listener that clears its mark as soon as the operator edits it.
     */
    void register(String field, JComponent input) {
        inputs.put(field, input);
        // Text inputs clear on any document change, combo boxes on any action. Other component
        // types keep their mark until the next show or clearAll.
        if (input instanceof JTextComponent) {
            ((JTextComponent) input).getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) { clear(input); }
                @Override
                public void removeUpdate(DocumentEvent e) { clear(input); }
                @Override
                public void changedUpdate(DocumentEvent e) { clear(input); }
            });
        } else if (input instanceof JComboBox) {
            ((JComboBox<?>) input).addActionListener(e -> clear(input));
        }
    }

    /**
     * Marks the inputs whose field is named among these issues, after clearing
     * every earlier mark.
     *
     * @return the first marked input in registration order, or null when none
     */
    JComponent show(List<CollectionIssue> issues) {
        // Earlier marks go first, so fields fixed since the last validation lose their outline.
        clearAll();
        Set<String> invalid = new HashSet<>();
        for (CollectionIssue issue : issues) {
            // Issues without a field mark nothing.
            if (issue.getField() != null) {
                invalid.add(issue.getField());
            }
        }
        JComponent first = null;
        for (Map.Entry<String, JComponent> entry : inputs.entrySet()) {
            if (invalid.contains(entry.getKey())) {
                // Uses the same key and value that isMarked checks.
                entry.getValue().putClientProperty("JComponent.outline", "error");
                if (first == null) {
                    first = entry.getValue();
                }
            }
        }
        return first;
    }

    /** Removes every mark. */
    void clearAll() {
        for (JComponent input : inputs.values()) {
            clear(input);
        }
    }

    /** True while an input carries the mark placed by {@link #show(List)}. */
    static boolean isMarked(JComponent input) {
        return "error".equals(input.getClientProperty("JComponent.outline"));
    }

    private static void clear(JComponent input) {
        // Only the "error" outline is removed; any other outline value is left as it is.
        if (isMarked(input)) {
            input.putClientProperty("JComponent.outline", null);
        }
    }
}
