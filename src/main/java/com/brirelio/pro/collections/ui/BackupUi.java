package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.backup.BackupService;
import com.brirelio.pro.collections.backup.BackupStatus;
import com.brirelio.pro.payments.ui.PaymentsPanel;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.BusinessDataChanges;

import java.awt.Dialog;
import java.awt.Window;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * The backup user interface: the status indicator, the Home screen backup line, the backup
 * dialog, the setup invitation and the exit flush.
 *
 * <p>Everything here is presentation; the backup work itself lives behind {@link BackupService}.
 * The {@link BackupService} is loaded lazily on a background thread so that loading never blocks
 * the UI.
 */
public final class BackupUi {
  /**
   * Startup unlock is offered only if both workspaces become protected within 20 seconds of
   * start().
   */
  static final long STARTUP_PROMPT_WINDOW_MILLIS = 20_000L;
  /**
   * Upper bound in milliseconds on how long the exit flush may wait for pending work.
   */
  static final long EXIT_FLUSH_MILLIS = 15_000L;
  static final int SETUP_INVITATION_RETRY_MILLIS = 500;

  enum WorkspaceState {
    OPENING,
    PROTECTED,
    UNAVAILABLE
  }

  /** What the backup line on the Home screen says, and what clicking it does. */
  public enum Action {
    NONE(null),
    SET_UP("Set up backup…"),
    UNLOCK("Unlock…"),
    RETRY("Retry now"),
    OPEN("Backup & Restore…");

    private final String label;

    Action(String label) {
      this.label = label;
    }

    /** Button text for this action, or null when the line needs no button. */
    public String label() {
      return label;
    }
  }

  /** Everything the Home screen needs to draw its backup line and act on it. */
  public static final class HomeLine {
    private final String text;
    private final String colorKey;
    private final Action action;

    HomeLine(String text, String colorKey, Action action) {
      this.text = text;
      this.colorKey = colorKey;
      this.action = action;
    }

    /** The status sentence to show. */
    public String text() {
      return text;
    }

    /** The theme colour key for the sentence, or null for the default colour. */
    public String colorKey() {
      return colorKey;
    }

    /** The action offered next to the sentence. */
    public Action action() {
      return action;
    }
  }

  private final BackupIndicator indicator;
  private final Supplier<BackupService> loader;
  private final List<Runnable> listeners = new ArrayList<>();

  /**
   * Service events can arrive on any thread; listeners and Swing state are touched only on the
   * event thread.
   */
  private final BackupService.Listener statusListener =
      status -> SwingUtilities.invokeLater(this::changed);

  private final Runnable businessDataListener = this::businessDataChanged;

  /**
   * A restore releases and reopens both workspaces together; either panel may still be null if it
   * was never connected.
   */
  private final RestoreHost host = new RestoreHost() {
    @Override
    public void releaseForRestore() {
      RestoreFlow.releaseHost(panel);
      RestoreFlow.releaseHost(paymentsPanel);
    }

    @Override
    public void reopenAfterCancelledRestore() {
      RestoreFlow.reopenHost(panel);
      RestoreFlow.reopenHost(paymentsPanel);
    }
  };

  /**
   * Volatile because background threads read it; it is written once by bind() and never cleared.
   */
  private volatile BackupService service;

  /**
   * Set only when loading fails before any service is bound; a later successful bind clears it.
   */
  private boolean loadFailed;
  private WorkspaceState workspace = WorkspaceState.OPENING;
  private WorkspaceState paymentsWorkspace = WorkspaceState.OPENING;
  private CollectionsPanel panel;
  private PaymentsPanel paymentsPanel;
  private Window owner;
  private boolean started;
  private long startedAt;
  private boolean startupPromptDone;
  private boolean setupInvited;
  private java.util.function.BiConsumer<java.awt.Component, BackupService> setupInvitation =
      this::inviteSetupWhenIdle;

  public BackupUi() {
    this(CollectionsBackup::service);
  }

