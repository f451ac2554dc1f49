/*
 * Adapts the shared import dialog to turning file rows into payments of one draft. plan builds a
 * mapping from the chosen columns and asks the service for a preview. present fills the preview
 * table and summary and shows the option boxes. importTask hands the last previewed mapping, the
 * plan and the box states to the service to apply. optionsChanged runs after each preview and
 * whenever the create box is toggled: it recomputes the left-out rows, resets or shows the
 * acknowledgement and refreshes the import button, whose label and enabling come from changeCount
 * and canImport.
 */
package com.brirelio.pro.payments.ui;

import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.payments.PaymentsWorkspaceService;
import com.brirelio.pro.payments.imports.ImportKind;
import com.brirelio.pro.payments.imports.PaymentImportField;
import com.brirelio.pro.payments.imports.PaymentImportMapping;
import com.brirelio.pro.payments.imports.PaymentImportPlan;
import com.brirelio.pro.payments.imports.PaymentImportResult;
import com.brirelio.pro.payments.imports.PaymentImportRow;

import java.awt.Window;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;

/**
 * The payment import workflow: the rows of a file become payments of a draft.
 *
 * <p>Rows that would need a new beneficiary are only imported when you choose
 * to create those beneficiaries; rows left out must be acknowledged with the
 * extra checkbox the preview offers.
 *
 * <p>The shared mapping-and-preview shape lives in {@link PaymentsImportDialog}.</p>
 */
final class PaymentImportDialog extends PaymentsImportDialog<PaymentImportField, PaymentImportPlan, PaymentImportResult> {

    static final String GUIDANCE = "Choose the column of your file that holds each value; fields marked * are required, "
            + "together with a beneficiary reference or IBAN. Each row is one payment. A saved beneficiary is found by its "
            + "reference, otherwise by its IBAN when only one saved beneficiary has it — never by name.\n"
            + "A row whose beneficiary and remittance match one payment of the draft changes its amount; importing the "
            + "same file again changes nothing. Saved bank details are never changed by this import. "
            + "Nothing is saved before you review the preview.";

    private final PaymentsWorkspaceService service;
    private final CustomerImportTable table;
    private final String batchId;
    /**
     * Decides whether rows needing a new beneficiary are imported, which changes both the change
     * count and the left-out count.
     */
    private final JCheckBox createNew = new JCheckBox();
    /**
     * Must be ticked before importing whenever some rows would be left out.
     */
    private final JCheckBox acknowledgeLeftOut = new JCheckBox();

    /**
     * Set only by a preview that succeeded; importTask sends this mapping with the plan.
     */
    private PaymentImportMapping mapping;
    private RowsTableModel<PaymentImportRow> model;

    PaymentImportDialog(Window owner, PaymentsWorkspaceService service, String fileName,
                        CustomerImportTable table, String batchId, String batchName) {
        // The subtitle counts the file's rows with the right noun, e.g. data.csv · 1 data row ·
        // Into draft “June”. The starting columns are suggested from the file's headers.
        super(owner, "Import payments",
                fileName + " · " + table.getRows().size()
                        + (table.getRows().size() == 1 ? " data row" : " data rows")
                        + " · Into draft “" + batchName + "”",
                table, PaymentImportField.class, GUIDANCE,
                PaymentImportMapping.suggest(table.getHeaders()).getColumns());
        this.service = service;
        this.table = table;
        this.batchId = batchId;
        // Either a beneficiary reference or an IBAN can identify the beneficiary, so the problem
        // field "beneficiary" is tied to both columns.
        registerProblemField("beneficiary",
                new PaymentImportField[]{PaymentImportField.BENEFICIARY_REFERENCE, PaymentImportField.IBAN});

        // Toggling creation changes how many rows are left out, so it goes through optionsChanged;
        // the acknowledgement only affects the button.
        createNew.addActionListener(e -> optionsChanged());
        acknowledgeLeftOut.addActionListener(e -> updateImportButton());
        addOption(createNew);
        addOption(acknowledgeLeftOut);
        // Hidden until a preview needs them.
        createNew.setVisible(false);
        acknowledgeLeftOut.setVisible(false);
    }

    @Override
    protected PaymentImportPlan plan(Map<PaymentImportField, String> columns) throws Exception {
        // The mapping is stored after the preview returns, so a preview that throws leaves the
        // previous mapping in place.
        PaymentImportMapping chosen = new PaymentImportMapping(columns);
        PaymentImportPlan planned = service.previewPaymentImport(batchId, table, chosen);
        mapping = chosen;
        return planned;
    }

