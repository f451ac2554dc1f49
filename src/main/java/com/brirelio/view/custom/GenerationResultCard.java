package com.brirelio.view.custom;

import com.brirelio.view.ExternalLinks;
import com.brirelio.view.SvgIcons;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The card shown after an XML file was generated: outcome icon and title, the file with buttons
 * to open it or show it in its folder, the count/total/date figures, the schema the file passed,
 * and any footer rows the caller adds.
 */
public class GenerationResultCard extends JPanel {

    private final JLabel titleLabel = new JLabel();
    private final JLabel fileName = new JLabel();
    private final JLabel folder = new JLabel();
    private final JPanel fileRow = new JPanel(new MigLayout("insets 0, hidemode 3",
            "[grow,fill]12[]6[]", "[]0[]"));
    private final JLabel countTitle = statTitle();
    private final JLabel amountTitle = statTitle();
    private final JLabel dateTitle = statTitle();
    private final JLabel countValue = statValue();
    private final JLabel amountValue = statValue();
    private final JLabel dateValue = statValue();
    private final JLabel xsdPassed = new JLabel();
    private File file;

    public GenerationResultCard() {
        super(new MigLayout("insets 14 16 14 16, fillx, wrap 1, hidemode 3", "[grow,fill]", "[]10[]10[]8[]"));
        Cards.style(this);

        titleLabel.putClientProperty("FlatLaf.style", "font: +2 bold;");
        titleLabel.setIconTextGap(10);
        // Focusable, so a caller can move focus here to announce the new result.
        titleLabel.setFocusable(true);
        add(titleLabel, "wmin 0");

        fileRow.setOpaque(false);
        fileName.putClientProperty("FlatLaf.style", "font: bold;");
        folder.putClientProperty("FlatLaf.style", "font: -1; foreground: $Label.disabledForeground;");
        JButton open = new JButton("Open XML");
        open.addActionListener(e -> ExternalLinks.openFile(file, this));
        JButton show = new JButton("Show in folder");
        show.addActionListener(e -> ExternalLinks.showInFolder(file, this));
        fileRow.add(fileName, "wmin 0");
        fileRow.add(open, "spany 2, aligny center");
        fileRow.add(show, "spany 2, aligny center, wrap");
        fileRow.add(folder, "wmin 0");
        fileRow.setVisible(false);
        add(fileRow);

        amountTitle.setText("Total amount");
        JPanel stats = new JPanel(new MigLayout("insets 0", "[]32[]32[]", "[]2[]"));
        stats.setOpaque(false);
        stats.add(countTitle);
        stats.add(amountTitle);
        stats.add(dateTitle, "wrap");
        stats.add(countValue);
        stats.add(amountValue);
        stats.add(dateValue);
        add(stats);

        xsdPassed.setIcon(SvgIcons.linkIcon("circle-check.svg", "App.successColor"));
        xsdPassed.setIconTextGap(6);
        xsdPassed.putClientProperty("FlatLaf.style", "foreground: $App.successColor;");
        xsdPassed.setVisible(false);
        add(xsdPassed, "wmin 0");
    }

    /** Adds a full-width row at the bottom of the card. */
    public void addFooter(JComponent footer) {
        add(footer, "wmin 0");
    }

    /** The title and its icon, tinted with the UIManager colour of {@code colorKey}. */
    public void setOutcome(String title, String iconName, String colorKey) {
        titleLabel.setText(title);
        titleLabel.setIcon(SvgIcons.dialogIcon(iconName, colorKey));
    }

    /** The generated file; null hides the file row. */
    public void setFile(File file) {
        this.file = file;
        fileRow.setVisible(file != null);
        if (file != null) {
            fileName.setText(file.getName());
            File parent = file.getAbsoluteFile().getParentFile();
            folder.setText(parent == null ? "" : parent.getPath());
            folder.setToolTipText(file.getAbsolutePath());
        }
    }

    public void setCountTitle(String title) {
        countTitle.setText(title);
    }

    public void setDateTitle(String title) {
        dateTitle.setText(title);
    }

    public void setStats(String count, String amount, String date) {
        countValue.setText(count);
        amountValue.setText(amount);
        dateValue.setText(date);
    }

    /** Names the schema the file was checked against; null hides the line. */
    public void setXsdPassed(String schemaId) {
        xsdPassed.setVisible(schemaId != null);
        if (schemaId != null) {
            xsdPassed.setText("Valid against the official " + schemaId + " schema");
        }
    }

    public JLabel getTitleLabel() {
        return titleLabel;
    }

    private static JLabel statTitle() {
        JLabel label = new JLabel();
        label.putClientProperty("FlatLaf.style", "font: -1; foreground: $Label.disabledForeground;");
        return label;
    }

    private static JLabel statValue() {
        JLabel label = new JLabel();
        label.putClientProperty("FlatLaf.style", "font: +2 bold;");
        return label;
    }
}