  /** Uses the given loader to obtain the backup service. */
  BackupUi(Supplier<BackupService> loader) {
    this.loader = loader;
    this.indicator = new BackupIndicator(this::openDialog);
    // Begins in the opening state with no unavailable workspace.
    indicator.setCoverage(null, true);
  }

  /** The indicator to place in the window header. */
  public JComponent indicator() {
    return indicator;
  }

  /** Connects the Collections workspace. */
  public void connect(CollectionsPanel collections) {
    this.panel = collections;
    collections.connectBackup(this);
  }

  /** Connects the Payments workspace. */
  public void connectPayments(PaymentsPanel payments) {
    this.paymentsPanel = payments;
    payments.connectBackup(this);
  }

  /** The shared backup service. */
  public static BackupService sharedService() {
    return CollectionsBackup.service();
  }

  /**
   * Starts observing backup status. Loads the service on a background thread so the UI never
   * blocks.
   */
  public void start(Window window) {
    // Repeated calls are ignored, so the start time and listener registration happen once.
    if (started) {
      return;
    }
    started = true;
    this.owner = window;
    this.startedAt = System.currentTimeMillis();
    BusinessDataChanges.addListener(businessDataListener);
    load(null);
  }

  /** Stops observing backup status. */
  public void stop() {
    BusinessDataChanges.removeListener(businessDataListener);
    BackupService current = service;
    if (current != null) {
      current.removeListener(statusListener);
    }
    indicator.unbind();
  }

