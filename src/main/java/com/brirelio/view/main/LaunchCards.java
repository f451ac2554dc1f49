/*
 * Static helpers that build the launcher page: a centered column capped at MAX_WIDTH with a
 * heading and muted subtitle, the cards appended to it, and the cards themselves. A card places an
 * optional icon and the action button in cells that span the title and description rows.
 * equalWidthButtons returns buttons whose preferred width is the widest in their group, and card
 * pins each button to that width so stacked cards line up.
 */
package com.brirelio.view.main;

import com.brirelio.view.SvgIcons;
import com.brirelio.view.custom.Cards;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/** Launcher-page (Home) card widgets; stateless. */
final class LaunchCards {
    private static final int MAX_WIDTH = 760;

    private LaunchCards() {
    }

    /** The centered, width-capped content stack of the launcher pages. */
    static JPanel page(String heading, String subtitle) {
        JPanel page = new JPanel(new MigLayout("insets 28 24 24 24, wrap 1, fillx",
                "[grow,center]", "[]4[]18[]"));
        page.setOpaque(false);
        JLabel title = new JLabel(heading);
        title.putClientProperty("FlatLaf.style", "font: +5 bold;");
        page.add(title, "growx, wmax " + MAX_WIDTH);
        JLabel description = new JLabel(subtitle);
        description.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground;");
        page.add(description, "growx, wmax " + MAX_WIDTH);
        return page;
    }

    static void addCard(JPanel page, JComponent card) {
        page.add(card, "growx, wmax " + MAX_WIDTH + ", gapbottom 12");
    }

    /**
     * Optional leading icon, bold title, a right-side action button spanning the
     * title + description rows (its width equals the longest of the group passed
     * to {@link #equalWidthButtons}), and a wrapping description.
     */
    static JPanel card(String iconName, String title, String description, JButton action,
                       ActionListener onAction) {
        JPanel card = Cards.createCard(new MigLayout("insets 16 18 16 18, fillx",
                iconName == null ? "[grow,fill]16[]" : "[]14[grow,fill]16[]", "[]4[]"));
        if (iconName != null) {
            JLabel icon = new JLabel() {
                @Override
                public void updateUI() {
                    super.updateUI();
                    setIcon(SvgIcons.toolbarIcon(iconName)); // re-tint on theme change
                }
            };
            icon.setVerticalAlignment(SwingConstants.TOP);
            card.add(icon, "spany 2, aligny top, gaptop 2");
        }
        JLabel titleLabel = new JLabel(title);
        titleLabel.putClientProperty("FlatLaf.style", "font: +2 bold;");
        card.add(titleLabel);
        // This adds onAction alongside any listeners the button already has.
        action.addActionListener(onAction);
        // w pref! pins the button to its preferred width, which for grouped buttons is the group
        // maximum; wrap ends the first row so the description starts the second.
        card.add(action, "spany 2, aligny center, w pref!, wrap");
        JLabel text = new JLabel("<html>" + description + "</html>");
        text.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground;");
        // wmin 0 lets the description column narrow so long text wraps inside the HTML label.
        card.add(text, "wmin 0");
        return card;
    }

    /** Builds buttons that all render at the width of the longest of them. */
    static JButton[] equalWidthButtons(String... labels) {
        List<JButton> group = new ArrayList<>();
        // Each button captures this list, and the list is complete before any layout asks for
        // sizes.
        for (String label : labels) {
            group.add(new JButton(label) {
                @Override
                public Dimension getPreferredSize() {
                    Dimension size = super.getPreferredSize();
                    // An explicitly set preferred size takes priority over the group width.
                    if (isPreferredSizeSet()) {
                        return size;
                    }
                    for (JButton other : group) {
                        // The UI delegate is asked directly because calling
                        // other.getPreferredSize() would re-enter this override and recurse
                        // without end. For example, if the delegates report widths of 110 and 150,
                        // every button in the group returns 150.
                        size.width = Math.max(size.width, other.getUI().getPreferredSize(other).width);
                    }
                    return size;
                }
            });
        }
        return group.toArray(new JButton[0]);
    }
}
