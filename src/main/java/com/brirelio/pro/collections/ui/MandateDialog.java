/*
 * Collects customer and direct-debit mandate details in a document-modal form and passes them to
 * the collections service, either as a new record or as an update of an existing mandate. Both
 * constructors lead into one private constructor. It registers each input with the error
 * highlighter, builds the form and, when editing, fills the form from the mandate and customer.
 * Saving copies every field into a NewCustomerMandate and calls the service. On success the
 * returned mandate is kept for saved() and the window closes. Validation failures mark fields and
 * list the issues in place, so the user can correct them and retry.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.collections.CollectionsWorkspaceService;
import com.brirelio.pro.collections.MandateUsage;
import com.brirelio.pro.collections.NewCustomerMandate;
import com.brirelio.pro.collections.export.CollectionValidationException;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.model.Mandate;
import com.brirelio.pro.collections.model.MandateStatus;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.custom.FlatDatePickerField;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.time.LocalDate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Modal add/edit dialog for a customer and their SEPA mandate.
 */
final class MandateDialog extends JDialog {

	/**
	 * Tooltip for the reference field and the scheme box once usage reports an export, so both
	 * locked inputs explain why they cannot be changed.
	 */
	private static final String LOCKED_HINT = "Used in an exported collection: the bank identifies the mandate by this value, so it cannot be changed here.";

	private final CollectionsWorkspaceService service;
	/**
	 * Given by the caller when adding and taken from the mandate when editing; it is copied into
	 * every save input.
	 */
	private final String creditorProfileId;
	/**
	 * Null in the add flow. Whether it is null selects the titles, the button text, whether the
	 * status box is added and which service call save makes.
	 */
	private final Mandate existing;
	/**
	 * Drives the export lock and the draft-collection notice in buildContent; the add flow
	 * supplies a usage built from two zero counts.
	 */
	private final MandateUsage usage;

	private final JTextField customerName = new JTextField(28);
	private final JTextField externalId = new JTextField(28);
	private final JTextField reference = new JTextField(28);
	private final JTextField iban = new JTextField(28);
	private final JTextField bic = new JTextField(28);
	private final FlatDatePickerField signatureDate;
	private final JComboBox<DirectDebitScheme> scheme = new JComboBox<>(DirectDebitScheme.values());
	private final JComboBox<MandateStatus> status = new JComboBox<>(MandateStatus.values());
	private final JTextField defaultAmount = new JTextField(12);
	private final JTextField defaultRemittance = new JTextField(28);
	/**
	 * Hidden until a save fails validation; it then shows the issues as HTML and the dialog is
	 * re-packed to fit them.
	 */
	private final JLabel problems = new JLabel();
	/**
	 * Maps the field keys named in validation issues to the inputs, so a
	 * CollectionValidationException can mark the matching components.
	 */
	private final FieldErrorHighlighter fieldErrors = new FieldErrorHighlighter();

	/**
	 * Stays null unless a service call succeeds, which is how callers tell a save from a cancel or
	 * an Escape.
	 */
	private Mandate saved;

	/** "Add customer" flow. */
	MandateDialog(Window owner, CollectionsWorkspaceService service, String creditorProfileId) {
		// There is no mandate or customer to fill from, so the status box is never added and save
		// sends a null status.
		this(owner, service, creditorProfileId, null, null, new MandateUsage(0, 0));
	}

	/** Edit an existing mandate together with its customer. */
	MandateDialog(Window owner, CollectionsWorkspaceService service, Mandate mandate, Customer customer,
			MandateUsage usage) {
		// The creditor profile comes from the mandate itself, so an edit stays under the profile
		// that owns it.
		this(owner, service, mandate.getCreditorProfileId(), mandate, customer, usage);
	}

