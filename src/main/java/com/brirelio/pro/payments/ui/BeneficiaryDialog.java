/*
 * Shows a document-modal Swing form that creates a beneficiary when opened without one and edits
 * the given one otherwise. It collects name, bank details, reference, a five-part postal address
 * and optional defaults for new payment lines. The constructor registers the fields with the error
 * mapper, builds the layout and prefills from the existing beneficiary. Save, or Enter through the
 * default button, copies the text into a BeneficiaryInput and passes it to the service. Success
 * stores the result and closes; a validation failure marks fields and lists the issues; an I/O
 * failure shows an error dialog, and Cancel or Escape close with saved() still null.
 */
package com.brirelio.pro.payments.ui;

import com.brirelio.model.PostalAddress;
import com.brirelio.pro.payments.BeneficiaryInput;
import com.brirelio.pro.payments.BeneficiaryUsage;
import com.brirelio.pro.payments.PaymentValidationException;
import com.brirelio.pro.payments.PaymentsWorkspaceService;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.view.AppDialogs;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Modal form to add or edit a reusable {@link Beneficiary}.
 *
 * Structured postal address: street, building number, postcode, town and
 * country. The whole address is optional, but once provided, town/city and
 * country are required.
 *
 * Validation failures are mapped to the fields they concern through
 * {@link PaymentFieldErrors}.
 */
final class BeneficiaryDialog extends JDialog {

	private final PaymentsWorkspaceService service;
	/**
	 * Null in add mode; whether it is null picks the titles, the subtitle, the button label and
	 * whether save adds or updates.
	 */
	private final Beneficiary existing;
	/**
	 * Only its draft-batch count is read, to decide whether the usage note appears.
	 */
	private final BeneficiaryUsage usage;

	private final JTextField name = new JTextField(28);
	private final JTextField iban = new JTextField(28);
	private final JTextField bic = new JTextField(28);
	private final JTextField reference = new JTextField(28);

	// Structured postal address.
	private final JTextField street = new JTextField(20);
	private final JTextField building = new JTextField(5);
	private final JTextField postcode = new JTextField(7);
	private final JTextField town = new JTextField(16);
	private final JTextField country = new JTextField(3);

	// Optional defaults prefilling new payment lines (editable there).
	private final JTextField defaultAmount = new JTextField(12);
	private final JTextField defaultRemittance = new JTextField(28);

	/**
	 * Hidden until a validation failure fills it with the issues as HTML.
	 */
	private final JLabel problems = new JLabel();
	/**
	 * Maps issue keys to fields; registerFields fills it before any issue can be shown.
	 */
	private final PaymentFieldErrors fieldErrors = new PaymentFieldErrors();
	/**
	 * Assigned only when the service call returns, so it stays null after Cancel, Escape or a
	 * failed save.
	 */
	private Beneficiary saved;

	/** Add a beneficiary. */
	BeneficiaryDialog(Window owner, PaymentsWorkspaceService service) {
		// A usage of zero draft batches keeps the draft-batch note hidden for a new beneficiary.
		this(owner, service, null, new BeneficiaryUsage(0, 0));
	}

