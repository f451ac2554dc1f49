/*
 * Drives one restore attempt from file choice to process exit. run picks a backup file and asks
 * for its password in a loop that repeats only on an authentication failure. It then checks the
 * backup and describes the current data on a background worker while a modal progress dialog
 * blocks the caller. After the preview, replace releases the host's workspaces, waits for any
 * automatic backup to pause, restores and clears the remembered active profiles. Success ends the
 * process, while any other outcome of replace reopens the host, and the password array is
 * overwritten when the attempt ends.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.backup.BackupAuthenticationException;
import com.brirelio.pro.collections.backup.BackupService;
import com.brirelio.pro.collections.backup.CurrentBusinessData;
import com.brirelio.pro.collections.backup.RestoreService;
import com.brirelio.pro.collections.backup.VerifiedBackup;
import com.brirelio.pro.collections.store.WorkspaceLockedException;
import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.profile.active.ActiveProfilePreferences;
import com.brirelio.view.AppDialogs;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * One-shot restore: choose, verify, confirm, replace, quit. The password is
 * wiped when the attempt ends.
 */
final class RestoreFlow {

	private static final String TITLE = "Restore backup";

	private final Window owner;
	private final BackupService backup;
	private final RestoreHost host;
	private final RestoreService restore = RestoreService.current();

	private RestoreFlow(Window owner, BackupService backup, RestoreHost host) {
		this.owner = owner;
		this.backup = backup;
		this.host = host;
	}

	/** Start the flow; {@code backup} may be null. */
	static void start(Window owner, BackupService backup, RestoreHost host) {
		// Each call builds a fresh flow, so no state carries over between attempts.
		new RestoreFlow(owner, backup, host).run();
	}

	private void run() {
		// Cancelling the chooser or picking a missing file ends the flow before any password is
		// asked for.
		Path file = chooseFile();
		if (file == null) {
			return;
		}
		// Null for the first prompt; after an authentication failure it holds the text shown with
		// the next prompt.
		String problem = null;
		while (true) {
			// Each attempt gets its own array, and the finally below wipes each one, including
			// those that led to a retry.
			char[] password = BackupPasswordDialog.askExisting(owner, problem);
			if (password == null) {
				return; // cancelled
			}
			try {
				Object[] inspected;
				try {
					// Both calls run in one background task and come back as an Object array that
					// is cast by position below, so index 0 must stay the backup and index 1 the
					// current data.
					inspected = withProgress("Decrypting and verifying the backup…",
							() -> new Object[] { restore.inspect(file, password), restore.describeCurrent() });
				} catch (BackupAuthenticationException e) {
					// Wrong secret or a changed ciphertext: indistinguishable, offer retry.
					problem = "The password is incorrect, or the backup file has been changed or damaged.";
					continue;
				} catch (Exception e) {
					// Any other rejection ends the flow.
					AppDialogs.show(owner, TITLE, "This backup cannot be restored.\n" + message(e), AppDialogs.Kind.ERROR);
					return;
				}
				VerifiedBackup verified = (VerifiedBackup) inspected[0];
				CurrentBusinessData current = (CurrentBusinessData) inspected[1];
				// CANCEL leaves everything untouched. RESTORE_UNPROTECTED passes true as the
				// unprotected flag, which skips the confirmation replace otherwise asks for on an
				// UnprotectedDataException.
				RestorePreviewDialog.Decision decision = RestorePreviewDialog.ask(owner, verified, current);
				if (decision != RestorePreviewDialog.Decision.CANCEL) {
					replace(verified, password, decision == RestorePreviewDialog.Decision.RESTORE_UNPROTECTED);
				}
				// The flow ends after one preview whatever was decided; only authentication
				// failures loop back.
				return;
			} finally {
				// Runs on every exit from the try, including continue and return, so each password
				// is wiped once its attempt, including any replace, is over.
				Arrays.fill(password, '\0');
			}
		}
	}

