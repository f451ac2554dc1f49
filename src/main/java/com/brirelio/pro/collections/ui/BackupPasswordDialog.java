/*
 * Builds one of three modal recovery-password prompts on a shared set of fields and returns what
 * was accepted through the result field. Each static factory constructs the dialog, calls one
 * build method to lay out fields and wire the OK button, then blocks in setVisible until dispose
 * runs. result is non-null only when an OK handler accepted a password. The new-password path
 * validates with BackupPasswords.problem and can fill the fields with a generated value. The
 * unlock path checks the password with the service on a worker thread and disables the controls
 * meanwhile. paragraph and muted are label helpers shared with the backup dialog.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.backup.BackupService;
import com.brirelio.view.custom.Links;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialogs for the recovery password.  The same widget serves three
 * roles, chosen by the factory used:
 * <ul>
 *   <li>{@link #askNew(Window, String, String)} &mdash; a new password is being
 *       chosen: a generate button, a confirmation field and a "stored in a
 *       safe place" check box that must be ticked;</li>
 *   <li>{@link #askExisting(Window, String)} &mdash; the password used by an
 *       existing backup is entered, to open that backup;</li>
 *   <li>{@link #unlock(Window, BackupService)} &mdash; the password is entered
 *       to resume automatic backups for the current session.</li>
 * </ul>
 *
 * The password never reaches a persistent store from this class.  It is
 * returned as a mutable {@code char[]} owned by the caller, who clears it once
 * it has been used.
 */
final class BackupPasswordDialog extends JDialog {

	/**
	 * The fields are shared by all three layouts; each build method adds only the ones it needs,
	 * and the rest stay unattached.
	 */
	private final JPasswordField password = new JPasswordField(28);
	private final JPasswordField confirmation = new JPasswordField(28);
	private final JTextField generated = new JTextField(28);
	private final JButton copy = new JButton("Copy");
	private final JCheckBox stored = new JCheckBox("I have stored this recovery password in a safe place");
	private final JLabel error = new JLabel();
	private final JButton ok = new JButton();
	private final JButton cancel = new JButton("Cancel");

	/** Result owned by the caller; a fresh array the caller must clear after use. */
	private char[] result;

	/** Asks for a new recovery password, with generation and confirmation; {@code null} when cancelled. */
	static char[] askNew(Window owner, String title, String intro) {
		BackupPasswordDialog dialog = new BackupPasswordDialog(owner, title);
		dialog.buildNew(intro);
		// The modal setVisible returns only after dispose, so result is read once the user has
		// finished.
		dialog.setVisible(true);
		return dialog.result;
	}

	/** Asks for the password of an existing backup, to open it. */
	static char[] askExisting(Window owner, String problem) {
		BackupPasswordDialog dialog = new BackupPasswordDialog(owner, "Open backup");
		dialog.buildExisting(problem);
		dialog.setVisible(true);
		return dialog.result;
	}

	/** Asks for the password and resumes automatic backups; {@code true} on success. */
	static boolean unlock(Window owner, BackupService service) {
		BackupPasswordDialog dialog = new BackupPasswordDialog(owner, "Unlock automatic backup");
		dialog.buildUnlock(service);
		dialog.setVisible(true);
		// The caller of unlock gets only a boolean, so the accepted password array is cleared
		// here; tryUnlock sets result only when service.unlock returned true.
		boolean unlocked = dialog.result != null;
		if (dialog.result != null) {
			Arrays.fill(dialog.result, '\0');
		}
		return unlocked;
	}

	private BackupPasswordDialog(Window owner, String title) {
		super(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The error line stays hidden until showError fills it.
		error.putClientProperty("FlatLaf.style", "foreground: $App.errorColor;");
		error.setVisible(false);
		cancel.addActionListener(e -> dispose());
		// Escape closes only while Cancel is enabled, so it cannot dismiss the dialog while an
		// unlock check is running.
		getRootPane().registerKeyboardAction(e -> {
					if (cancel.isEnabled()) {
						dispose();
					}
				},
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter presses OK. In the new-password layout OK starts disabled, so Enter does nothing
		// until the check box is ticked.
		getRootPane().setDefaultButton(ok);
	}

	private void buildNew(String intro) {
		// hidemode 3 makes the hidden generated-password row take no space until Generate shows
		// it.
		JPanel panel = new JPanel(new MigLayout("insets 16 20 16 20, wrap 2, hidemode 3",
				"[][grow,fill]"));
		panel.add(paragraph(intro), "span 2, wmin 420, wrap 12");

		panel.add(new JLabel("Recovery password"));
		panel.add(password);
		panel.add(new JLabel("Confirm password"));
		panel.add(confirmation);

		JButton generate = Links.linkButton("Generate a strong password");
		generate.addActionListener(e -> fillGenerated());
		panel.add(generate, "skip 1, wrap 4");

		generated.setEditable(false);
		generated.setVisible(false);
		copy.setVisible(false);
		copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new StringSelection(generated.getText()), null));
		JPanel generatedRow = new JPanel(new MigLayout("insets 0", "[grow,fill]8[]"));
		generatedRow.setOpaque(false);
		generatedRow.add(generated);
		generatedRow.add(copy);
		panel.add(generatedRow, "skip 1, wrap 12");

		panel.add(muted(paragraph(
				"Keep the recovery password somewhere safe outside this computer, for example in your "
						+ "password manager. It is needed to restore a backup on another computer. "
						+ "Without it, the encrypted backups cannot be opened by anyone, including Northwind Labs.")),
				"span 2, wmin 420, wrap 8");
		panel.add(stored, "span 2");
		panel.add(error, "span 2");

		ok.setText("Save password");
		// OK follows the check box: ticking enables it and unticking disables it again.
		ok.setEnabled(false);
		stored.addActionListener(e -> ok.setEnabled(stored.isSelected()));
		ok.addActionListener(e -> acceptNew());
		panel.add(buttons(), "span 2, growx, gaptop 12");
		finish(panel);
	}