  /** Notified whenever anything about backup changes that the Home screen should reflect. */
  public void addChangeListener(Runnable listener) {
    // Duplicate listeners are ignored so one change runs each listener only once.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  /** What the Home screen should say about backup right now. */
  public HomeLine homeLine() {
    BackupService current = service;
    ZoneId zone = ZoneId.systemDefault();
    return homeLine(current == null ? null : current.status(), loadFailed, workspace, paymentsWorkspace,
        zone, LocalDate.now(zone));
  }

  /** Performs the Home screen's backup action. */
  public void perform(Action action, Window window) {
    switch (action) {
      case SET_UP:
      case OPEN:
        openDialog(window);
        break;
      case UNLOCK:
        BackupService locked = service;
        if (locked != null) {
          BackupPasswordDialog.unlock(window, locked);
        }
        break;
      case RETRY:
        BackupService failed = service;
        // Runs an immediate backup only if the source is attached; otherwise the dialog shows what
        // must be fixed first.
        if (failed != null && failed.status().isSourceAttached()) {
          failed.backUpNow();
        } else {
          openDialog(window);
        }
        break;
      case NONE:
      default:
        break;
    }
  }

  /** Opens the backup dialog, loading the service first if that has not happened yet. */
  public void openDialog(Window window) {
    // When loading fails, the dialog is replaced by an error message because a callback is passed.
    load(available -> BackupDialog.show(window, available, host));
  }

  /** Called when the host starts opening the Collections workspace. */
  void workspaceOpening() {
    setWorkspace(WorkspaceState.OPENING);
  }

  /** Called when the Collections workspace is open and covered by backup. */
  void workspaceProtected() {
    setWorkspace(WorkspaceState.PROTECTED);
    maybeOfferStartupUnlock();
  }

  /** Called when Collections data could not be opened for editing. */
  void workspaceUnavailable() {
    setWorkspace(WorkspaceState.UNAVAILABLE);
  }

  WorkspaceState workspaceState() {
    return workspace;
  }

  RestoreHost restoreHost() {
    return host;
  }

  /** Invites a first-time backup configuration after a saved data change, at most once. */
  public void offerSetupAfterSavedChange(java.awt.Component parent, BackupService backup) {
    if (!shouldInviteSetup(backup.status(), setupInvited)) {
      return;
    }
    setupInvited = true;
    setupInvitation.accept(parent, backup);
  }

  public boolean isSetupInvitationOffered() {
    return setupInvited;
  }

  void setSetupInvitation(
      java.util.function.BiConsumer<java.awt.Component, BackupService> invitation) {
    this.setupInvitation = invitation;
  }

  private void inviteSetupWhenIdle(java.awt.Component parent, BackupService backup) {
    Window window = parent instanceof Window ? (Window) parent
        : SwingUtilities.getWindowAncestor(parent);
    if (window == null || !window.isShowing()
        || backup.status().getState() != BackupStatus.State.NOT_CONFIGURED) {
      return;
    }
    Window active = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    // Waits while another dialog holds focus, so the invitation never stacks over it; the retry
    // checks the window and state again.
    if (active instanceof java.awt.Dialog && active != window) {
      // Another dialog is in front; try again once it has closed.
      Timer retry = new Timer(SETUP_INVITATION_RETRY_MILLIS,
          ignored -> inviteSetupWhenIdle(parent, backup));
      retry.setRepeats(false);
      retry.start();
      return;
    }
    int answer = AppDialogs.confirm(window, "Protect your business data",
        "Your Collections and Payments data, company profiles and saved mappings are saved on this computer only.\n"
            + "Set up automatic encrypted backups to a folder of your choice, for example a OneDrive, "
            + "Dropbox or company network folder?",
        AppDialogs.Kind.INFO, JOptionPane.YES_NO_OPTION);
    if (answer == JOptionPane.YES_OPTION) {
      BackupDialog.show(window, backup, host);
    }
  }

  public void paymentsOpening() {
    setPaymentsWorkspace(WorkspaceState.OPENING);
  }

  public void paymentsProtected() {
    setPaymentsWorkspace(WorkspaceState.PROTECTED);
    maybeOfferStartupUnlock();
  }

  public void paymentsUnavailable() {
    setPaymentsWorkspace(WorkspaceState.UNAVAILABLE);
  }

  WorkspaceState paymentsState() {
    return paymentsWorkspace;
  }

  /** Whether pending backup work remains before exit. */
  public boolean needsExitFlush() {
    BackupService current = service;
    return current != null && current.hasPendingWork();
  }

  /** Tries to settle pending work while an exit progress UI is visible. */
  boolean flushForExit() {
    BackupService current = service;
    return current == null || current.flushPending(EXIT_FLUSH_MILLIS);
  }

  /**
   * Keeps SEPA Generator responsive for a bounded period while the newest business changes are
   * backed up before exit. Exiting remains possible without waiting.
   */
  public void finishBeforeExit(Window window, Runnable exit) {
    if (!needsExitFlush()) {
      exit.run();
      return;
    }
    java.util.concurrent.atomic.AtomicBoolean finished =
        new java.util.concurrent.atomic.AtomicBoolean();
    // DOCUMENT_MODAL blocks the main window while the event loop keeps running, so the worker's
    // done() and "Exit now" still work.
    JDialog dialog = new JDialog(window, "SEPA Generator Pro",
        Dialog.ModalityType.DOCUMENT_MODAL);
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    JPanel content = new JPanel(new MigLayout("insets 20, fillx, wrap 1", "[340:,grow,fill]"));
    JLabel title = new JLabel("Finishing backup…");
    title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD));
    content.add(title);
    content.add(BackupPasswordDialog.muted(BackupPasswordDialog.paragraph(
        "Your latest changes are being written to an encrypted backup before SEPA Generator Pro closes.")));
    JProgressBar bar = new JProgressBar();
    bar.setIndeterminate(true);
    content.add(bar, "gaptop 4");
    JButton exitNow = new JButton("Exit now");
    exitNow.setToolTipText("Close without waiting. Your data stays saved on this computer and is "
        + "backed up the next time automatic backup runs.");
    content.add(exitNow, "growx 0, alignx right, gaptop 8");
    dialog.setContentPane(content);
    java.util.function.Consumer<Boolean> finish = backedUp -> {
      // The worker and "Exit now" may both finish; the flag makes exit run exactly once.
      if (!finished.compareAndSet(false, true)) {
        return;
      }
      dialog.dispose();
      // Only a flush that reported failure shows the warning; null from "Exit now" exits quietly.
      if (Boolean.FALSE.equals(backedUp)) {
        AppDialogs.show(window, "Backup not finished",
            "The latest changes could not be backed up before closing. Your data is saved on this "
                + "computer and will be backed up the next time automatic backup runs.",
            AppDialogs.Kind.WARNING);
      }
      exit.run();
    };
    exitNow.addActionListener(event -> finish.accept(null));
    new SwingWorker<Boolean, Void>() {
      @Override
      protected Boolean doInBackground() {
        return flushForExit();
      }

      @Override
      protected void done() {
        boolean backedUp;
        try {
          backedUp = get();
        } catch (InterruptedException | java.util.concurrent.ExecutionException exception) {
          // A flush that throws counts as not backed up, so the warning is shown.
          backedUp = false;
        }
        finish.accept(backedUp);
      }
    }.execute();
    // setVisible blocks on the modal dialog, so the worker is started first or it could not close
    // the dialog.
    dialog.pack();
    dialog.setLocationRelativeTo(window);
    dialog.setVisible(true);
  }

  static boolean shouldOfferStartupUnlock(BackupStatus status, WorkspaceState collections,
      WorkspaceState payments, boolean ownerIdle, long elapsedMillis) {
    // Negative elapsed times, such as after a clock change, never trigger the prompt.
    return status != null && status.getState() == BackupStatus.State.LOCKED
        && collections == WorkspaceState.PROTECTED && payments == WorkspaceState.PROTECTED
        && ownerIdle && elapsedMillis >= 0L && elapsedMillis <= STARTUP_PROMPT_WINDOW_MILLIS;
  }

  static boolean shouldInviteSetup(BackupStatus status, boolean alreadyInvited) {
    return !alreadyInvited && status != null
        && status.getState() == BackupStatus.State.NOT_CONFIGURED;
  }

  static String unavailableWorkspaces(WorkspaceState collections, WorkspaceState payments) {
    boolean c = collections == WorkspaceState.UNAVAILABLE;
    boolean p = payments == WorkspaceState.UNAVAILABLE;
    // Returns null when neither workspace is unavailable, which callers use to mean no pause.
    return c && p ? "Collections and Payments" : c ? "Collections" : p ? "Payments" : null;
  }

  /** The Home screen line for a backup state and the state of both workspaces. */
  static HomeLine homeLine(BackupStatus status, boolean loadFailed, WorkspaceState workspace,
      WorkspaceState paymentsWorkspace, ZoneId zone, LocalDate today) {
    // The order matters: a load failure, then a missing status, then setup needed, all come before
    // any workspace pause.
    if (loadFailed) {
      return new HomeLine("The backup settings could not be read. Open Backup & Restore for details.",
          "App.errorColor", Action.OPEN);
    }
    if (status == null) {
      return new HomeLine("Checking automatic backup…", null, Action.NONE);
    }
    if (status.getState() == BackupStatus.State.NOT_CONFIGURED) {
      return new HomeLine("Automatic backup is not set up. Your business data is saved on this computer only.",
          "App.warningColor", Action.SET_UP);
    }
    String unavailable = unavailableWorkspaces(workspace, paymentsWorkspace);
    if (unavailable != null) {
      return new HomeLine("Backup paused: the " + unavailable
          + " data cannot be opened for editing. Your latest valid backup is kept unchanged.",
          "App.warningColor", Action.OPEN);
    }
    switch (status.getState()) {
      case LOCKED:
        return new HomeLine("Automatic backup is paused until you enter the recovery password."
            + (status.hasPendingChanges() ? " Recent changes are not yet backed up." : ""),
            "App.warningColor", Action.UNLOCK);
      case FAILED:
        return new HomeLine("The last backup attempt failed: " + status.getLastError(),
            "App.errorColor", Action.RETRY);
      case IN_PROGRESS:
        return new HomeLine("Writing and verifying an encrypted backup…", null, Action.OPEN);
      default:
        String last = status.getLastBackupAt() == null
            ? "No verified backup has been written yet."
            : "Last verified backup: "
                + BackupStatusText.when(status.getLastBackupAt(), zone, today) + ".";
        // Green is shown only when the backup is up to date and both workspaces are protected.
        if (status.getState() == BackupStatus.State.UP_TO_DATE) {
          boolean covered = workspace == WorkspaceState.PROTECTED
              && paymentsWorkspace == WorkspaceState.PROTECTED;
          return new HomeLine(last, covered ? "App.successColor" : null, Action.OPEN);
        }
        return new HomeLine(last + " Recent changes will be backed up shortly.", null, Action.OPEN);
    }
  }

  private void load(java.util.function.Consumer<BackupService> then) {
    BackupService current = service;
    if (current != null) {
      // When the service is already bound, the callback runs at once on the caller's thread.
      if (then != null) {
        then.accept(current);
      }
      return;
    }
    new SwingWorker<BackupService, Void>() {
      @Override
      protected BackupService doInBackground() {
        return loader.get();
      }

      @Override
      protected void done() {
        BackupService loaded;
        try {
          loaded = get();
        } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
          // A service bound by an earlier load is kept, so a later failure does not mark loading
          // as failed.
          loadFailed = service == null;
          changed();
          if (then != null) {
            // ExecutionException wraps the loader's exception; its cause carries the readable
            // message.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            AppDialogs.show(owner, "Backup & Restore unavailable",
                "The backup settings could not be read.\n" + cause.getMessage(),
                AppDialogs.Kind.ERROR);
          }
          return;
        }
        bind(loaded);
        if (then != null) {
          then.accept(loaded);
        }
      }
    }.execute();
  }

  private void bind(BackupService loaded) {
    // Only the first loaded service is bound; overlapping loads leave the existing binding in
    // place.
    if (service != null) {
      return;
    }
    this.service = loaded;
    this.loadFailed = false;
    indicator.bind(loaded);
    loaded.addListener(statusListener);
    changed();
    // The service may bind after both workspaces are already protected, so the unlock offer is
    // checked here as well.
    maybeOfferStartupUnlock();
  }

  private void businessDataChanged() {
    BackupService current = service;
    if (current != null) {
      current.workspaceChanged(false);
    }
  }

  private void setWorkspace(WorkspaceState state) {
    this.workspace = state;
    coverageChanged();
  }

  private void setPaymentsWorkspace(WorkspaceState state) {
    this.paymentsWorkspace = state;
    coverageChanged();
  }

  private void coverageChanged() {
    indicator.setCoverage(unavailableWorkspaces(workspace, paymentsWorkspace),
        workspace == WorkspaceState.OPENING || paymentsWorkspace == WorkspaceState.OPENING);
    changed();
  }

  private void changed() {
    // Iterates over a copy so a listener may add listeners without a concurrent modification.
    for (Runnable listener : new ArrayList<>(listeners)) {
      listener.run();
    }
  }

  /**
   * Asks once for the recovery password when backup is locked shortly after launch, both
   * workspaces are protected and the main window is idle.
   */
  private void maybeOfferStartupUnlock() {
    BackupService current = service;
    if (startupPromptDone || !started || current == null
        || workspace != WorkspaceState.PROTECTED || paymentsWorkspace != WorkspaceState.PROTECTED) {
      return;
    }
    // Marked done before the checks, so the prompt is considered at most once even when it is not
    // shown.
    startupPromptDone = true;
    boolean idle = owner != null && owner.isShowing()
        && java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() == owner;
    if (shouldOfferStartupUnlock(current.status(), workspace, paymentsWorkspace, idle,
        System.currentTimeMillis() - startedAt) && CollectionsBackup.offerUnlockOnce()) {
      SwingUtilities.invokeLater(() -> {
        // The state is checked again because the service may have unlocked before this deferred
        // task runs.
        if (current.status().getState() == BackupStatus.State.LOCKED) {
          BackupPasswordDialog.unlock(owner, current);
        }
      });
    }
  }
}