	private Path chooseFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Choose a SEPA Generator backup");
		// The substring drops the leading dot, giving "sepabackup", because the filter takes
		// extensions without it.
		chooser.setFileFilter(new FileNameExtensionFilter(
				"SEPA Generator backups (*.sepabackup)",
				".sepabackup".substring(1)));
		// Opens in the backup destination when a backup service exists and that folder is present;
		// otherwise the chooser keeps its default directory.
		Path destination = backup == null ? null : backup.status().getDestination();
		if (destination != null && Files.isDirectory(destination)) {
			chooser.setCurrentDirectory(destination.toFile());
		}
		if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
			return null;
		}
		File selected = chooser.getSelectedFile();
		if (!selected.isFile()) {
			AppDialogs.show(owner, TITLE, "The selected backup file does not exist.", AppDialogs.Kind.ERROR);
			return null;
		}
		return selected.toPath();
	}

	private void replace(VerifiedBackup verified, char[] password, boolean replaceUnprotected) {
		// Workspaces are released once, before the first try, and stay released across retries.
		// reopenHost runs after the loop for every outcome but success, because finished exits the
		// process.
		releaseHost(host);
		boolean allowUnprotected = replaceUnprotected;
		while (true) {
			// Copied into an effectively final local because the lambda captures it, while
			// allowUnprotected changes between iterations.
			boolean unprotected = allowUnprotected;
			try {
				RestoreService.RestoreResult result = withProgress(
						"Restoring the backup… Do not close SEPA Generator Pro.", () -> {
							// Do not restore while an automatic backup is being written.
							if (backup != null && !backup.pauseForRestore(30_000L)) {
								throw new IOException("An automatic backup is still being written. "
										+ "Nothing has been changed. Try again in a moment.");
							}
							// The remembered active profiles are cleared once the data has been
							// replaced, so none of them can point into data from before the
							// restore.
							RestoreService.RestoreResult restored = restore.restore(verified, password, unprotected);
							forgetActiveProfiles(new ActiveProfilePreferences());
							return restored;
						});
				finished(result);
				return;
			} catch (RestoreService.UnprotectedDataException e) {
				int answer = AppDialogs.confirm(owner, TITLE, e.getMessage() + "\n\n"
						+ "Your current files are still kept unchanged in the “pre-restore” folder of the "
						+ "Collections workspace, but not as a backup that can be restored automatically.\n"
						+ "Replace your current data anyway?", AppDialogs.Kind.WARNING, 0);
				if (answer != JOptionPane.YES_OPTION || allowUnprotected) {
					break; // declined: leave the data untouched
				}
				allowUnprotected = true;
			} catch (WorkspaceLockedException e) {
				AppDialogs.show(owner, TITLE,
						"The Collections or Payments workspace is open in another SEPA Generator Pro "
								+ "window or instance. Close it and try again. Nothing has been changed.",
						AppDialogs.Kind.ERROR);
				break;
			} catch (Exception e) {
				AppDialogs.show(owner, TITLE,
						"The backup was not restored.\n" + message(e) + "\nIf the problem continues, restart "
								+ "SEPA Generator Pro: an interrupted restore is completed or undone automatically at startup.",
						AppDialogs.Kind.ERROR);
				break;
			}
		}
		reopenHost(host);
	}

	/** Let the host release its workspaces before the data is replaced. */
	static void releaseHost(RestoreHost host) {
		if (host != null) {
			host.releaseForRestore();
		}
	}

	/** Reopen the host's workspaces when the restore did not happen. */
	static void reopenHost(RestoreHost host) {
		if (host != null) {
			host.reopenAfterCancelledRestore();
		}
	}

	/** Forget the remembered active profile for both payment kinds. */
	static void forgetActiveProfiles(ActiveProfilePreferences preferences) {
		preferences.clear(PaymentKind.CREDIT_TRANSFER);
		preferences.clear(PaymentKind.DIRECT_DEBIT);
	}

	private void finished(RestoreService.RestoreResult result) {
		StringBuilder text = new StringBuilder("The backup was restored.\n\n");
		// The safety-copy paragraph appears only when the result reports a snapshot location.
		if (result.getSafetySnapshot() != null) {
			text.append("A verified safety copy of your previous data was saved here:\n")
					.append(result.getSafetySnapshot()).append("\n")
					.append("It is protected with the same recovery password as the restored backup.\n\n");
		}
		text.append("This backup may be older than the last file you uploaded to your bank. Before generating "
						+ "or uploading collections, check with your bank which collections were already submitted, "
						+ "so that no customer is debited twice.")
				.append("\n\n")
				.append("SEPA Generator Pro closes after the restore. Start it again to use the restored data, "
						+ "then select your debtor and creditor profiles again before generating payment files.");
		AppDialogs.show(owner, TITLE, text.toString(), AppDialogs.Kind.SUCCESS);
		// Exits the JVM once the dialog is dismissed, so the host is never reopened and the
		// restored data is used only after the next start.
		System.exit(0);
	}

	/** Run a task with an indeterminate progress dialog; errors propagate. */
	private <T> T withProgress(String message, Callable<T> task) throws Exception {
		JDialog dialog = new JDialog(owner, TITLE, Dialog.ModalityType.DOCUMENT_MODAL);
		// The user cannot close the progress dialog, so setVisible returns only once done()
		// disposes it.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JPanel panel = new JPanel(new MigLayout("insets 20, fillx, wrap 1", "[320:,grow,fill]"));
		panel.add(new JLabel(message));
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar, "gaptop 8");
		dialog.setContentPane(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		SwingWorker<T, Void> worker = new SwingWorker<T, Void>() {
			@Override
			protected T doInBackground() throws Exception {
				return task.call();
			}

			@Override
			protected void done() {
				dialog.dispose();
			}
		};
		worker.execute();
		dialog.setVisible(true); // modal: returns once done() disposed the dialog
		try {
			// The task has finished by the time setVisible returns, so get() does not wait; it
			// returns the value or wraps the task's failure in ExecutionException.
			return worker.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// Unwraps exceptions so callers can catch specific types such as
			// BackupAuthenticationException; an Error cause stays wrapped in the
			// ExecutionException.
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw e;
		}
	}

	private static String message(Exception e) {
		String text = e.getMessage();
		// A null or whitespace-only message, such as "  ", is replaced by the generic sentence.
		return text == null || text.trim().isEmpty() ? "An unexpected error occurred." : text;
	}
}
