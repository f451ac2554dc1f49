package com.brirelio.pro.payments.ui;

import com.formdev.flatlaf.util.UIScale;
import com.brirelio.pro.payments.PaymentIssue;
import com.brirelio.view.custom.WrappingLabel;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

/**
 * Details shared by the Payments screens: row height, button styling, table column widths and
 * HTML text for labels and tooltips.
 */
final class PaymentsUi {

    private PaymentsUi() {
    }

    /**
     * A row of buttons in the order given. A null entry is a flexible gap that takes the space
     * between the buttons on either side of it.
     */
    static JPanel actionRow(final JButton... buttons) {
        // With empty column constraints, each button gets its own cell in order; only the null
        // gaps push.
        final JPanel row = new JPanel(new MigLayout("insets 0", ""));
        row.setOpaque(false);
        for (final JButton button : buttons) {
            if (button == null) {
                row.add(new JLabel(), "pushx, growx");
            } else {
                row.add(button);
            }
        }
        return row;
    }

    /** Marks a button as the main action, coloured with the accent. */
    static JButton primary(final JButton button) {
        button.putClientProperty("FlatLaf.style", "background: $Component.accentColor; foreground: #ffffff;");
        return button;
    }

    /** A line of secondary text, set to wrap rather than to grow the panel. */
    static JLabel note(final String text) {
        final JLabel note = new WrappingLabel();
        note.setText(htmlText(text));
        note.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground;");
        return note;
    }

    /**
     * A table that fills the width it is given, with single selection, sorting, right-aligned
     * amount columns and column widths that fit their content. Wrapped in a scroll pane by the
     * caller.
     */
    static JTable table(final AbstractTableModel model) {
        final JTable table = new JTable(model) {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                // Under a scroll pane the table never goes below its preferred width, so the
                // columns stop growing once that is reached and the free space sits beside the
                // table instead. Following the viewport keeps it filling the window.
                final Container parent = getParent();
                // Tracks the viewport only while it is at least as wide as the table's preferred
                // width; in a narrower viewport the table keeps its width and scrolls
                // horizontally.
                return parent instanceof JViewport && getPreferredSize().width <= parent.getWidth();
            }
        };
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        table.setRowHeight(Math.max(table.getRowHeight(), 26));
        final DefaultTableCellRenderer amounts = new DefaultTableCellRenderer();
        amounts.setHorizontalAlignment(SwingConstants.RIGHT);
        final FontMetrics header = table.getFontMetrics(table.getTableHeader().getFont());
        for (int i = 0; i < model.getColumnCount(); i++) {
            final String name = model.getColumnName(i);
            final TableColumn column = table.getColumnModel().getColumn(i);
            // Amount columns are picked by header name, so renaming a column's header also changes
            // its alignment and width.
            if ("Total".equals(name) || "Default amount".equals(name) || "Amount".equals(name)) {
                column.setCellRenderer(amounts);
            }
            // The scaled width the column's values need, and never less than the header text.
            column.setPreferredWidth(Math.max(UIScale.scale(readableWidth(name)),
                    header.stringWidth(name) + UIScale.scale(32)));
        }
        return table;
    }

    /** The width a column's values need, in pixels at 100%. */
    private static int readableWidth(final String column) {
        switch (column) {
            case "Saved file":
                return 200;
            case "IBAN":
            case "Message ID":
                return 240;
            case "Generated":
                return 170;
            case "Payment batch":
            case "Beneficiary":
            case "Company":
            case "Debtor":
            case "Default remittance":
            case "Remittance":
                return 170;
            case "Format":
            case "Execution date":
                return 120;
            case "Reference":
            case "Used in drafts":
                return 110;
            case "Total":
            case "Default amount":
            case "Amount":
                return 100;
            default:
                return 80;
        }
    }

    /** Runs the action on a left double click. */
    static MouseAdapter doubleClick(final Runnable action) {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent event) {
                if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
                    action.run();
                }
            }
        };
    }

    /** The bean under the selection, in model coordinates, or null when nothing is selected. */
    static <T> T selected(final JTable table, final RowsTableModel<T> model) {
        final int view = table.getSelectedRow();
        // The view row goes through the sorter before indexing the model; indexing the model with
        // the view row would pick the wrong bean once the table is sorted.
        return view < 0 ? null : model.rowAt(table.convertRowIndexToModel(view));
    }

    static <T> String idOf(final T row, final Function<T, String> id) {
        return row == null ? null : id.apply(row);
    }

    /** Robust against the sorter: selection is by bean, not by row number. */
    static <T> void select(final JTable table, final RowsTableModel<T> model, final String id,
                           final Function<T, String> idOf) {
        // A null id leaves the selection as it is. Only the first row whose id matches is selected
        // and scrolled into view.
        if (id == null) {
            return;
        }
        for (int row = 0; row < model.getRowCount(); row++) {
            if (id.equals(idOf.apply(model.rowAt(row)))) {
                final int view = table.convertRowIndexToView(row);
                table.getSelectionModel().setSelectionInterval(view, view);
                table.scrollRectToVisible(table.getCellRect(view, 0, true));
                return;
            }
        }
    }

    /**
     * A wrapping bulleted list of what is wrong, shown in full up to the limit and summarised
     * after that.
     */
    static String issuesHtml(final List<PaymentIssue> issues) {
        return issuesHtml(issues, 12);
    }

    static String issuesHtml(final List<PaymentIssue> issues, final int limit) {
        final StringBuilder html = new StringBuilder("<html><div>");
        int shown = 0;
        for (final PaymentIssue issue : issues) {
            // Shows at most limit issues. For example, 15 issues with the limit 12 give 12 bullets
            // and "… and 3 more."
            if (shown++ == limit) {
                html.append("… and ").append(issues.size() - limit).append(" more.");
                break;
            }
            html.append("• ").append(escape(issue.getMessage())).append("<br>");
        }
        return html.append("</div></html>").toString();
    }

    /** HTML that wraps at a fixed width, so long tooltips stay on the screen. */
    static String wrapHtml(final String text, final int widthPx) {
        // The text is escaped first, so markup in it shows as text; newlines become line breaks.
        return "<html><div style='width:" + widthPx + "px'>" + escape(text) + "</div></html>";
    }

    /**
     * The text as HTML for a label, escaped so that it is displayed literally with its line
     * breaks kept; empty for null or empty text.
     */
    static String htmlText(final String text) {
        return text == null || text.isEmpty() ? "" : "<html>" + escape(text) + "</html>";
    }

    /** The last part of a path, after either kind of separator; empty for null or empty paths. */
    static String fileName(final String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        final int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash < 0 ? path : path.substring(slash + 1);
    }

    static String escape(final String text) {
        if (text == null) {
            return "";
        }
        // The ampersand is replaced first; done after the others, it would turn the entities
        // already produced into "&amp;lt;" and the like.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
    }
}
