/*
 * Runs a beneficiary import from an already parsed file table through the steps of
 * PaymentsImportDialog. plan asks the service for a preview with the chosen columns and stores the
 * mapping. present shows that preview with an Apply checkbox on update rows, and importTask gives
 * the service the plan, the ticked rows and the bank-change confirmation. PreviewModel owns the
 * set of ticked updates, and each change to it fires a table event that recomputes the
 * bank-details warning. While any ticked update changes an IBAN or BIC, a warning and a
 * confirmation box appear and canImport stays false until the box is ticked; a changed warning
 * text clears that tick.
 */
package com.brirelio.pro.payments.ui;

import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.collections.imports.FieldChange;
import com.brirelio.pro.payments.PaymentsWorkspaceService;
import com.brirelio.pro.payments.imports.BeneficiaryImportField;
import com.brirelio.pro.payments.imports.BeneficiaryImportMapping;
import com.brirelio.pro.payments.imports.BeneficiaryImportPlan;
import com.brirelio.pro.payments.imports.BeneficiaryImportResult;
import com.brirelio.pro.payments.imports.BeneficiaryImportRow;
import com.brirelio.pro.payments.imports.ImportKind;
import com.brirelio.view.custom.WrappingLabel;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Imports beneficiaries of the Payments workspace from a file: every row is
 * previewed before anything is saved, and an existing beneficiary only changes
 * when its update is explicitly applied.
 *
 * Applying an update that changes an IBAN or BIC needs an explicit
 * confirmation, shown with before/after values. Previewing and saving are done
 * by the service; this class only maps columns, previews and confirms.
 */