    @Override
    protected void present(PaymentImportPlan plan) {
        // Each preview builds a new model, so previewModel() returns the latest one.
        model = new RowsTableModel<PaymentImportRow>();
        model.column("Row", PaymentImportRow::getRowNumber);
        model.column("Result", row -> row.getKind().getLabel()
                + (row.isNewBeneficiary() ? " (new beneficiary)" : ""));
        model.column("Beneficiary", PaymentImportRow::getBeneficiaryName);
        model.column("Reference", PaymentImportRow::getReference);
        // A missing IBAN or amount stays a null cell instead of being formatted.
        model.column("IBAN", row -> row.getIban() == null ? null : PaymentsFormat.groupedIban(row.getIban()));
        model.column("Amount", row -> row.getAmount() == null ? null : PaymentsFormat.euros(row.getAmount()));
        model.column("Remittance", PaymentImportRow::getRemittance);
        model.column("Details", row -> details(row.getIssues(), row.getChanges(), row.getNotes()));
        model.setRows(plan.getRows());
        // Columns 1 (Result) and 7 (Details) are the ones the preview treats specially.
        showModel(model, new int[]{48, 150, 170, 110, 210, 90, 150, 380}, 1, 7,
                index -> model.rowAt(index).getKind());

        String text = counts(plan.counts());
        // Only plans with blocked rows get the sentence explaining that the draft keeps its other
        // payments.
        if (plan.blockedCount() > 0) {
            text += ". Rows that cannot be imported are listed with the reason; the draft keeps "
                    + "its other payments. Correct the file and import it again to add them.";
        }
        setSummary(text);

        int newBeneficiaries = plan.newBeneficiaryCount();
        // Every new preview starts with creation off. The box is visible only when the plan needs
        // new beneficiaries, and its label says "the new beneficiary" for one and "the N new
        // beneficiaries" otherwise.
        createNew.setSelected(false);
        createNew.setVisible(newBeneficiaries > 0);
        createNew.setText(newBeneficiaries == 1
                ? "Create the new beneficiary from the file"
                : "Create the " + newBeneficiaries + " new beneficiaries from the file");
        // The acknowledgement is reset before optionsChanged recomputes the left-out rows for this
        // plan.
        acknowledgeLeftOut.setSelected(false);
        optionsChanged();
    }

    /**
     * Re-evaluates what creating new beneficiaries would change: the left-out
     * acknowledgement (asked again whenever its count changes) and the import
     * button.
     */
    private void optionsChanged() {
        PaymentImportPlan plan = plan();
        // Without a plan nothing is left out and the acknowledgement stays hidden.
        int leftOut = plan == null ? 0 : plan.leftOutCount(createNew.isSelected());
        String text = leftOut == 1
                ? "Import without the 1 row that will not be imported"
                : "Import without the " + leftOut + " rows that will not be imported";
        // The label carries the count, so any change in the count unticks the box. Ticking create
        // and going from 3 left-out rows to 1 asks for the acknowledgement again.
        if (!text.equals(acknowledgeLeftOut.getText())) {
            acknowledgeLeftOut.setSelected(false);
        }
        acknowledgeLeftOut.setText(text);
        acknowledgeLeftOut.setVisible(leftOut > 0);
        updateImportButton();
        // The boxes may have appeared or disappeared, so the layout is redone.
        revalidate();
    }

    @Override
    protected Callable<PaymentImportResult> importTask(PaymentImportPlan plan) {
        // Visibility is checked as well as selection, so a box that is hidden counts as not chosen
        // even if it is still ticked.
        boolean create = createNew.isVisible() && createNew.isSelected();
        boolean acknowledged = acknowledgeLeftOut.isVisible() && acknowledgeLeftOut.isSelected();
        PaymentImportMapping chosen = mapping;
        // The box states and the mapping are read when the task is created, not when it runs.
        return () -> service.applyPaymentImport(batchId, table, chosen, plan, create, acknowledged);
    }

    @Override
    protected boolean canImport(PaymentImportPlan plan) {
        boolean create = createNew.isVisible() && createNew.isSelected();
        // Importing needs at least one change, plus either no left-out rows or the ticked
        // acknowledgement.
        return changeCount(plan, create) > 0
                && (plan.leftOutCount(create) == 0 || acknowledgeLeftOut.isSelected());
    }

    @Override
    protected String importLabel(PaymentImportPlan plan) {
        int count = changeCount(plan, createNew.isVisible() && createNew.isSelected());
        // With nothing to change, the button is just labelled "Import"; otherwise it gives the
        // count with singular or plural.
        return count == 0 ? "Import"
                : count == 1 ? "Import 1 payment" : "Import " + count + " payments";
    }

    /**
     * The payments the import changes: the additions, minus those needing a
     * new beneficiary that is not to be created, plus the updates.
     */
    static int changeCount(PaymentImportPlan plan, boolean createNewBeneficiaries) {
        // For example, 5 ADD rows, 2 rows needing a new beneficiary and 3 UPDATE rows give 5 − 2 +
        // 3 = 6 without creation and 8 with it.
        return plan.count(ImportKind.ADD)
                - (createNewBeneficiaries ? 0 : plan.newBeneficiaryRowCount())
                + plan.count(ImportKind.UPDATE);
    }

    JCheckBox createNewBox() {
        return createNew;
    }

    JCheckBox acknowledgeLeftOutBox() {
        return acknowledgeLeftOut;
    }

    /**
     * null until the first preview has been presented.
     */
    RowsTableModel<PaymentImportRow> previewModel() {
        return model;
    }
}
