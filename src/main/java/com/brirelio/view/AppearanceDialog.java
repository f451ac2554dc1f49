/*
 * Builds a modal dialog that switches the application between light and dark themes. The
 * constructor stacks a theme card and a button row in one column, binds Escape to dispose, then
 * packs the dialog and centres it over the main frame. The radio buttons start from AppTheme's
 * current mode and call AppTheme.selectMode on each click, so the change applies at once with no
 * confirm step. Closing only disposes the dialog.
 */
package com.brirelio.view;

import com.brirelio.view.custom.Cards;
import com.brirelio.view.main.MainFrame;

import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class AppearanceDialog extends JDialog {

    public AppearanceDialog(MainFrame parent) {
        super(parent, "Appearance", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel content = new JPanel(new MigLayout(
                "insets 20, fillx, wrap 1, gapy 14",
                "[grow,fill]", "[]"));
        content.add(createThemeCard(), "growx");
        content.add(createButtonsRow(), "growx");
        setContentPane(content);

        // Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog
        // whichever child has focus.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Pack runs after all content is added so the size fits it; centring comes after because
        // it uses the packed size.
        pack();
        setResizable(false);
        setLocationRelativeTo(parent);
    }

    private JComponent createThemeCard() {
        JPanel card = Cards.createCard(new MigLayout("fillx, insets 16, wrap 1",
                "[grow,fill]", "[]2[]10[]"));

        JLabel title = new JLabel("Theme");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        JLabel subtitle = new JLabel("Choose light or dark appearance. Applies immediately.");
        subtitle.setForeground(UIManager.getColor("Label.disabledForeground"));

        JPanel options = new JPanel(new MigLayout("insets 0, fillx", "[]16[]", "[]"));
        options.setOpaque(false);
        JRadioButton light = new JRadioButton("Light");
        JRadioButton dark = new JRadioButton("Dark");
        light.setOpaque(false);
        dark.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        group.add(light);
        group.add(dark);
        // The initial selection mirrors the current mode, and any mode other than DARK shows
        // Light.
        boolean isDark = AppTheme.getCurrentMode() == AppTheme.Mode.DARK;
        light.setSelected(!isDark);
        dark.setSelected(isDark);
        light.addActionListener(e -> AppTheme.selectMode(AppTheme.Mode.LIGHT));
        dark.addActionListener(e -> AppTheme.selectMode(AppTheme.Mode.DARK));
        options.add(light);
        options.add(dark);

        card.add(title);
        card.add(subtitle);
        card.add(options, "growx");
        return card;
    }

    private JComponent createButtonsRow() {
        JPanel row = new JPanel(new MigLayout("insets 0", "[grow][]", "[]"));
        row.setOpaque(false);
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        // An empty growing label pushes the Close button to the right edge.
        row.add(new JLabel(), "growx, pushx");
        row.add(close);
        // Making Close the default button lets Enter dismiss the dialog as well.
        getRootPane().setDefaultButton(close);
        return row;
    }
}
