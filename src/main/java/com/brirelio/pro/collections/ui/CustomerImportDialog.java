/*
 * A two-step document-modal dialog for importing customers and mandates from an already loaded
 * table. On the column step, each import field is mapped to one of the table's headers, and a
 * default scheme is chosen. Preview runs the service's preview on a background worker; on success
 * it stores the plan and the mapping and switches to the preview step, and on a validation failure
 * it marks the offending controls. Import sends that same mapping, the plan and the ticked update
 * rows to the service on a second worker, then closes so the caller can read result(). A shared
 * busy flag blocks re-entry while a worker runs.
 */
package com.brirelio.pro.collections.ui;

import com.formdev.flatlaf.FlatClientProperties;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.collections.CollectionsWorkspaceService;
import com.brirelio.pro.collections.export.CollectionValidationException;
import com.brirelio.pro.collections.imports.CustomerImportField;
import com.brirelio.pro.collections.imports.CustomerImportMapping;
import com.brirelio.pro.collections.imports.CustomerImportPlan;
import com.brirelio.pro.collections.imports.CustomerImportResult;
import com.brirelio.pro.collections.imports.CustomerImportRow;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.custom.ScreenFit;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Imports the customers and mandates of an external tabular file: map the columns, review the
 * classified rows, apply the updates one by one or all of them, cancel, or import.
 */
