/*
 * Builds a modal dialog listing the locations from LocalDataLocations.current() in a scrollable
 * card, between a heading, a short explanation and a closing note. Each location adds two layout
 * rows to the card through addRow, and its open button is enabled only when the path exists on
 * disk. Escape, Enter and the Close button all dispose the dialog.
 */
package com.brirelio.pro.license.ui;

import com.brirelio.view.ExternalLinks;
import com.brirelio.view.custom.Cards;
import com.brirelio.view.custom.ScreenFit;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * "Your local data": a read-only map of where the application keeps the user's files, with an
 * open button per location.
 */
final class LocalDataDialog extends JDialog {

    /** Shows the dialog for the given owner window. */
    static void show(Window owner) {
        // The dialog is application-modal, so setVisible blocks here until it is disposed.
        new LocalDataDialog(owner, LocalDataLocations.current()).setVisible(true);
    }

    LocalDataDialog(Window owner, List<LocalDataLocations.Location> locations) {
        super(owner, "Your local data", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Only a 2px gap separates the title from the lead line, and the third row holds the
        // scroller and takes the spare height.
        JPanel content = new JPanel(new MigLayout(
                "insets 20, fillx, wrap 1, gapy 6", "[grow,fill]", "[]2[]10[grow,fill]10[]"));

        JLabel title = new JLabel("Your data stays on this computer");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
        content.add(title);

        JLabel lead = new JLabel("<html>Nothing is changed or deleted when a trial or "
                + "license ends. Open a location to view or copy your files.</html>");
        lead.setForeground(UIManager.getColor("Label.disabledForeground"));
        content.add(lead);

        JPanel rows = Cards.createCard(new MigLayout(
                "fillx, insets 12 16 12 16, wrap 2, gapy 2", "[grow,fill][]", ""));
        // Lets addRow skip the 10px top gap for the first location only, so spacing appears only
        // between entries.
        boolean first = true;
        for (LocalDataLocations.Location location : locations) {
            addRow(rows, location, first);
            first = false;
        }
        JScrollPane scroller = new JScrollPane(rows);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.getVerticalScrollBar().setUnitIncrement(16);
        content.add(scroller, "grow, push");

        JLabel note = new JLabel("<html>XML files you saved from the File Generator "
                + "are in the folders you chose when saving them.</html>");
        note.setForeground(UIManager.getColor("Label.disabledForeground"));
        content.add(note);

        content.add(createButtonsRow(), "growx");

        setContentPane(content);
        // Escape closes the dialog from any focused component in the window.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        pack();
        // Keeps the packed height but widens the dialog to at least 640px; a packed width of 500
        // becomes 640.
        setSize(Math.max(getWidth(), 640), getHeight());
        setMinimumSize(new Dimension(520, 360));
        setLocationRelativeTo(owner);
        ScreenFit.fit(this);
    }

    /** Two rows per location: name + description with the open button spanning both, then the path. */
    private void addRow(JPanel rows, LocalDataLocations.Location location, boolean first) {
        // Applied to both the name cell and the button so the two stay top-aligned on the same
        // row.
        String gap = first ? "" : ", gaptop 10";
        JLabel name = new JLabel(location.name);
        name.setFont(name.getFont().deriveFont(Font.BOLD));
        // The name and description share the first column, and the button takes the second column.
        rows.add(name, "split 2" + gap);
        JLabel description = new JLabel("\u2014 " + location.description);
        description.setForeground(UIManager.getColor("Label.disabledForeground"));
        rows.add(description, "growx");

        boolean present = location.exists();
        JButton open = new JButton(location.folder ? "Open folder" : "Show file");
        // A null path makes exists() false, so the listener below can only run for a path that
        // exists.
        open.setEnabled(present);
        open.addActionListener(e -> {
            if (location.folder) {
                ExternalLinks.openFile(location.path.toFile(), this);
            } else {
                ExternalLinks.showInFolder(location.path.toFile(), this);
            }
        });
        // Spanning two rows, the button covers this row and the path row, so the next cell added
        // lands in the first column of the following row.
        rows.add(open, "spany 2, aligny center" + gap);

        // With no path, the muted label fills the path cell instead.
        if (location.path == null) {
            rows.add(muted("Not set up"));
            return;
        }
        // Read-only field rather than plain text so the path can be selected and copied.
        JTextField path = new JTextField(location.path.toString());
        path.setEditable(false);
        path.setBorder(BorderFactory.createEmptyBorder());
        path.setOpaque(false);
        path.putClientProperty("FlatLaf.style", "font: -1");
        // A one-column preferred width plus wmin 0 stops a long path from widening the card; the
        // full text stays in the tooltip.
        path.setColumns(1);
        path.setToolTipText(location.path.toString());
        if (present) {
            rows.add(path, "growx, wmin 0");
        } else {
            // Splitting the cell keeps the "(not found)" marker beside the path in the first
            // column.
            rows.add(path, "split 2, growx, wmin 0");
            rows.add(muted("(not found)"));
        }
    }

    private static JLabel muted(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(UIManager.getColor("Label.disabledForeground"));
        label.putClientProperty("FlatLaf.style", "font: -1");
        return label;
    }

    private JComponent createButtonsRow() {
        JPanel row = new JPanel(new MigLayout("insets 0", "[grow][]", "[]"));
        row.setOpaque(false);
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        row.add(new JLabel(), "growx, pushx");
        row.add(close);
        // Makes Enter trigger Close.
        getRootPane().setDefaultButton(close);
        return row;
    }
}