	private void buildUnlock(BackupService service) {
		JPanel panel = new JPanel(new MigLayout("insets 16 20 16 20, wrap 2", "[][grow,fill]"));
		panel.add(paragraph("Automatic backup is set up but paused. Enter the recovery password to "
				+ "resume encrypted backups for this session. The password is kept in memory only "
				+ "and is never saved."), "span 2, wmin 420, wrap 12");
		panel.add(new JLabel("Recovery password"));
		panel.add(password);
		panel.add(muted(paragraph("Forgot it? Open Backup & Restore and choose \u201cSet new password\u2026\u201d. "
				+ "Backups made with the old password can still only be opened with the old password.")),
				"span 2, wmin 420, gaptop 8");
		panel.add(error, "span 2");

		ok.setText("Unlock");
		cancel.setText("Not now");
		ok.addActionListener(e -> tryUnlock(service));
		panel.add(buttons(), "span 2, growx, gaptop 12");
		finish(panel);
	}

	private void buildExisting(String problem) {
		JPanel panel = new JPanel(new MigLayout("insets 16 20 16 20, wrap 2, hidemode 3",
				"[][grow,fill]"));
		panel.add(paragraph("Enter the recovery password that was used when this backup was made. "
				+ "The backup is checked completely before anything on this computer is changed."),
				"span 2, wmin 420, wrap 12");
		panel.add(new JLabel("Recovery password"));
		panel.add(password);
		panel.add(error, "span 2");
		// A non-null problem is shown in the error line before the user types anything.
		if (problem != null) {
			showError(problem);
		}
		ok.setText("Open");
		ok.addActionListener(e -> {
			char[] candidate = password.getPassword();
			// Only an empty entry is rejected here; whether the password opens the backup is
			// decided after the caller receives it.
			if (candidate.length == 0) {
				showError("Enter the recovery password.");
				return;
			}
			// getPassword returns a new array, which passes to the caller uncleared as the result.
			result = candidate;
			dispose();
		});
		panel.add(buttons(), "span 2, growx, gaptop 12");
		finish(panel);
	}

	private void fillGenerated() {
		char[] value = BackupPasswords.generate();
		password.setText(new String(value));
		confirmation.setText(new String(value));
		generated.setText(new String(value));
		// The temporary array is cleared once the three fields hold the generated value.
		Arrays.fill(value, '\0');
		generated.setVisible(true);
		copy.setVisible(true);
		pack();
	}

	private void acceptNew() {
		char[] first = password.getPassword();
		char[] second = confirmation.getPassword();
		String problem = BackupPasswords.problem(first, second);
		// The confirmation copy is always cleared; the first array is cleared on a problem and
		// otherwise becomes the result.
		Arrays.fill(second, '\0');
		if (problem != null) {
			Arrays.fill(first, '\0');
			showError(problem);
			return;
		}
		result = first;
		dispose();
	}

	private void tryUnlock(BackupService service) {
		char[] candidate = password.getPassword();
		// Controls are disabled and closing is blocked while the check runs, so the dialog cannot
		// be dismissed while service.unlock is still using candidate.
		ok.setEnabled(false);
		cancel.setEnabled(false);
		password.setEnabled(false);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		error.setVisible(false);
		new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				return service.unlock(candidate);
			}

			@Override
			protected void done() {
				// done runs on the event thread and re-enables the controls and closing before
				// handling the outcome.
				ok.setEnabled(true);
				cancel.setEnabled(true);
				password.setEnabled(true);
				setDefaultCloseOperation(DISPOSE_ON_CLOSE);
				try {
					// On true, candidate becomes result and is returned without clearing; the
					// static unlock method clears it after setVisible returns.
					if (get()) {
						result = candidate;
						dispose();
						return;
					}
					// A false result means the service rejected the password, so the dialog stays
					// open for another try.
					showError("This is not the current recovery password.");
				} catch (InterruptedException | ExecutionException e) {
					Throwable cause = e.getCause() != null ? e.getCause() : e;
					showError("The password could not be checked: " + cause.getMessage());
				}
				// This is reached only for a wrong password or a failed check: the rejected
				// candidate is cleared, and the field text is selected so the user can retype it.
				Arrays.fill(candidate, '\0');
				password.selectAll();
				password.requestFocusInWindow();
			}
		}.execute();
	}

	private void showError(String message) {
		error.setText(message);
		error.setVisible(true);
		// Packing lets the dialog grow to fit the newly shown error line.
		pack();
	}

	private JComponent buttons() {
		JPanel row = new JPanel(new MigLayout("insets 0", "[grow][]8[]"));
		row.setOpaque(false);
		row.add(new JLabel(), "growx");
		row.add(cancel);
		row.add(ok);
		return row;
	}

	/**
	 * Each layout is packed once and then fixed in size; showError and fillGenerated repack it
	 * when content appears.
	 */
	private void finish(JPanel panel) {
		setContentPane(panel);
		pack();
		setResizable(false);
		setLocationRelativeTo(getOwner());
	}

	static JLabel paragraph(String text) {
		// & is escaped before < so entities are not escaped twice; "Backup & Restore" renders with
		// a literal ampersand.
		return new JLabel("<html><body style='width: 400px'>"
				+ text.replace("&", "&amp;").replace("<", "&lt;")
				+ "</body></html>");
	}

	static JLabel muted(JLabel label) {
		// The FlatLaf style takes its colour from the Label.disabledForeground UI default, so
		// secondary text follows the current theme.
		label.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground;");
		return label;
	}
}
