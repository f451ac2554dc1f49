/*
 * A document-modal window that shows the backup service's status in three cards: backup folder,
 * latest verified backup and recovery password. A button row below them lets the user choose a
 * folder, unlock, lock, set a new password, back up now or start a restore. Every visible text and
 * button state is rebuilt by render from a fresh service.status() snapshot. render runs at
 * construction, on each service listener callback, and before and after every background task.
 * Slow changes (configure, changeDestination, changePassword) go through runInBackground, which
 * sets the shared working flag so render disables conflicting buttons until the task ends.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.backup.BackupService;
import com.brirelio.pro.collections.backup.BackupStatus;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.custom.Cards;
import com.brirelio.view.custom.ScreenFit;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

final class BackupDialog extends JDialog {

	private final BackupService service;
	/**
	 * The service may call the listener from any thread, so invokeLater moves the repaint onto the
	 * event thread. The isDisplayable check drops callbacks still queued after the dialog was
	 * disposed. The status argument is ignored because render re-reads service.status() itself.
	 */
	private final BackupService.Listener listener = status -> SwingUtilities.invokeLater(() -> {
		if (isDisplayable()) {
			render();
		}
	});

	private final JLabel state = new JLabel();
	/**
	 * Paragraph labels wrap at a fixed 400px width; their text must be replaced through
	 * setParagraph, which keeps the same HTML wrapper and escaping.
	 */
	private final JLabel explanation = BackupPasswordDialog.paragraph("");
	private final JLabel folder = new JLabel();
	private final JLabel protection = BackupPasswordDialog.paragraph("");
	private final JLabel lastBackup = new JLabel();
	private final JLabel lastFile = BackupPasswordDialog.muted(new JLabel());
	private final JLabel session = BackupPasswordDialog.paragraph("");
	private final JButton chooseFolder = new JButton();
	private final JButton unlock = new JButton("Unlock…");
	private final JButton lock = new JButton("Lock");
	private final JButton newPassword = new JButton("Set new password…");
	private final JButton backUpNow = new JButton("Back up now");
	private final JButton restore = new JButton("Restore…");

	private final RestoreHost host;
	/**
	 * True while a runInBackground task is running; it is set and cleared on the event thread, and
	 * render reads it to disable the folder, new-password and back-up-now buttons.
	 */
	private boolean working;

	/**
	 * Because the dialog is document-modal, setVisible blocks the calling event handler until the
	 * dialog is closed.
	 */
	static void show(Window owner, BackupService service, RestoreHost host) {
		new BackupDialog(owner, service, host).setVisible(true);
	}

	private BackupDialog(Window owner, BackupService service, RestoreHost host) {
		// DOCUMENT_MODAL blocks input only to the owner's window hierarchy, not to other top-level
		// windows.
		super(owner, "Backup & Restore", Dialog.ModalityType.DOCUMENT_MODAL);
		this.service = service;
		this.host = host;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// A single growing column with "wrap 1" puts every added component on its own full-width
		// row.
		JPanel panel = new JPanel(new MigLayout("insets 16 20 8 20, fillx, wrap 1", "[grow,fill]"));
		state.setFont(state.getFont().deriveFont(Font.BOLD, 14f));
		panel.add(state);
		panel.add(explanation, "gapbottom 8");

		JPanel folderCard = card("Backup folder");
		folderCard.add(folder);
		folderCard.add(protection);
		folderCard.add(BackupPasswordDialog.muted(BackupPasswordDialog.paragraph(
				"If this folder is synchronised by OneDrive, Dropbox or a similar service, "
						+ "that app uploads the backup. SEPA Generator only verifies the file written "
						+ "to the folder; it cannot confirm that the cloud copy is complete.")));
		chooseFolder.addActionListener(e -> chooseFolder());
		folderCard.add(chooseFolder, "growx 0, gaptop 4");
		panel.add(folderCard);

		JPanel lastCard = card("Latest verified backup");
		lastCard.add(lastBackup);
		lastCard.add(lastFile);
		lastCard.add(BackupPasswordDialog.muted(BackupPasswordDialog.paragraph(
				"Verified means the encrypted file was written to the folder, read back and "
						+ "decrypted successfully. Backups include customers, mandates, collections, "
						+ "beneficiaries, payment batches, both export histories with the exact XML "
						+ "files, company profiles, saved mappings and business settings. Licence "
						+ "activation is not included.")));
		panel.add(lastCard);

		JPanel passwordCard = card("Recovery password");
		passwordCard.add(session);
		passwordCard.add(BackupPasswordDialog.muted(BackupPasswordDialog.paragraph(
				"Keep the recovery password somewhere safe outside this computer, for example in your "
						+ "password manager. It is needed to restore a backup on another computer. "
						+ "Without it, the encrypted backups cannot be opened by anyone, including "
						+ "Northwind Labs.")));
		JPanel passwordButtons = new JPanel(new MigLayout("insets 0", "[]8[]8[]"));
		passwordButtons.setOpaque(false);
		unlock.addActionListener(e -> unlock());
		lock.addActionListener(e -> service.lock());
		newPassword.addActionListener(e -> setNewPassword());
		passwordButtons.add(unlock);
		passwordButtons.add(lock);
		passwordButtons.add(newPassword);
		passwordCard.add(passwordButtons, "gaptop 4");
		panel.add(passwordCard);

		// Horizontal scrolling is off so the fixed-width HTML paragraphs wrap instead of widening
		// the dialog; a vertical bar appears only when the dialog is shorter than its content.
		JScrollPane scroller = new JScrollPane(panel,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setBorder(BorderFactory.createEmptyBorder());
		scroller.getVerticalScrollBar().setUnitIncrement(16);

		// The first row grows and the button row keeps its preferred height, so the buttons stay
		// visible while the cards scroll; "hmin 0" lets the scroller shrink below its preferred
		// height.
		JPanel shell = new JPanel(new MigLayout("insets 0 0 16 0, fill, wrap 1",
				"[grow,fill]", "[grow,fill][]"));
		shell.add(scroller, "hmin 0");
		JComponent buttonRow = buttons();
		buttonRow.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
		shell.add(buttonRow);
		setContentPane(shell);

		// Escape goes through dispose, like Close and the window's close box under
		// DISPOSE_ON_CLOSE, so every way of closing removes the service listener.
		getRootPane().registerKeyboardAction(e -> dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// The listener is added before the first render, so a status change after this point still
		// triggers a repaint; the matching removal is in dispose.
		service.addListener(listener);
		render();
		// Packing after render sizes the dialog to the real texts before it is centred and passed
		// to ScreenFit.
		pack();
		setLocationRelativeTo(owner);
		ScreenFit.fit(this);
	}

	@Override
	public void dispose() {
		// Without this removal the service would keep a reference to the disposed dialog and keep
		// calling its listener.
		service.removeListener(listener);
		super.dispose();
	}

	private JComponent buttons() {
		JPanel row = new JPanel(new MigLayout("insets 0", "[][grow][]8[]"));
		row.setOpaque(false);
		restore.setToolTipText("Replace the data on this computer with the content of an encrypted backup");
		restore.addActionListener(e -> {
			// The owner is read before dispose, and this dialog closes before RestoreFlow.start,
			// so the restore flow opens from the owner window rather than from this dialog.
			Window owner = getOwner();
			dispose();
			RestoreFlow.start(owner, service, host);
		});
		row.add(restore);
		// The empty label fills the "[grow]" column, pushing Back up now and Close to the right
		// edge while Restore stays on the left.
		row.add(new JLabel());
		backUpNow.addActionListener(e -> service.backUpNow());
		row.add(backUpNow);
		JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		row.add(close);
		// Close is the default button, so Enter closes the dialog.
		getRootPane().setDefaultButton(close);
		return row;
	}

	private static JPanel card(String title) {
		JPanel card = Cards.createCard(new MigLayout("insets 12 16 12 16, fillx, wrap 1", "[grow,fill]"));
		JLabel heading = new JLabel(title);
		heading.setFont(heading.getFont().deriveFont(Font.BOLD));
		card.add(heading);
		return card;
	}

	/**
	 * Must run on the event thread; zone and today are computed once so that all date texts in one
	 * pass use the same day.
	 */
	private void render() {
		BackupStatus status = service.status();
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		state.setText(BackupStatusText.label(status, zone, today));
		String color = BackupStatusText.colorKey(status.getState());
		// A null style clears a colour left by an earlier state when the new state has no colour
		// key; "$" makes FlatLaf read the colour from the named UI default.
		state.putClientProperty("FlatLaf.style", color == null ? null : "foreground: $" + color + ";");
		String detail = BackupStatusText.explanation(status, zone, today);
		// Example: a configured backup whose source is not attached gets the explanation from
		// BackupStatusText plus the appended two sentences.
		if (status.isConfigured() && !status.isSourceAttached()) {
			detail += " The Collections and Payments data must both be open for editing before "
					+ "new changes are backed up. Your latest valid backup is kept unchanged.";
		}
		setParagraph(explanation, detail);

		boolean configured = status.isConfigured();
		Path destination = status.getDestination();
		// With no destination the folder line shows a placeholder and the protection paragraph is
		// emptied and hidden.
		folder.setText(destination == null ? "No folder chosen" : destination.toString());
		setParagraph(protection, destination == null ? "" : BackupStatusText.protection(status.getProtection()));
		protection.setVisible(destination != null);
		chooseFolder.setText(configured ? "Change folder…" : "Set up automatic backup…");
		lastBackup.setText(status.getLastBackupAt() == null
				? "No backup has been written yet."
				: BackupStatusText.when(status.getLastBackupAt(), zone, today));
		// A single space keeps the label's line height when there is no file name, so the card
		// does not shrink.
		lastFile.setText(status.getLastBackupFile() == null ? " " : status.getLastBackupFile());
		// The text has three cases: not configured, configured and unlocked, or configured and
		// locked.
		setParagraph(session, !configured
				? "Choose a recovery password when you set up automatic backup."
				: status.isUnlocked()
						? "Unlocked for this session. The password is kept in memory only."
						: "Locked: automatic backups are paused until you unlock them.");

		chooseFolder.setEnabled(!working);
		// Unlock and Lock are mutually exclusive: Unlock shows only for a configured, locked
		// backup, and Lock only while unlocked.
		unlock.setVisible(configured && !status.isUnlocked());
		lock.setVisible(status.isUnlocked());
		newPassword.setEnabled(configured && !working);
		// Example: unlocked and attached, but with the state IN_PROGRESS, leaves Back up now
		// disabled until the running backup reports another state.
		backUpNow.setEnabled(status.isUnlocked() && status.isSourceAttached() && !working
				&& status.getState() != BackupStatus.State.IN_PROGRESS);
		// Packing again lets the dialog follow text changes, such as the longer explanation added
		// for a detached source.
		pack();
		ScreenFit.fit(this);
	}

	/**
	 * & is escaped before < so the "&lt;" it produces is not escaped again; "A & <B>" becomes "A
	 * &amp; &lt;B>" and renders literally.
	 */
	private static void setParagraph(JLabel label, String text) {
		label.setText("<html><body style='width: 400px'>"
				+ text.replace("&", "&amp;").replace("<", "&lt;")
				+ "</body></html>");
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, which SwingWorker hands to done
	 * through get().
	 */
	private interface Task {
		void run() throws Exception;
	}

	private void chooseFolder() {
		BackupStatus status = service.status();
		// The chooser opens in the current destination, or in its default directory when none is
		// set.
		JFileChooser chooser = new JFileChooser(
				status.getDestination() == null ? null : status.getDestination().toFile());
		chooser.setDialogTitle("Choose a backup folder");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		// Cancelling or closing the chooser leaves the configuration unchanged.
		if (chooser.showDialog(this, "Use this folder") != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File selected = chooser.getSelectedFile();
		// An existing configuration only moves the destination, so no password is asked for; the
		// first setup needs a folder and a new password together.
		if (status.isConfigured()) {
			runInBackground("Backup folder not changed",
					() -> service.changeDestination(selected.toPath()));
			return;
		}
		char[] password = BackupPasswordDialog.askNew(this, "Set recovery password",
				"Backups are encrypted with this recovery password. You will need it to restore "
						+ "your business data, for example on a new computer.");
		// A null array means the user cancelled the password dialog, so nothing is configured.
		if (password == null) {
			return;
		}
		runInBackground("Automatic backup not set up", () -> {
			try {
				service.configure(selected.toPath(), password);
			} finally {
				// The finally block clears the password on the worker thread whether configure
				// succeeds or throws.
				Arrays.fill(password, '\0');
			}
		});
	}

	private void unlock() {
		BackupPasswordDialog.unlock(this, service);
	}

	private void setNewPassword() {
		// The user must confirm the warning before the new-password dialog appears; any answer
		// other than OK stops here.
		int answer = AppDialogs.confirm(this, "Set new recovery password",
				"New backups will use the new password. Backups already written keep their "
						+ "old password: keep the old password as long as you may need those "
						+ "backups.",
				AppDialogs.Kind.WARNING, JOptionPane.OK_CANCEL_OPTION);
		if (answer != JOptionPane.OK_OPTION) {
			return;
		}
		char[] password = BackupPasswordDialog.askNew(this, "Set new recovery password",
				"Choose the recovery password for new backups.");
		if (password == null) {
			return;
		}
		runInBackground("Password not changed", () -> {
			try {
				service.changePassword(password);
			} finally {
				// The new password is cleared after changePassword returns or fails.
				Arrays.fill(password, '\0');
			}
		});
	}

	/** Runs the task off the event thread and reports a failure in an error dialog. */
	private void runInBackground(String failureTitle, Task task) {
		// working is set and render runs before the worker starts, so the buttons are disabled at
		// once, before any background work begins.
		working = true;
		render();
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				task.run();
				return null;
			}

			@Override
			protected void done() {
				// done runs on the event thread. get() rethrows a task failure wrapped in
				// ExecutionException, whose cause supplies the message; a null message gets a
				// generic text.
				working = false;
				try {
					get();
				} catch (InterruptedException | ExecutionException e) {
					Throwable cause = e.getCause() != null ? e.getCause() : e;
					AppDialogs.show(BackupDialog.this, failureTitle,
							cause.getMessage() == null ? "The change could not be saved." : cause.getMessage(),
							AppDialogs.Kind.ERROR);
				}
				// The dialog may have been closed while the task ran; render is then skipped.
				if (isDisplayable()) {
					render();
				}
			}
		}.execute();
	}
}