	private MandateDialog(Window owner, CollectionsWorkspaceService service, String creditorProfileId,
			Mandate existing, Customer customer, MandateUsage usage) {
		super(owner, existing == null ? "Add customer" : "Edit customer", Dialog.ModalityType.DOCUMENT_MODAL);
		this.service = service;
		this.creditorProfileId = creditorProfileId;
		this.existing = existing;
		this.usage = usage;
		// Must be assigned before registerFields, which registers this picker's inner text field.
		this.signatureDate = new FlatDatePickerField(null, LocalDate.now(), new Dimension(28, 24));
		registerFields();
		setContentPane(buildContent());
		// Filling runs after buildContent, so the status renderer is already set and fill's
		// clearAll resets marks on inputs that are already registered.
		if (existing != null) {
			fill(existing, customer);
		}
		// Escape closes without saving and leaves saved null.
		getRootPane().registerKeyboardAction(e -> dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
		// Pinning the minimum to the packed size stops the form from shrinking below its fields;
		// showProblems may later enlarge it with pack.
		setMinimumSize(getSize());
		setLocationRelativeTo(owner);
	}

	/** The saved mandate, or null if nothing was saved. */
	Mandate saved() {
		return saved;
	}

	/**
	 * Keys are matched against field names in validation issues, so an input whose key differs
	 * from the service's name would never be marked.
	 */
	private void registerFields() {
		fieldErrors.register("customerName", customerName);
		fieldErrors.register("externalId", externalId);
		fieldErrors.register("mandateReference", reference);
		fieldErrors.register("debtorIban", iban);
		fieldErrors.register("debtorBic", bic);
		// The date picker is marked through its text field, which is also the component that gets
		// focus after a failed save.
		fieldErrors.register("signatureDate", signatureDate.getTextField());
		fieldErrors.register("scheme", scheme);
		fieldErrors.register("defaultAmount", defaultAmount);
		fieldErrors.register("defaultRemittance", defaultRemittance);
	}

	private JComponent buildContent() {
		// wrap 2 makes each label and input pair one row in a right-aligned label column and a
		// growing input column, so adding one component without its partner shifts every later
		// row.
		JPanel root = new JPanel(new MigLayout("insets 20, wrap 2, fillx", "[right]12[grow,fill]"));
		JLabel title = new JLabel(existing == null ? "Add customer and mandate" : "Edit customer and mandate");
		title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
		root.add(title, "span 2, left, wrap 4");
		root.add(subtitle(existing == null
				? "The mandate must already be signed by the customer."
				: "Changes apply to future reviews and exports. Export history keeps the details that were sent."),
				"span 2, left, wrap 14");

		customerName.putClientProperty("JTextField.placeholderText", "Debtor name as on the account");
		externalId.putClientProperty("JTextField.placeholderText", "Optional");
		bic.putClientProperty("JTextField.placeholderText", "Optional");
		defaultAmount.putClientProperty("JTextField.placeholderText", "Optional, e.g. 45.00");
		defaultRemittance.putClientProperty("JTextField.placeholderText", "Optional");
		root.add(new JLabel("Customer name"));
		root.add(customerName);
		root.add(new JLabel("Customer reference"));
		root.add(externalId);
		root.add(new JLabel("Mandate reference (RUM)"));
		root.add(reference);
		root.add(new JLabel("Debtor IBAN"));
		root.add(iban);
		root.add(new JLabel("Debtor BIC"));
		root.add(bic);
		root.add(new JLabel("Mandate signature date"));
		root.add(signatureDate);
		root.add(new JLabel("Scheme"));
		root.add(scheme, "growx 0");
		// The status box is offered only when editing; for new mandates save sends a null status.
		if (existing != null) {
			status.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					// Shows the status label instead of the enum's toString; non-status values
					// such as null pass through as they are.
					Object label = value instanceof MandateStatus ? ((MandateStatus) value).getLabel() : value;
					return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
				}
			});
			root.add(new JLabel("Mandate status"));
			root.add(status, "growx 0");
		}
		root.add(new JLabel("Default amount (EUR)"));
		// The "!" fixes the width at 120 pixels, so the amount field does not stretch like the
		// other inputs.
		root.add(defaultAmount, "growx 0, w 120!");
		root.add(new JLabel("Default remittance"));
		root.add(defaultRemittance);

		// An exported mandate locks the reference and the scheme. The reference is only made
		// non-editable, so its text can still be selected, while the scheme box is disabled
		// outright.
		if (usage.isExported()) {
			reference.setEditable(false);
			reference.setToolTipText(LOCKED_HINT);
			scheme.setEnabled(false);
			scheme.setToolTipText(LOCKED_HINT);
			root.add(subtitle(wrap("The mandate reference and scheme were used in an exported collection and cannot "
					+ "be changed. To change them, add a new mandate and set this one to Inactive.")),
					"span 2, left, gaptop 10");
		}
		if (usage.getDraftCollections() > 0) {
			int drafts = usage.getDraftCollections();
			// The plural follows the count: 1 gives "1 draft collection" and 3 gives "3 draft
			// collections".
			root.add(subtitle(wrap("Used in " + drafts + " draft collection" + (drafts == 1 ? "" : "s")
					+ ". Their amounts and remittance stay unchanged; corrected debtor details are used at "
					+ "their next review.")),
					"span 2, left, gaptop 6");
		}

		problems.putClientProperty("FlatLaf.style", "foreground: $App.errorColor;");
		problems.setVisible(false);
		root.add(problems, "span 2, left, gaptop 10");

		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		JButton save = new JButton(existing == null ? "Add customer" : "Save changes");
		save.addActionListener(e -> save());
		// Enter in any field triggers save through the default button.
		getRootPane().setDefaultButton(save);

		JPanel buttons = new JPanel(new MigLayout("insets 0", "[grow][]8[]"));
		buttons.setOpaque(false);
		// An empty growing label pushes Cancel and Save to the right edge.
		buttons.add(new JLabel(), "growx");
		buttons.add(cancel);
		buttons.add(save);
		root.add(buttons, "span 2, growx, gaptop 16");
		return root;
	}

	private void fill(Mandate mandate, Customer customer) {
		customerName.setText(customer == null ? "" : customer.getName());
		// Optional values may be null, and nonNull turns them into empty text so no field is set
		// from a null.
		externalId.setText(customer == null ? "" : nonNull(customer.getExternalId()));
		reference.setText(mandate.getReference());
		iban.setText(mandate.getDebtorIban());
		bic.setText(nonNull(mandate.getDebtorBic()));
		// The stored date is text parsed by LocalDate.parse; a null leaves the picker empty.
		signatureDate.setDate(mandate.getSignatureDate() == null ? null
				: LocalDate.parse(mandate.getSignatureDate()));
		scheme.setSelectedItem(mandate.getScheme());
		status.setSelectedItem(mandate.getStatus());
		defaultAmount.setText(nonNull(mandate.getDefaultAmount()));
		defaultRemittance.setText(nonNull(mandate.getDefaultRemittance()));
		// Clears any field marks after filling, so the edit form opens unmarked.
		fieldErrors.clearAll();
	}

	private void save() {
		// Text is passed as typed, with no trimming or parsing here; checks are left to the
		// service call, whose validation failures arrive as CollectionValidationException.
		NewCustomerMandate input = new NewCustomerMandate();
		input.creditorProfileId = creditorProfileId;
		input.customerName = customerName.getText();
		input.externalId = externalId.getText();
		input.mandateReference = reference.getText();
		input.debtorIban = iban.getText();
		input.debtorBic = bic.getText();
		input.signatureDate = signatureDate.getDate();
		input.scheme = (DirectDebitScheme) scheme.getSelectedItem();
		input.defaultAmount = defaultAmount.getText();
		input.defaultRemittance = defaultRemittance.getText();
		// Status is sent only when editing, because the add form never shows the status box.
		input.status = existing == null ? null : (MandateStatus) status.getSelectedItem();
		try {
			// On success the returned mandate is kept and the dialog closes. On either exception
			// the dialog stays open with the input intact so the user can retry.
			saved = existing == null
					? service.addCustomerWithMandate(input)
					: service.updateCustomerWithMandate(existing.getId(), input);
			dispose();
		} catch (CollectionValidationException e) {
			showProblems(e);
		} catch (IOException e) {
			// Storage failures are reported in a separate dialog without marking any field, and
			// saved keeps its earlier value.
			AppDialogs.show(this, "Customer not saved",
					"The customer could not be saved to the Collections workspace.\n" + e.getMessage(),
					AppDialogs.Kind.ERROR);
		}
	}

	private void showProblems(CollectionValidationException e) {
		// show marks the inputs named in the issues and returns the first one, or null when none
		// matches, so focus moves only to a known field.
		JComponent firstInvalid = fieldErrors.show(e.getIssues());
		problems.setText(CollectionsPanel.issuesHtml(e.getIssues(), 520));
		problems.setVisible(true);
		// Re-pack so the now visible problem text fits; the minimum size set in the constructor
		// stops the dialog from shrinking.
		pack();
		if (firstInvalid != null) {
			firstInvalid.requestFocusInWindow();
		}
	}

	private static JLabel subtitle(String text) {
		JLabel label = new JLabel(text);
		// The look-and-feel's disabled label colour renders these notes as secondary text.
		label.setForeground(UIManager.getColor("Label.disabledForeground"));
		return label;
	}

	private static String wrap(String text) {
		// Escapes the text before embedding it in HTML and caps the width at 520 pixels, so long
		// notes wrap instead of widening the dialog.
		return "<html><div style='width:520px'>" + CollectionsPanel.escape(text) + "</div></html>";
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