	/** Edit an existing beneficiary. */
	BeneficiaryDialog(Window owner, PaymentsWorkspaceService service, Beneficiary beneficiary,
			BeneficiaryUsage usage) {
		// The title is picked here because the super call must come first, before the fields are
		// stored.
		super(owner, beneficiary == null ? "Add beneficiary" : "Edit beneficiary",
				Dialog.ModalityType.DOCUMENT_MODAL);
		this.service = service;
		this.existing = beneficiary;
		this.usage = usage;
		// Registers the fields before fill runs, so its clearAll covers every field of the form.
		registerFields();
		setContentPane(buildContent());
		if (existing != null) {
			fill(existing);
		}
		// Escape closes like Cancel, without saving.
		getRootPane().registerKeyboardAction(e -> dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
		// The packed size becomes the minimum, so the window can grow but not shrink below its
		// first layout; showProblems packs again when the problem label appears.
		setMinimumSize(getSize());
		setLocationRelativeTo(owner);
	}

	/** The beneficiary created or updated, or null when the dialog was cancelled. */
	Beneficiary saved() {
		return saved;
	}

	private void registerFields() {
		fieldErrors.register("name", name);
		fieldErrors.register("iban", iban);
		fieldErrors.register("bic", bic);
		fieldErrors.register("reference", reference);
		// All five address parts share the key address, so one address issue marks every part.
		fieldErrors.register("address", street, building, postcode, town, country);
		fieldErrors.register("defaultAmount", defaultAmount);
		fieldErrors.register("defaultRemittance", defaultRemittance);
	}

	private JComponent buildContent() {
		// With wrap 2, each add fills one cell and labels alternate with fields; the empty JLabels
		// added further down fill the label column where a row has no label.
		JPanel root = new JPanel(new MigLayout("insets 20, wrap 2, fillx",
				"[right]12[grow,fill]"));
		JLabel title = new JLabel(existing == null ? "Add beneficiary" : "Edit beneficiary");
		title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
		root.add(title, "span 2, left, wrap 4");
		root.add(subtitle(existing == null
				? "A supplier, contractor, employee or other recipient you pay by credit transfer."
				: "Draft payment batches use the corrected details. Export history keeps the details that were sent."),
				"span 2, left, wrap 14");

		name.putClientProperty("JTextField.placeholderText", "Account holder name");
		bic.putClientProperty("JTextField.placeholderText", "Optional");
		reference.putClientProperty("JTextField.placeholderText", "Optional, e.g. supplier number");
		street.putClientProperty("JTextField.placeholderText", "Street");
		building.putClientProperty("JTextField.placeholderText", "No.");
		postcode.putClientProperty("JTextField.placeholderText", "Postcode");
		town.putClientProperty("JTextField.placeholderText", "Town/City");
		country.putClientProperty("JTextField.placeholderText", "FR");
		country.setToolTipText("Two-letter country code, e.g. FR, DE, NL");
		defaultAmount.putClientProperty("JTextField.placeholderText", "Optional, e.g. 1250.00");
		defaultRemittance.putClientProperty("JTextField.placeholderText", "Optional");

		root.add(new JLabel("Beneficiary name")); root.add(name);
		root.add(new JLabel("IBAN")); root.add(iban);
		root.add(new JLabel("BIC")); root.add(bic);
		root.add(new JLabel("Reference")); root.add(reference);

		root.add(new JLabel("Postal address"));
		// The building number gets a fixed 60-pixel column and the street takes the rest.
		JPanel streetRow = new JPanel(new MigLayout("insets 0", "[grow,fill]6[60!]"));
		streetRow.setOpaque(false);
		streetRow.add(street);
		streetRow.add(building);
		root.add(streetRow);
		// Keeps the two-column rhythm so the postcode/town/country row lines up under the street
		// row.
		root.add(new JLabel());
		JPanel townRow = new JPanel(new MigLayout("insets 0", "[90!]6[grow,fill]6[50!]"));
		townRow.setOpaque(false);
		townRow.add(postcode);
		townRow.add(town);
		townRow.add(country);
		root.add(townRow);
		root.add(new JLabel());
		root.add(subtitle(wrap("Optional. When provided, town/city and country are required.")));

		root.add(new JLabel("Default amount (EUR)"), "gaptop 6");
		// growx 0 and w 120! stop the filling column from stretching the amount field to full
		// width.
		root.add(defaultAmount, "growx 0, w 120!, gaptop 6");
		root.add(new JLabel("Default remittance"));
		root.add(defaultRemittance);
		root.add(new JLabel());
		root.add(subtitle(wrap("Defaults prefill new payment lines; each line can still be changed.")));

		// The note appears only when drafts use this beneficiary; 1 gives "1 draft payment batch"
		// and 3 gives "3 draft payment batches".
		if (usage.getDraftBatches() > 0) {
			int drafts = usage.getDraftBatches();
			root.add(subtitle(wrap("Used in " + drafts + " draft payment batch"
					+ (drafts == 1 ? "" : "es") + ". Their amounts and remittance stay unchanged; "
					+ "corrected bank details are used when they are exported.")),
					"span 2, left, gaptop 10");
		}

		problems.putClientProperty("FlatLaf.style", "foreground: $App.errorColor;");
		problems.setVisible(false);
		root.add(problems, "span 2, left, gaptop 10");

		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		JButton save = new JButton(existing == null ? "Add beneficiary" : "Save changes");
		save.addActionListener(e -> save());
		// Makes Enter trigger save from any field.
		getRootPane().setDefaultButton(save);

		// The growing empty first cell pushes Cancel and Save to the right edge.
		JPanel buttons = new JPanel(new MigLayout("insets 0", "[grow][]8[]"));
		buttons.setOpaque(false);
		buttons.add(new JLabel(), "growx");
		buttons.add(cancel);
		buttons.add(save);
		root.add(buttons, "span 2, growx, gaptop 16");
		return root;
	}

	private void fill(Beneficiary beneficiary) {
		// Null values become empty strings; when the beneficiary has no address the five address
		// fields stay empty.
		name.setText(nonNull(beneficiary.getName()));
		iban.setText(nonNull(beneficiary.getIban()));
		bic.setText(nonNull(beneficiary.getBic()));
		reference.setText(nonNull(beneficiary.getReference()));
		PostalAddress address = beneficiary.getAddress();
		if (address != null) {
			street.setText(nonNull(address.getStreet()));
			building.setText(nonNull(address.getBuildingNumber()));
			postcode.setText(nonNull(address.getPostcode()));
			town.setText(nonNull(address.getTown()));
			country.setText(nonNull(address.getCountry()));
		}
		defaultAmount.setText(nonNull(beneficiary.getDefaultAmount()));
		defaultRemittance.setText(nonNull(beneficiary.getDefaultRemittance()));
		// Clears any error marks so a freshly filled form starts without them.
		fieldErrors.clearAll();
	}

	/** The form content, for the service. */
	BeneficiaryInput input() {
		// Takes the raw field text without trimming, and always builds an address, even when every
		// part is empty.
		BeneficiaryInput input = new BeneficiaryInput(name.getText(), iban.getText(), bic.getText());
		input.reference = reference.getText();
		input.address = new PostalAddress(street.getText(), building.getText(), postcode.getText(),
				town.getText(), country.getText());
		input.defaultAmount = defaultAmount.getText();
		input.defaultRemittance = defaultRemittance.getText();
		return input;
	}

	/** Adds or updates the beneficiary; shows the problems when validation fails. */
	void save() {
		try {
			// Both branches send a fresh snapshot from input(); only an existing beneficiary's id
			// selects the update call.
			saved = existing == null
					? service.addBeneficiary(input())
					: service.updateBeneficiary(existing.getId(), input());
			// Reached only when the service call returns without throwing.
			dispose();
		} catch (PaymentValidationException e) {
			// The dialog stays open so the user can correct the marked fields and press Save
			// again.
			showProblems(e);
		} catch (IOException e) {
			// The exception is thrown before saved is assigned, so it keeps its earlier value and
			// the form stays open.
			AppDialogs.show(this, "Beneficiary not saved",
					"The beneficiary could not be saved to the Payments workspace.\n" + e.getMessage(),
					AppDialogs.Kind.ERROR);
		}
	}

	private void showProblems(PaymentValidationException e) {
		// Returns the first field that has an issue, or null when no issue maps to a registered
		// field.
		JComponent firstInvalid = fieldErrors.show(e.getIssues());
		// Adding a fixed width to every div makes the HTML label wrap instead of widening the
		// dialog.
		problems.setText(PaymentsUi.issuesHtml(e.getIssues())
				.replace("<div>", "<div style='width:520px'>"));
		problems.setVisible(true);
		// Packs again so the window grows to fit the now-visible problem list.
		pack();
		if (firstInvalid != null) {
			firstInvalid.requestFocusInWindow();
		}
	}

	// --- Component accessors --------------------------------------------------

	JTextField nameField() { return name; }
	JTextField ibanField() { return iban; }
	JTextField bicField() { return bic; }
	JTextField townField() { return town; }
	JLabel problemsLabel() { return problems; }

	private static JLabel subtitle(String text) {
		JLabel label = new JLabel(text);
		// Uses the look-and-feel's disabled colour to dim hints against the field labels.
		label.setForeground(UIManager.getColor("Label.disabledForeground"));
		return label;
	}

	private static String wrap(String text) {
		// Wraps hint text as HTML at 460 pixels so hints don't widen the form.
		return PaymentsUi.wrapHtml(text, 460);
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