final class CustomerImportDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Sentinel placed first in every column combo; chosenMapping leaves a field showing it out of
	 * the mapping, so the field counts as unmapped.
	 */
	private static final String NOT_IN_FILE = "(not in file)";
	/**
	 * Card names used both when the cards are added and in every steps.show call; the two must
	 * match.
	 */
	private static final String STEP_COLUMNS = "columns";
	private static final String STEP_PREVIEW = "preview";

	/** The column step's caption; {@code *} marks the required fields. */
	static final String COLUMNS_GUIDANCE =
			"Choose the column of your file that holds each value; fields marked * are required. "
			+ "Each row is one mandate. A customer reference is optional: rows sharing one belong "
			+ "to the same customer, and later imports match that customer by it rather than by "
			+ "name. Dates: YYYY-MM-DD or DD/MM/YYYY. Amounts: e.g. 45 or 45.50. Rows without a "
			+ "scheme use the scheme chosen below.\n"
			+ "Nothing is saved before you review the preview. Existing mandates change only for "
			+ "the updates you tick; values whose column is not in the file stay as they are.";

	private final CollectionsWorkspaceService service;
	private final String creditorProfileId;
	private final CustomerImportTable table;
	private final CustomerImportMappingPreferences mappingPreferences;

	private final CardLayout steps = new CardLayout();
	private final JPanel stepPanel = new JPanel(steps);

	/**
	 * An EnumMap iterates in enum declaration order, so fillColumns and chosenMapping visit the
	 * fields in the same order the combos were laid out.
	 */
	private final Map<CustomerImportField, JComboBox<String>> columnChoices =
			new EnumMap<CustomerImportField, JComboBox<String>>(CustomerImportField.class);
	private final JComboBox<DirectDebitScheme> defaultScheme =
			new JComboBox<DirectDebitScheme>(DirectDebitScheme.values());
	private final JLabel mappingProblems = new JLabel();
	private final FieldErrorHighlighter fieldErrors = new FieldErrorHighlighter();
	private final JButton preview = new JButton("Preview…");

	private final JLabel summary = new JLabel();
	private final JTable previewTable = new JTable();
	private final JCheckBox applyAll = new JCheckBox("Apply all proposed updates");
	private final JButton back = new JButton("Back");
	private final JButton importButton = new JButton("Import");

	/**
	 * Set only after a preview succeeds, so the apply step always uses the mapping that produced
	 * the current plan.
	 */
	private CustomerImportMapping mapping;
	/**
	 * Stays null until the first successful preview; hasWork and importRows treat null as nothing
	 * to import.
	 */
	private CustomerImportPlan plan;
	private CustomerImportPreviewModel previewModel;
	private CustomerImportResult result;
	/**
	 * True from the start of a worker until its done(); setBusy keeps the controls in step with
	 * it.
	 */
	private boolean busy;

	CustomerImportDialog(Window owner, CollectionsWorkspaceService service, String creditorProfileId,
			String creditorLabel, String fileName, CustomerImportTable table,
			CustomerImportMappingPreferences mappingPreferences) {
		super(owner, "Import customers", ModalityType.DOCUMENT_MODAL);
		this.service = service;
		this.creditorProfileId = creditorProfileId;
		this.table = table;
		this.mappingPreferences = mappingPreferences;

		JPanel root = new JPanel(new MigLayout("insets 20, fill, wrap 1", "[grow,fill]", "[]4[]14[grow,fill]"));
		JLabel title = new JLabel("Import customers and mandates");
		title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
		root.add(title);
		// Chooses singular or plural, e.g. 1 gives "1 data row" and 3 gives "3 data rows".
		int rows = table.getRows().size();
		root.add(subtitle(fileName + " · " + rows + (rows == 1 ? " data row" : " data rows")
				+ " · Creditor: " + creditorLabel));

		stepPanel.setOpaque(false);
		stepPanel.add(columnsStep(), STEP_COLUMNS);
		stepPanel.add(previewStep(), STEP_PREVIEW);
		root.add(stepPanel);
		setContentPane(root);

		// This must follow columnsStep(), which creates the combos that fillColumns selects into;
		// before that, columnChoices is empty and nothing would be filled.
		fillColumns(mappingPreferences.initialMapping(table.getHeaders()));
		steps.show(stepPanel, STEP_COLUMNS);
		getRootPane().setDefaultButton(preview);
		// Escape is ignored while a worker runs, so the dialog is not disposed while a preview or
		// import is in progress.
		getRootPane().registerKeyboardAction(
				_event -> {
					if (!busy) {
						dispose();
					}
				},
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		setMinimumSize(new Dimension(760, 520));
		setSize(new Dimension(980, 640));
		setLocationRelativeTo(owner);
		ScreenFit.fit(this);
	}

	/** The import result, or {@code null} when nothing was imported. */
	CustomerImportResult result() {
		return result;
	}

	private JComponent columnsStep() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap 2, fillx", "[right]12[grow,fill]"));
		panel.setOpaque(false);
		panel.add(subtitle(html(COLUMNS_GUIDANCE, 700)), "span 2, left, wrap 12");
		for (CustomerImportField field : CustomerImportField.values()) {
			JComboBox<String> choice = new JComboBox<String>();
			choice.addItem(NOT_IN_FILE);
			for (String header : table.getHeaders()) {
				// Blank headers are not offered, so a column with an empty header cannot be
				// mapped.
				if (!header.trim().isEmpty()) {
					choice.addItem(header);
				}
			}
			columnChoices.put(field, choice);
			// Keyed by the field's name, not its label.
			fieldErrors.register(field.name(), choice);
			panel.add(new JLabel(field.getLabel() + (field.isRequired() ? " *" : "")));
			panel.add(choice, "w 260!, growx 0");
		}
		// The scheme combo is registered under the key "defaultScheme", alongside the keys built
		// from field names, so issues can mark it too.
		fieldErrors.register("defaultScheme", defaultScheme);
		panel.add(new JLabel("Scheme for rows without one"), "gaptop 8");
		panel.add(defaultScheme, "gaptop 8, growx 0");
		mappingProblems.putClientProperty(FlatClientProperties.STYLE, "foreground: $App.errorColor;");
		mappingProblems.setVisible(false);
		panel.add(mappingProblems, "span 2, left, gaptop 10");
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(_event -> dispose());
		preview.addActionListener(_event -> showPreview());
		panel.add(buttons(cancel, preview), "span 2, growx, gaptop 16");
		return panel;
	}

	private void fillColumns(CustomerImportMapping initial) {
		for (Map.Entry<CustomerImportField, JComboBox<String>> entry : columnChoices.entrySet()) {
			String column = initial.column(entry.getKey());
			entry.getValue().setSelectedItem(column == null ? NOT_IN_FILE : column);
		}
		// A mapping without a scheme falls back to CORE.
		defaultScheme.setSelectedItem(initial.getDefaultScheme() == null ? DirectDebitScheme.CORE
				: initial.getDefaultScheme());
		// Clears marks left by a failed preview of an earlier mapping.
		fieldErrors.clearAll();
	}

	private CustomerImportMapping chosenMapping() {
		Map<CustomerImportField, String> columns = new EnumMap<CustomerImportField, String>(CustomerImportField.class);
		for (Map.Entry<CustomerImportField, JComboBox<String>> entry : columnChoices.entrySet()) {
			Object selected = entry.getValue().getSelectedItem();
			// Only real header choices are kept; e.g. two fields set to headers and the rest left
			// at the sentinel give a two-entry map.
			if (selected != null && !NOT_IN_FILE.equals(selected)) {
				columns.put(entry.getKey(), selected.toString());
			}
		}
		// The combo was built from DirectDebitScheme.values() only, so the cast matches what it
		// holds.
		DirectDebitScheme scheme = (DirectDebitScheme) defaultScheme.getSelectedItem();
		return new CustomerImportMapping(columns, scheme);
	}

	private void showPreview() {
		if (busy) {
			return;
		}
		// The mapping is read from the Swing controls on the event thread before the worker
		// starts; the background thread uses only this captured copy.
		final CustomerImportMapping chosen = chosenMapping();
		setBusy(true);
		new SwingWorker<CustomerImportPlan, Void>() {
			@Override
			protected CustomerImportPlan doInBackground() throws Exception {
				return service.previewCustomerImport(creditorProfileId, table, chosen);
			}

			@Override
			protected void done() {
				// Clears busy first, so the controls are re-enabled whichever branch follows.
				setBusy(false);
				try {
					plan = get();
				} catch (InterruptedException | ExecutionException error) {
					// get() wraps the exception thrown by doInBackground in an ExecutionException;
					// an InterruptedException has no cause and is reported as itself.
					Throwable cause = error.getCause() == null ? error : error.getCause();
					// Validation problems are shown inline on the column step; any other failure
					// gets an error dialog.
					if (cause instanceof CollectionValidationException) {
						showMappingProblems((CollectionValidationException) cause);
					} else {
						AppDialogs.show(CustomerImportDialog.this, "Preview not available",
								"The import could not be previewed.\n" + cause.getMessage(), AppDialogs.Kind.ERROR);
					}
					// On failure, the previous plan and mapping stay as they were and the column
					// step stays visible.
					return;
				}
				// The mapping is stored and remembered only after a successful preview, so a
				// mapping that failed validation is never saved as the next default.
				mapping = chosen;
				mappingPreferences.remember(chosen);
				mappingProblems.setVisible(false);
				fieldErrors.clearAll();
				presentPlan();
				steps.show(stepPanel, STEP_PREVIEW);
				// From here on, Enter triggers Import instead of Preview.
				getRootPane().setDefaultButton(importButton);
			}
		}.execute();
	}

	private void showMappingProblems(CollectionValidationException exception) {
		// show marks the controls named by the issues and returns the first one, or null, which
		// then receives focus.
		JComponent first = fieldErrors.show(exception.getIssues());
		mappingProblems.setText(CollectionsPanel.issuesHtml(exception.getIssues(), 620));
		mappingProblems.setVisible(true);
		if (first != null) {
			first.requestFocusInWindow();
		}
	}

	private JComponent previewStep() {
		JPanel panel = new JPanel(new MigLayout("insets 0, fill, wrap 1", "[grow,fill]", "[]8[grow,fill]8[]8[]"));
		panel.setOpaque(false);
		panel.add(summary);
		previewTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		previewTable.setFillsViewportHeight(true);
		previewTable.setRowHeight(Math.max(previewTable.getRowHeight(), 26));
		// With sorting on, view row indexes differ from model indexes; ResultRenderer converts
		// between them.
		previewTable.setAutoCreateRowSorter(true);
		panel.add(new JScrollPane(previewTable));
		// Ticks or unticks every update row in the model, then relabels the import button with the
		// new count.
		applyAll.addActionListener(_event -> {
			if (previewModel != null) {
				previewModel.acceptAllUpdates(applyAll.isSelected());
				updateImportButton();
			}
		});
		panel.add(applyAll);
		// Going back keeps the current plan, but the preview step can only be reached again
		// through Preview, which builds a fresh plan.
		back.addActionListener(_event -> {
			steps.show(stepPanel, STEP_COLUMNS);
			getRootPane().setDefaultButton(preview);
		});
		importButton.putClientProperty(FlatClientProperties.STYLE,
				"background: $Component.accentColor; foreground: #ffffff;");
		importButton.addActionListener(_event -> importRows());
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(_event -> {
			if (!busy) {
				dispose();
			}
		});
		JPanel row = new JPanel(new MigLayout("insets 0", "[]push[]8[]"));
		row.setOpaque(false);
		row.add(back);
		row.add(cancel);
		row.add(importButton);
		panel.add(row, "growx");
		return panel;
	}

	private void presentPlan() {
		// Each successful preview gets a new model with its own listener, so ticking a row
		// re-counts the accepted updates.
		previewModel = new CustomerImportPreviewModel(plan);
		previewModel.addTableModelListener(_event -> updateImportButton());
		previewTable.setModel(previewModel);
		// Renderers are bound by model column position: 0 shows the apply check box, 2 the colored
		// result, and 6 the detail tooltip.
		previewTable.getColumnModel().getColumn(0)
				.setCellRenderer(new ApplyRenderer(previewTable.getDefaultRenderer(Boolean.class)));
		previewTable.getColumnModel().getColumn(2)
				.setCellRenderer(new ResultRenderer());
		previewTable.getColumnModel().getColumn(6)
				.setCellRenderer(new DetailsRenderer());
		// One preferred width per column; the loop reads seven columns from the column model.
		int[] widths = { 52, 48, 86, 180, 150, 150, 520 };
		for (int column = 0; column < widths.length; column++) {
			previewTable.getColumnModel().getColumn(column).setPreferredWidth(widths[column]);
		}
		summary.setText(summaryText(plan));
		int updates = plan.count(CustomerImportRow.Kind.UPDATE);
		// The label follows the update count: 1 gives "Apply the proposed update", 4 gives "Apply
		// all 4 proposed updates", and 0 hides the box.
		applyAll.setSelected(false);
		applyAll.setVisible(updates > 0);
		applyAll.setText(updates == 1 ? "Apply the proposed update"
				: "Apply all " + updates + " proposed updates");
		updateImportButton();
	}

	/** One line stating what the scan found and what the import will change. */
	static String summaryText(CustomerImportPlan plan) {
		// Counts are listed in Kind declaration order, joined by " · ", with zero counts skipped
		// and each label lower-cased; e.g. counts 3 and 2 give "3 <label> · 2 <label>".
		StringBuilder text = new StringBuilder();
		for (CustomerImportRow.Kind kind : CustomerImportRow.Kind.values()) {
			int count = plan.count(kind);
			if (count > 0) {
				if (text.length() > 0) {
					text.append(" · ");
				}
				text.append(count).append(' ').append(kind.getLabel().toLowerCase());
			}
		}
		// An empty text means every kind counted zero.
		if (text.length() == 0) {
			text.append("The file has no data rows.");
		} else if (plan.count(CustomerImportRow.Kind.UPDATE) > 0) {
			text.append(". Tick the updates to apply; unticked records stay as they are.");
		}
		return text.toString();
	}

	/** Whether the plan imports anything: creations, or the updates the user left ticked. */
	static boolean hasWork(CustomerImportPlan plan, int acceptedUpdates) {
		// Only new rows and ticked updates count; e.g. a plan with 0 new rows and 0 ticked updates
		// returns false and the button stays disabled.
		return plan != null && (plan.count(CustomerImportRow.Kind.NEW) > 0 || acceptedUpdates > 0);
	}

	/** Enables the import button when there is work and labels it with the plan's totals. */
	private void updateImportButton() {
		// Computed from the live model, so each tick in the table changes the label.
		int accepted = previewModel == null ? 0 : previewModel.acceptedUpdates().size();
		int created = plan == null ? 0 : plan.count(CustomerImportRow.Kind.NEW);
		// The button is also disabled while busy, and setBusy calls this method so the button
		// follows the flag.
		importButton.setEnabled(!busy && hasWork(plan, accepted));
		importButton.setText(importLabel(created, accepted));
	}

	/** {@code Import}, or {@code Import 3 new, update 2} — the label counts what will change. */
	static String importLabel(int created, int updated) {
		// Examples: (3, 2) gives "Import 3 new, update 2"; (0, 2) gives "Import update 2"; (0, 0)
		// gives "Import".
		if (created == 0 && updated == 0) {
			return "Import";
		}
		StringBuilder text = new StringBuilder("Import ");
		if (created > 0) {
			text.append(created).append(" new");
		}
		if (updated > 0) {
			text.append(created > 0 ? ", " : "").append("update ").append(updated);
		}
		return text.toString();
	}

	private void importRows() {
		// Guards against a second trigger, e.g. Enter pressed while the worker runs.
		if (busy || plan == null) {
			return;
		}
		// The ticked model rows are captured on the event thread before the worker starts.
		final Set<Integer> accepted = previewModel.acceptedUpdates();
		setBusy(true);
		new SwingWorker<CustomerImportResult, Void>() {
			@Override
			protected CustomerImportResult doInBackground() throws Exception {
				// Uses the mapping stored by the successful preview, which is the one the plan was
				// built from.
				return service.applyCustomerImport(creditorProfileId, table, mapping, plan, accepted);
			}

			@Override
			protected void done() {
				setBusy(false);
				try {
					result = get();
				} catch (InterruptedException | ExecutionException error) {
					Throwable cause = error.getCause() == null ? error : error.getCause();
					// A validation failure at apply time returns to the column step, so the user
					// can remap and preview again.
					if (cause instanceof CollectionValidationException) {
						AppDialogs.show(CustomerImportDialog.this, "Nothing imported", cause.getMessage(),
								AppDialogs.Kind.WARNING);
						steps.show(stepPanel, STEP_COLUMNS);
						getRootPane().setDefaultButton(preview);
					} else {
						AppDialogs.show(CustomerImportDialog.this, "Nothing imported",
								"The Collections workspace could not be saved, so nothing was imported.\n"
								+ (cause instanceof IOException ? cause.getMessage() : String.valueOf(cause)),
								AppDialogs.Kind.ERROR);
					}
					return;
				}
				// The dialog closes only on success, with result set for the caller.
				dispose();
			}
		}.execute();
	}

	private void setBusy(boolean value) {
		busy = value;
		// A null cursor makes the dialog use its parent's cursor again.
		setCursor(value ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
		preview.setEnabled(!value);
		back.setEnabled(!value);
		applyAll.setEnabled(!value);
		previewTable.setEnabled(!value);
		updateImportButton();
	}

	static JPanel buttons(JButton... buttons) {
		// The leading push right-aligns the buttons.
		JPanel row = new JPanel(new MigLayout("insets 0", "push[]8[]"));
		row.setOpaque(false);
		for (JButton button : buttons) {
			row.add(button);
		}
		return row;
	}

	static JLabel subtitle(String text) {
		JLabel label = new JLabel(text);
		// The theme's disabled-label color gives muted secondary text.
		label.setForeground(UIManager.getColor("Label.disabledForeground"));
		return label;
	}

	/** Wraps {@code text} in an HTML label no wider than {@code widthPx}, escaped to plain text. */
	static String html(String text, int widthPx) {
		// The text is escaped before it is wrapped, so markup characters show literally; the div
		// width makes long text wrap.
		return "<html><div style='width:" + widthPx + "px'>" + CollectionsPanel.escape(text) + "</div></html>";
	}

	/** Draws each row's proposal; rows without a proposal keep an empty cell. */
	static final class ApplyRenderer implements TableCellRenderer {
		private final TableCellRenderer checkBox;
		private final DefaultTableCellRenderer empty = new DefaultTableCellRenderer();

		ApplyRenderer(TableCellRenderer checkBox) {
			this.checkBox = checkBox;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// A null value marks a row with no proposal, which gets a blank cell instead of a
			// check box.
			if (value == null) {
				return empty.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			}
			return checkBox.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	/** Reveals a row's whole reason on hover: a long one is cut off in the cell. */
	static final class DetailsRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			JComponent component = (JComponent) super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			String text = value == null ? "" : value.toString();
			// An empty detail sets no tooltip.
			component.setToolTipText(text.isEmpty() ? null
					: html(text.replace(" · ", "\n"), 460));
			return component;
		}
	}

	/** Colors the result column by the row's classification, not by free-form text. */
	private static final class ResultRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					column);
			// Selected rows keep the table's selection colors.
			if (!isSelected) {
				// row is a view index, so it is converted for the sorted table; the cast relies on
				// presentPlan having installed a CustomerImportPreviewModel.
				CustomerImportRow importRow = ((CustomerImportPreviewModel) table.getModel())
						.rowAt(table.convertRowIndexToModel(row));
				// Blocked takes precedence over update; if the theme lacks the color key, the
				// table's normal foreground is used.
				String key = importRow.isBlocked() ? "App.errorColor"
						: importRow.getKind() == CustomerImportRow.Kind.UPDATE ? "App.warningColor" : null;
				component.setForeground(key != null && UIManager.getColor(key) != null
						? UIManager.getColor(key) : table.getForeground());
			}
			return component;
		}
	}
}
