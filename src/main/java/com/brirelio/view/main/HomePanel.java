/*
 * Builds the home page: a heading and one launch card for each workspace other than HOME, all
 * stacked in a scroll pane. A data-protection status card is added only when a backup helper is
 * given. Each launch button passes its workspace to the navigator consumer. The status card is
 * redrawn from the helper's current home line whenever the helper reports a change, and its button
 * runs whichever action that line last offered.
 */
package com.brirelio.view.main;

import com.brirelio.pro.collections.ui.BackupUi;
import com.brirelio.pro.collections.ui.ResponsivePage;
import com.brirelio.view.custom.Cards;

import java.awt.BorderLayout;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/** Workspace launcher page. */
final class HomePanel extends JPanel {
    static final String DATA_PROTECTION = "Data protection";

    private final JLabel protectionText = new JLabel();
    private final JButton protectionAction = new JButton();
    /**
     * Holds the action from the most recent render, and the button's one listener reads it at
     * click time, so the button follows status changes without being re-wired.
     */
    private BackupUi.Action protectionChoice = BackupUi.Action.NONE;

    HomePanel(Consumer<Workspace> navigator) {
        this(navigator, null);
    }

    HomePanel(Consumer<Workspace> navigator, BackupUi backupUi) {
        super(new BorderLayout());
        setOpaque(false);
        JPanel page = LaunchCards.page("Welcome to SEPA Generator",
                "Choose where to start. Your payment files are processed on this computer.");
        // The four buttons are built as one group so they share the widest preferred width, and
        // the index order here must match the cards below.
        JButton[] open = LaunchCards.equalWidthButtons("Open Payments", "Open Collections",
                "Open File Generator", "Open XML Tools");
        LaunchCards.addCard(page, entry(navigator, Workspace.PAYMENTS,
                "Recurring outgoing credit transfers: saved beneficiaries and payment batches for suppliers, contractors or salaries.",
                open[0]));
        LaunchCards.addCard(page, entry(navigator, Workspace.COLLECTIONS,
                "Recurring direct debit management: customers, mandates, monthly collections and export history.",
                open[1]));
        LaunchCards.addCard(page, entry(navigator, Workspace.FILE_GENERATOR,
                "Generate SEPA XML from a CSV or Excel file, for credit transfers or direct debits.", open[2]));
        LaunchCards.addCard(page, entry(navigator, Workspace.XML_TOOLS,
                "Validate, migrate and inspect existing SEPA XML files.", open[3]));
        if (backupUi != null) {
            LaunchCards.addCard(page, dataProtection(backupUi));
        }
        ResponsivePage content = new ResponsivePage(new BorderLayout());
        content.setOpaque(false);
        // Placing the page at NORTH keeps it at its preferred height instead of stretching it to
        // fill the viewport.
        content.add(page, BorderLayout.NORTH);
        JScrollPane scroll = ResponsivePage.scrollPane(content);
        // The scroll pane and its viewport are both non-opaque so whatever lies behind the panel
        // shows through.
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        add(scroll, BorderLayout.CENTER);
    }

    private static JPanel entry(Consumer<Workspace> navigator, Workspace workspace,
                                String description, JButton open) {
        // A null icon name selects the card layout that has no icon column.
        return LaunchCards.card(null, workspace.label(), description, open,
                e -> navigator.accept(workspace));
    }

    private JPanel dataProtection(BackupUi backupUi) {
        // hidemode 3 makes the button take no space while hidden, and the middle column grows so
        // the status text gets the spare width.
        JPanel card = Cards.createCard(new MigLayout(
                "insets 12 18 12 18, fillx, hidemode 3", "[]16[grow,fill]16[]", "[]"));
        JLabel title = new JLabel("Data protection");
        title.putClientProperty("FlatLaf.style", "font: bold;");
        card.add(title, "aligny center");
        // wmin 0 lets the label shrink below its preferred width, so the HTML text wraps instead
        // of widening the card.
        card.add(protectionText, "wmin 0, aligny center");
        protectionAction.addActionListener(e ->
                backupUi.perform(protectionChoice, SwingUtilities.getWindowAncestor(this)));
        card.add(protectionAction, "aligny center");
        Runnable render = () -> render(backupUi.homeLine());
        backupUi.addChangeListener(render);
        // Run once now so the card shows the current state before any change is reported.
        render.run();
        return card;
    }

    private void render(BackupUi.HomeLine line) {
        // Only "&" and "<" are escaped, so HTML in the text shows as literal characters inside the
        // html wrapper. "&" must be replaced first, or the "&" in "&lt;" would be escaped a second
        // time.
        protectionText.setText("<html>"
                + line.text().replace("&", "&amp;").replace("<", "&lt;") + "</html>");
        // A null color key falls back to the muted label color, and a key X yields the style
        // "foreground: $X;".
        protectionText.putClientProperty("FlatLaf.style", "foreground: "
                + (line.colorKey() == null ? "$Label.disabledForeground" : "$" + line.colorKey())
                + ";");
        protectionChoice = line.action();
        // NONE hides the button, but its label is still set from the action in either case.
        protectionAction.setVisible(line.action() != BackupUi.Action.NONE);
        protectionAction.setText(line.action().label());
    }

    String dataProtectionText() {
        return protectionText.getText();
    }

    JButton dataProtectionAction() {
        return protectionAction;
    }
}
