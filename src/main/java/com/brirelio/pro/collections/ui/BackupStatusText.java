/*
 * Builds the user-facing wording for backup status: short header labels, longer explanations,
 * notes for the XML review, theme colour keys, folder-protection sentences and a compact timestamp
 * phrase. Every method is static and keeps no state. label, explanation and reviewNote each switch
 * on the status state. label, explanation and reviewNote render times through when, which needs
 * the caller's zone and its current date so that "today" is judged in one zone.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.backup.BackupStatus;
import com.brirelio.pro.collections.backup.DestinationCheck;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

final class BackupStatusText {
  /**
   * The LOCKED branch of label also returns this text, so both places change together.
   */
  static final String WORKSPACE_UNAVAILABLE_LABEL = "Backup paused";

  static final String CLOUD_NOTE =
      "If this folder is synchronised by OneDrive, Dropbox or a similar service, that app uploads "
          + "the backup. SEPA Generator only verifies the file written to the folder; it cannot confirm "
          + "that the cloud copy is complete.";

  static final String PASSWORD_GUIDANCE =
      "Keep the recovery password somewhere safe outside this computer, for example in your password manager. "
          + "It is needed to restore a backup on another computer. Without it, the encrypted backups "
          + "cannot be opened by anyone, including Brightwell Software.";

  /**
   * The NOT_CONFIGURED explanation spells out the same data list in its own literal, so an edit
   * here is not reflected there.
   */
  static final String SCOPE =
      "Collections data (customers, mandates, collections and exported XML files), "
          + "Payments data (beneficiaries, payment batches and exported XML files), company profiles, "
          + "saved import mappings and business settings";

  private BackupStatusText() {
  }

  static String workspaceUnavailable(String workspaces) {
    // Detects two workspaces by the substring " and " to pick the verb form. "Collections and
    // Payments" ends with "open normally", while "Payments" ends with "opens normally".
    boolean both = workspaces.contains(" and ");
    return "Automatic backup is paused because the " + workspaces
        + " data on this computer cannot be opened for editing. Your latest valid backup is kept "
        + "unchanged; backups resume once " + workspaces + (both ? " open" : " opens") + " normally.";
  }

  /** The short status text for a backup state. */
  static String label(BackupStatus status, ZoneId zone, LocalDate today) {
    switch (status.getState()) {
      case NOT_CONFIGURED:
        return "Backup: not set up";
      case LOCKED:
        return WORKSPACE_UNAVAILABLE_LABEL;
      case IN_PROGRESS:
        return "Backing up…";
      case FAILED:
        return "Backup failed";
      case PENDING:
        return "Backup pending";
      // Covers UP_TO_DATE and any state not listed above. With no recorded backup time it shows a
      // bare "Backed up" rather than a time phrase.
      default:
        return status.getLastBackupAt() == null
            ? "Backed up"
            : "Backed up " + when(status.getLastBackupAt(), zone, today);
    }
  }

  /** The theme colour key for a state, or null when the default colour is fine. */
  static String colorKey(BackupStatus.State state) {
    switch (state) {
      case NOT_CONFIGURED:
      case LOCKED:
        return "App.warningColor";
      case FAILED:
        return "App.errorColor";
      case UP_TO_DATE:
        return "App.successColor";
      // IN_PROGRESS and PENDING fall here; null tells the caller to keep the default colour.
      default:
        return null;
    }
  }

  /** One or two sentences explaining the state and any next step. */
  static String explanation(BackupStatus status, ZoneId zone, LocalDate today) {
    switch (status.getState()) {
      case NOT_CONFIGURED:
        return "Automatic backup is not set up. Choose a backup folder and a recovery password "
            + "to keep encrypted copies of your Collections data (customers, mandates, collections and exported XML files), "
            + "Payments data (beneficiaries, payment batches and exported XML files), company profiles, "
            + "saved import mappings and business settings.";
      case LOCKED:
        // The pending-changes sentence is added only when the status reports unsaved work, so a
        // clean locked state stays one sentence.
        return "Automatic backup is paused until you enter the recovery password for this session."
            + (status.hasPendingChanges() ? " Changes made since the last backup are not yet backed up." : "");
      case IN_PROGRESS:
        return "Writing and verifying an encrypted backup…";
      case FAILED:
        // The retry sentence appears only when a next attempt is scheduled. The reassurance about
        // local data is appended in every case.
        return "The last backup attempt failed: " + status.getLastError()
            + (status.getNextAttempt() == null ? ""
                : " SEPA Generator will try again automatically at "
                    + when(status.getNextAttempt(), zone, today) + ".")
            + " Your data is saved on this computer.";
      case PENDING:
        // With no scheduled time the text stays vague ("shortly") instead of formatting a null
        // instant.
        return status.getNextAttempt() == null
            ? "Recent changes will be backed up shortly."
            : "Recent changes will be backed up automatically at "
                + when(status.getNextAttempt(), zone, today) + ".";
      case UP_TO_DATE:
      default:
        return "All saved changes to your business data are in the latest verified backup.";
    }
  }

  /** An informational backup note for the XML generation review, or null when no note is needed. */
  static String reviewNote(BackupStatus status) {
    switch (status.getState()) {
      case NOT_CONFIGURED:
        return "Information: automatic backup is not set up. You can still generate the XML; set up backup "
            + "from the backup status at the top of the window or Settings → Backup & Restore.";
      case LOCKED:
        return "Information: automatic backup is paused until the recovery password is unlocked. "
            + "You can still generate the XML.";
      case FAILED:
        return "Information: the latest backup attempt failed and will be retried. The XML and its history "
            + "are still saved on this computer.";
      // IN_PROGRESS, PENDING and UP_TO_DATE produce no note, so the review screen shows nothing
      // about backup for them.
      default:
        return null;
    }
  }

  static String protection(DestinationCheck.Protection protection) {
    // Null is handled before the switch because switching on a null enum throws
    // NullPointerException. Here null means the folder could not be checked.
    if (protection == null) {
      return "The backup folder is not currently available.";
    }
    switch (protection) {
      case CLOUD_SYNC_FOLDER:
        return "This folder appears to be synchronised by a cloud storage app.";
      case SEPARATE_LOCATION:
        return "This folder is on a different drive or network location than your data.";
      // Any protection value other than the two named ones receives the same-drive warning.
      default:
        return "This folder is on the same drive as your data. It will not protect you if this computer "
            + "is lost, stolen or damaged; consider a synchronised, network or external folder.";
    }
  }

  /** "today 15:20", or the localized date followed by the time. */
  static String when(Instant instant, ZoneId zone, LocalDate today) {
    ZonedDateTime time = instant.atZone(zone);
    // The pattern with Locale.ROOT always yields a 24-hour clock, while the date part below
    // follows the default locale's medium style.
    String clock = time.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT));
    // The instant is compared after conversion into the given zone. A backup at 15:20 on the
    // caller's current date gives "today 15:20", and one a day earlier gives the localized date
    // followed by " 15:20".
    if (time.toLocalDate().equals(today)) {
      return "today " + clock;
    }
    return time.format(java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM))
        + " " + clock;
  }
}
