package com.brirelio.view.custom;

import com.brirelio.view.SvgIcons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.formdev.flatlaf.util.UIScale;

import net.miginfocom.swing.MigLayout;

/**
 * A date field: typed as YYYY-MM-DD or picked from a calendar that opens from the button inside
 * the field. Only dates from {@code earliest} to {@code latest} count; anything else typed reads
 * as no date, and the calendar offers only days in that range.
 */
public class FlatDatePickerField extends JPanel {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ISO_LOCAL_DATE;

    private final LocalDate earliest;
    private final LocalDate latest;
    private final JTextField textField = new JTextField(10);
    private final JPopupMenu popup = new JPopupMenu();
    private YearMonth shownMonth;

    /**
     * @param initial    the first value and also the earliest date that can be picked; null gives
     *                   an empty field and no lower bound
     * @param latest     the latest date that can be picked; null for no upper bound
     * @param buttonSize size of the calendar button, before UI scaling
     */
    public FlatDatePickerField(LocalDate initial, LocalDate latest, Dimension buttonSize) {
        super(new BorderLayout());
        setOpaque(false);
        this.earliest = initial;
        this.latest = latest;

        // The icon looks its colour up when it paints, so it follows a light/dark switch.
        JButton calendar = new JButton(SvgIcons.linkIcon("calendar.svg", "Label.foreground"));
        calendar.putClientProperty("FlatLaf.style", "buttonType: toolBarButton;");
        calendar.setPreferredSize(UIScale.scale(buttonSize));
        calendar.setFocusable(false);
        calendar.setToolTipText("Pick a date");
        calendar.addActionListener(e -> openCalendar());

        textField.putClientProperty("JTextField.placeholderText", "YYYY-MM-DD");
        textField.putClientProperty("JTextField.trailingComponent", calendar);
        textField.setToolTipText(rangeText());
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { markUnreadable(); }
            @Override
            public void removeUpdate(DocumentEvent e) { markUnreadable(); }
            @Override
            public void changedUpdate(DocumentEvent e) { markUnreadable(); }
        });
        add(textField, BorderLayout.CENTER);
        setDate(initial);
    }

    /** The date shown, or null when the field is empty, not a date, or outside the range. */
    public LocalDate getDate() {
        String text = textField.getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            LocalDate date = LocalDate.parse(text, FORMAT);
            return inRange(date) ? date : null;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Shows the date; null empties the field. */
    public void setDate(LocalDate date) {
        textField.setText(date == null ? "" : FORMAT.format(date));
    }

    /** The inner text field, e.g. for error outlines and focus. */
    public JTextField getTextField() {
        return textField;
    }

    private boolean inRange(LocalDate date) {
        return (earliest == null || !date.isBefore(earliest))
                && (latest == null || !date.isAfter(latest));
    }

    private String rangeText() {
        if (earliest == null && latest == null) {
            return "Date as YYYY-MM-DD";
        }
        if (earliest == null) {
            return "Date as YYYY-MM-DD, " + FORMAT.format(latest) + " at the latest";
        }
        if (latest == null) {
            return "Date as YYYY-MM-DD, " + FORMAT.format(earliest) + " at the earliest";
        }
        return "Date as YYYY-MM-DD, from " + FORMAT.format(earliest) + " to " + FORMAT.format(latest);
    }

    /**
     * A warning outline while the text does not read as a date in range. An "error" outline set
     * by the caller's validation is left alone.
     */
    private void markUnreadable() {
        Object outline = textField.getClientProperty("JComponent.outline");
        boolean unreadable = !textField.getText().trim().isEmpty() && getDate() == null;
        if (unreadable && outline == null) {
            textField.putClientProperty("JComponent.outline", "warning");
        } else if (!unreadable && "warning".equals(outline)) {
            textField.putClientProperty("JComponent.outline", null);
        }
    }

    private void openCalendar() {
        LocalDate start = getDate();
        if (start == null) {
            start = LocalDate.now();
            if (earliest != null && start.isBefore(earliest)) {
                start = earliest;
            } else if (latest != null && start.isAfter(latest)) {
                start = latest;
            }
        }
        shownMonth = YearMonth.from(start);
        fillCalendar();
        popup.show(this, 0, getHeight());
    }

    /** Rebuilds the popup for {@link #shownMonth}: month header, weekday names, then the days. */
    private void fillCalendar() {
        popup.removeAll();
        JPanel panel = new JPanel(new MigLayout("insets 6, wrap 1", "[fill]", "[]4[]"));

        JButton previous = new JButton("\u2039");
        previous.putClientProperty("FlatLaf.style", "buttonType: toolBarButton;");
        previous.setToolTipText("Previous month");
        previous.setEnabled(earliest == null || shownMonth.isAfter(YearMonth.from(earliest)));
        previous.addActionListener(e -> showMonth(shownMonth.minusMonths(1)));
        JButton next = new JButton("\u203a");
        next.putClientProperty("FlatLaf.style", "buttonType: toolBarButton;");
        next.setToolTipText("Next month");
        next.setEnabled(latest == null || shownMonth.isBefore(YearMonth.from(latest)));
        next.addActionListener(e -> showMonth(shownMonth.plusMonths(1)));
        JLabel month = new JLabel(shownMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                + " " + shownMonth.getYear(), SwingConstants.CENTER);
        month.putClientProperty("FlatLaf.style", "font: bold;");
        JPanel header = new JPanel(new MigLayout("insets 0", "[][grow,center][]"));
        header.setOpaque(false);
        header.add(previous);
        header.add(month);
        header.add(next);
        panel.add(header);

        JPanel grid = new JPanel(new GridLayout(0, 7, 2, 2));
        grid.setOpaque(false);
        for (DayOfWeek day : DayOfWeek.values()) {
            JLabel name = new JLabel(day.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
                    .substring(0, 2), SwingConstants.CENTER);
            name.putClientProperty("FlatLaf.style", "font: -1; foreground: $Label.disabledForeground;");
            grid.add(name);
        }
        LocalDate first = shownMonth.atDay(1);
        for (int i = 1; i < first.getDayOfWeek().getValue(); i++) {
            grid.add(new JLabel());
        }
        LocalDate selected = getDate();
        LocalDate today = LocalDate.now();
        for (int d = 1; d <= shownMonth.lengthOfMonth(); d++) {
            LocalDate date = shownMonth.atDay(d);
            JToggleButton day = new JToggleButton(String.valueOf(d));
            day.putClientProperty("FlatLaf.style", "buttonType: toolBarButton; margin: 2,4,2,4;"
                    + (date.equals(today) ? " font: bold;" : ""));
            day.setSelected(date.equals(selected));
            day.setEnabled(inRange(date));
            day.addActionListener(e -> {
                setDate(date);
                popup.setVisible(false);
                textField.requestFocusInWindow();
            });
            grid.add(day);
        }
        panel.add(grid);
        popup.add(panel);
    }

    private void showMonth(YearMonth month) {
        shownMonth = month;
        fillCalendar();
        popup.pack();
        popup.revalidate();
        popup.repaint();
    }
}
