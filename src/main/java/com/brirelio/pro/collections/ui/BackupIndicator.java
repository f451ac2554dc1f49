package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.backup.BackupService;
import com.brirelio.pro.collections.backup.BackupStatus;

import java.awt.Window;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * The small, always-visible backup status.  A click opens Backup &amp; Restore.
 * It mirrors the {@link com.brirelio.pro.collections.backup.BackupService} status
 * in its text, its tooltip and its foreground colour.
 */
final class BackupIndicator extends JButton {

	/**
	 * Listener callbacks may come from any thread; the status they carry is rendered on the event
	 * thread.
	 */
	private final BackupService.Listener listener = status -> SwingUtilities.invokeLater(() -> render(status));
	private BackupService service;
	private String unavailableWorkspaces;
	private boolean opening;

	BackupIndicator(Consumer<Window> opener) {
		putClientProperty("JButton.buttonType", "borderless");
		setFocusable(false);
		setText("Backup");
		setToolTipText("Backup & Restore");
		addActionListener(event -> opener.accept(SwingUtilities.getWindowAncestor(this)));
	}

	/** Binds the indicator to the subsystem and follows its status. */
	void bind(BackupService backup) {
		// Unbinding first means rebinding never leaves the old service with a listener to this
		// button.
		unbind();
		this.service = backup;
		backup.addListener(listener);
		render(backup.status());
	}

	/** Stops listening. */
	void unbind() {
		if (service != null) {
			service.removeListener(listener);
			service = null;
		}
	}

	/**
	 * Reflects whether backups can currently proceed.  While workspaces are
	 * unavailable the indicator shows the backup as paused with a warning
	 * explaining why; while opening, the up-to-date colour is not shown.
	 */
	void setCoverage(String unavailable, boolean opening) {
		this.unavailableWorkspaces = unavailable;
		this.opening = opening;
		if (service != null) {
			render(service.status());
		}
	}

	private void render(BackupStatus status) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		// Missing workspaces pause backups only once backup is configured; a not-configured state
		// keeps its own label.
		boolean paused = unavailableWorkspaces != null
				&& status.getState() != BackupStatus.State.NOT_CONFIGURED;
		setText(paused ? "Backup paused" : BackupStatusText.label(status, zone, today));
		String color = paused ? "App.warningColor" : BackupStatusText.colorKey(status.getState());
		// While opening, an up-to-date state is shown in the default colour, since the data is not
		// yet confirmed covered.
		if (opening && status.getState() == BackupStatus.State.UP_TO_DATE) {
			color = null;
		}
		putClientProperty("FlatLaf.style", color == null ? null : "foreground: $" + color + ";");
		String explanation = paused
				? BackupStatusText.workspaceUnavailable(unavailableWorkspaces)
				: BackupStatusText.explanation(status, zone, today);
		setToolTipText("<html><body style='width: 320px'>"
				+ explanation.replace("&", "&amp;").replace("<", "&lt;")
				+ "<br><br>Click to open Backup &amp; Restore.</body></html>");
	}
}