final class BeneficiaryImportDialog
		extends PaymentsImportDialog<BeneficiaryImportField, BeneficiaryImportPlan, BeneficiaryImportResult> {

	/** The mapping instruction shown above the column combo boxes. */
	static final String GUIDANCE =
			"Choose the column of your file that holds each value; fields marked * are required. "
			+ "Each row is one beneficiary. A saved beneficiary is found by its reference, "
			+ "otherwise by its IBAN when only one saved beneficiary has it \u2014 never by name.\n"
			+ "Nothing is saved before you review the preview. Existing beneficiaries change only "
			+ "for the updates you tick; values whose column is not in the file, or are empty, stay "
			+ "as they are.";

	/** The explicit acknowledgement of a bank-account change. */
	static final String CONFIRM_BANK =
			"I have checked these new bank details with the beneficiaries";

	private final PaymentsWorkspaceService service;
	/**
	 * The parsed file, sent again both for the preview and for the final import.
	 */
	private final CustomerImportTable table;

	/**
	 * Hidden until present shows a plan with at least one update.
	 */
	private final JCheckBox applyAll = new JCheckBox("Apply all proposed updates");
	private final JLabel bankChanges = new WrappingLabel();
	private final JCheckBox confirmBank = new JCheckBox(CONFIRM_BANK);

	/**
	 * Assigned only after a preview succeeds, so importTask sends the mapping that plan was
	 * computed with.
	 */
	private BeneficiaryImportMapping mapping;
	/**
	 * Null until the first present, which is why the listeners, canImport and importLabel check
	 * it.
	 */
	private PreviewModel model;

	BeneficiaryImportDialog(Window owner, PaymentsWorkspaceService service, String fileName,
			CustomerImportTable table) {
		// The subtitle reads e.g. "file.csv · 1 data row · …"; the suggested mapping from the
		// headers preselects the column choices.
		super(owner, "Import beneficiaries",
				fileName + " \u00b7 " + rows(table.getRows().size()) + " \u00b7 Saved beneficiaries of the Payments workspace",
				table, BeneficiaryImportField.class, GUIDANCE,
				BeneficiaryImportMapping.suggest(table.getHeaders()).getColumns());
		this.service = service;
		this.table = table;

		// Ticks or unticks every update row at once; does nothing before a preview exists.
		applyAll.addActionListener(e -> {
			if (model != null) {
				model.acceptAllUpdates(applyAll.isSelected());
			}
		});
		bankChanges.putClientProperty("FlatLaf.style", "foreground: $App.warningColor;");
		// Ticking the acknowledgement can enable Import, so the button state is recomputed.
		confirmBank.addActionListener(e -> updateImportButton());

		addOption(applyAll);
		addOption(bankChanges);
		addOption(confirmBank);

		// All three stay hidden until present decides what this plan needs.
		applyAll.setVisible(false);
		bankChanges.setVisible(false);
		confirmBank.setVisible(false);
	}

	@Override
	protected BeneficiaryImportPlan plan(Map<BeneficiaryImportField, String> columns) throws Exception {
		// The mapping is kept only after the service returns, so a failed preview leaves the
		// previous mapping in place.
		BeneficiaryImportMapping chosen = new BeneficiaryImportMapping(columns);
		BeneficiaryImportPlan planned = service.previewBeneficiaryImport(table, chosen);
		this.mapping = chosen;
		return planned;
	}

	@Override
	protected void present(BeneficiaryImportPlan plan) {
		model = new PreviewModel(plan);
		// Every tick, single or via applyAll, fires a table event that recomputes the bank warning
		// and the Import button.
		model.addTableModelListener(e -> bankChangesChanged());
		showModel(model, new int[] { 52, 48, 92, 180, 120, 220, 460 }, 2, 6,
				i -> model.rowAt(i).getKind());
		// Swaps in a renderer that draws null Apply cells blank instead of as a checkbox.
		previewTable().getColumnModel().getColumn(PreviewModel.APPLY)
				.setCellRenderer(new ApplyRenderer(previewTable().getDefaultRenderer(Boolean.class)));

		int updates = plan.count(ImportKind.UPDATE);
		String text = counts(plan.counts());
		if (updates > 0) {
			text = text + ". Tick the updates to apply; unticked beneficiaries stay as they are.";
		}
		// Rows outside NEW, UPDATE and UNCHANGED cannot be imported; with 10 rows of which 6 are
		// new, 2 updates and 1 unchanged, one such row adds the note, joined by a space after the
		// update sentence or by ". " without it.
		if (plan.getRows().size() > plan.count(ImportKind.NEW) + plan.count(ImportKind.UPDATE)
				+ plan.count(ImportKind.UNCHANGED)) {
			text = text + (updates > 0 ? " " : ". ")
					+ "Rows that cannot be imported are listed with the reason; correct the file "
					+ "and import it again to add them.";
		}
		setSummary(text);

		// A new plan starts with nothing ticked, so applyAll and the acknowledgement are reset
		// before the warning is recomputed.
		applyAll.setSelected(false);
		applyAll.setVisible(updates > 0);
		// One update gives "Apply the proposed update"; three give "Apply all 3 proposed updates".
		applyAll.setText(updates == 1 ? "Apply the proposed update" : "Apply all " + updates + " proposed updates");
		confirmBank.setSelected(false);
		bankChangesChanged();
	}

	private void bankChangesChanged() {
		// Ticking a second bank update turns the header into "2 updates change bank details", so
		// the text differs and the earlier acknowledgement is withdrawn.
		String text = bankChangesText(model.plan, model.acceptedUpdates());
		if (!text.equals(bankChanges.getText())) {
			// Whatever was acknowledged no longer describes this set of changes.
			confirmBank.setSelected(false);
		}
		bankChanges.setText(text);
		// An empty text hides the warning and the box together; canImport treats a hidden box as
		// needing no confirmation.
		bankChanges.setVisible(!text.isEmpty());
		confirmBank.setVisible(!text.isEmpty());
		updateImportButton();
		revalidate();
	}

	/**
	 * The warning shown when the chosen updates change an IBAN or BIC:
	 * before/after values of exactly the bank fields; empty when no chosen
	 * update touches bank details.
	 */
	static String bankChangesText(BeneficiaryImportPlan plan, Set<Integer> accepted) {
		List<String> lines = new ArrayList<>();
		for (BeneficiaryImportRow row : plan.getRows()) {
			// Skips rows without a bank change and those not ticked; accepted holds file row
			// numbers, not table indices.
			if (!row.isBankDetailsChanged() || !accepted.contains(Integer.valueOf(row.getRowNumber()))) {
				continue;
			}
			StringBuilder line = new StringBuilder("Row ").append(row.getRowNumber()).append(" \u00b7 ")
					.append(PaymentsUi.escape(row.getName())).append(": ");
			boolean first = true;
			for (FieldChange change : row.getChanges()) {
				// Only IBAN and BIC changes are listed; other changed fields of the row are left
				// out of the warning.
				if (!"IBAN".equals(change.getLabel()) && !"BIC".equals(change.getLabel())) {
					continue;
				}
				boolean iban = "IBAN".equals(change.getLabel());
				// The IBAN and BIC parts are joined by "; ", each showing the escaped old value,
				// an arrow and the new value in bold.
				line.append(first ? "" : "; ").append(change.getLabel())
						.append(' ').append(PaymentsUi.escape(bankValue(change.getBefore(), iban)))
						.append(" \u2192 <b>").append(PaymentsUi.escape(bankValue(change.getAfter(), iban)))
						.append("</b>");
				first = false;
			}
			lines.add(line.toString());
		}
		if (lines.isEmpty()) {
			return "";
		}
		// One line gives "This update changes bank details"; two give "2 updates change bank
		// details".
		StringBuilder html = new StringBuilder("<html><b>")
				.append(lines.size() == 1 ? "This update changes bank details" :
						lines.size() + " updates change bank details")
				.append(".</b> Payments made after the import go to the new account. "
						+ "Check the new details with the beneficiary through a trusted channel "
						+ "before confirming.");
		for (String line : lines) {
			html.append("<br>\u2022 ").append(line);
		}
		return html.append("</html>").toString();
	}

	private static String bankValue(String value, boolean iban) {
		// A missing value, such as a BIC that did not exist before, shows as "(none)".
		if (value == null) {
			return "(none)";
		}
		// IBANs are shown grouped for easier checking; BICs as they are.
		return iban ? PaymentsFormat.groupedIban(value) : value;
	}

	@Override
	protected Callable<BeneficiaryImportResult> importTask(BeneficiaryImportPlan plan) {
		// The ticked set and the confirmation are captured now, so later ticks cannot change an
		// import that has already started.
		Set<Integer> accepted = model.acceptedUpdates();
		// Counts as confirmed only while the box is visible, that is, while a ticked update really
		// changes bank details.
		boolean confirmed = confirmBank.isVisible() && confirmBank.isSelected();
		BeneficiaryImportMapping chosen = mapping;
		return () -> service.applyBeneficiaryImport(table, chosen, plan, accepted, confirmed);
	}

	@Override
	protected boolean canImport(BeneficiaryImportPlan plan) {
		if (model == null) {
			return false;
		}
		int accepted = model.acceptedUpdates().size();
		boolean needsConfirmation = confirmBank.isVisible();
		// There must be something to do, at least one new row or one ticked update, and the
		// confirmation when the box is shown; 0 new rows and nothing ticked gives false.
		return (plan.count(ImportKind.NEW) > 0 || accepted > 0)
				&& (!needsConfirmation || confirmBank.isSelected());
	}

	@Override
	protected String importLabel(BeneficiaryImportPlan plan) {
		// Before any preview, the update count is taken as zero.
		return importLabel(plan.count(ImportKind.NEW), model == null ? 0 : model.acceptedUpdates().size());
	}

	/**
	 * (3, 0) gives "Import 3 new", (0, 2) "Import update 2", (3, 2) "Import 3 new, update 2" and
	 * (0, 0) just "Import".
	 */
	static String importLabel(int created, int updated) {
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

	private static String rows(int count) {
		// Singular for exactly one row, e.g. "1 data row" but "0 data rows".
		return count + (count == 1 ? " data row" : " data rows");
	}

	// --- Component accessors --------------------------------------------------

	JCheckBox applyAllBox() { return applyAll; }
	JCheckBox confirmBankBox() { return confirmBank; }
	/** The bank-change warning text as shown, or null while hidden. */
	String bankChangesShown() { return bankChanges.isVisible() ? bankChanges.getText() : null; }
	PreviewModel previewModel() { return model; }

	/** Preview rows with an "Apply" checkbox on updates. */
	static final class PreviewModel extends AbstractTableModel {
		/**
		 * The Apply checkbox is column 0, which the renderer swap and isCellEditable rely on.
		 */
		static final int APPLY = 0;
		private static final String[] COLUMNS = {"Apply", "Row", "Result", "Beneficiary",
			"Reference", "IBAN", "Details" };

		private final BeneficiaryImportPlan plan;
		private final List<BeneficiaryImportRow> rows;
		/** Update rows to apply, by source-file row number. */
		private final Set<Integer> accepted = new LinkedHashSet<>();

		PreviewModel(BeneficiaryImportPlan plan) {
			this.plan = plan;
			// Copies the plan's rows so the model works on its own list.
			this.rows = new ArrayList<>(plan.getRows());
		}

		/** A copy, so a started import keeps the selection it was started with. */
		Set<Integer> acceptedUpdates() {
			return Collections.unmodifiableSet(new LinkedHashSet<>(accepted));
		}

		void acceptAllUpdates(boolean accept) {
			// Touches only update rows, then one data-changed event updates the table and the bank
			// warning.
			for (BeneficiaryImportRow row : rows) {
				if (row.getKind() == ImportKind.UPDATE) {
					if (accept) {
						accepted.add(Integer.valueOf(row.getRowNumber()));
					} else {
						accepted.remove(Integer.valueOf(row.getRowNumber()));
					}
				}
			}
			fireTableDataChanged();
		}

		BeneficiaryImportRow rowAt(int row) {
			return rows.get(row);
		}

		@Override public int getRowCount() { return rows.size(); }
		@Override public int getColumnCount() { return COLUMNS.length; }
		@Override public String getColumnName(int column) { return COLUMNS[column]; }

		@Override
		public Class<?> getColumnClass(int column) {
			// Boolean makes the table use a checkbox for Apply; Integer gives the row number its
			// numeric rendering.
			return column == APPLY ? Boolean.class : column == 1 ? Integer.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only update rows can be ticked; all other cells are read-only.
			return column == APPLY && rows.get(row).getKind() == ImportKind.UPDATE;
		}

		@Override
		public Object getValueAt(int row, int column) {
			BeneficiaryImportRow importRow = rows.get(row);
			switch (column) {
				case APPLY:
					// Non-update rows return null so ApplyRenderer draws an empty cell.
					return importRow.getKind() == ImportKind.UPDATE
							? Boolean.valueOf(accepted.contains(Integer.valueOf(importRow.getRowNumber()))) : null;
				case 1: return Integer.valueOf(importRow.getRowNumber());
				case 2:
					// The kind label gets " (bank details)" appended when the IBAN or BIC changes.
					return importRow.getKind().getLabel()
							+ (importRow.isBankDetailsChanged() ? " (bank details)" : "");
				case 3: return importRow.getName() == null ? "" : importRow.getName();
				case 4: return importRow.getReference() == null ? "" : importRow.getReference();
				case 5: return importRow.getIban() == null ? "" : PaymentsFormat.groupedIban(importRow.getIban());
				// Column 6 combines the row's issues, changes and notes into one details text.
				default: return PaymentsImportDialog.details(importRow.getIssues(), importRow.getChanges(),
						importRow.getNotes());
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// Ignores writes to cells that cannot be edited, keeping non-update rows out of
			// accepted.
			if (!isCellEditable(row, column)) {
				return;
			}
			int number = rows.get(row).getRowNumber();
			if (Boolean.TRUE.equals(value)) {
				accepted.add(Integer.valueOf(number));
			} else {
				accepted.remove(Integer.valueOf(number));
			}
			// This event reaches the listener added in present, which recomputes the bank warning.
			fireTableCellUpdated(row, column);
		}
	}

	/** Delegates, but leaves the checkbox cell empty on non-update rows. */
	private static final class ApplyRenderer implements TableCellRenderer {
		/**
		 * The table's default Boolean renderer, used for update rows.
		 */
		private final TableCellRenderer checkBox;
		private final DefaultTableCellRenderer empty = new DefaultTableCellRenderer();

		ApplyRenderer(TableCellRenderer checkBox) {
			this.checkBox = checkBox;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			if (value == null) {
				// Renders an empty string with the same selection and focus flags, so selected
				// rows keep their colour.
				return empty.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			}
			return checkBox.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}
}
