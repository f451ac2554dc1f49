package com.brirelio.pro.collections.backup;

import com.brirelio.pro.payments.store.PaymentsStore;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Automatic, encrypted backups of the collections workspace, run quietly after
 * every workspace-changing action.
 *
 * <p>The service is UI-free: screens report changes ({@link #workspaceChanged})
 * and offer a snapshot through a {@link Source}; the service coalesces the
 * changes, writes one encrypted package per change burst, and publishes a
 * {@link BackupStatus} for indicators. Failures are retried in the background
 * with a capped delay and never interrupt work — the packages already on disk
 * stay valid.</p>
 *
 * <p>The recovery password is kept in memory only, for this session. After an
 * application restart the password must be unlocked once before backups
 * resume.</p>
 */
public final class BackupService implements Closeable {

    /** Shortest acceptable recovery password. */
    public static final int MIN_PASSWORD_LENGTH = 12;

    private static final Logger LOGGER = Logger.getLogger(BackupService.class.getName());

    /** Supplies the data to pack; called on the backup thread only. */
    public interface Source {

        BackupSnapshot capture() throws IOException;
    }

    /** Supplies the payments data to pack; called on the backup thread only. */
    public interface PaymentsSource {

        PaymentsBackupSnapshot capture() throws IOException;
    }

    /** Receives status changes; may be called from any thread, including the backup thread. */
    public interface Listener {

        void statusChanged(BackupStatus status);
    }

    /** Collaborators and timing overridable by tests. */
    public static final class Options {

        /**
         * A burst of changes closer together than this is written as one package, 45 seconds after
         * the first change of the burst, since a queued run is only ever moved earlier.
         */
        long debounceMillis = 45_000L;
        /**
         * Retry delays by number of consecutive failures; from the fifth failure on, the last
         * entry (one hour) repeats.
         */
        long[] retryDelaysMillis = { 60_000L, 300_000L, 900_000L, 1_800_000L, 3_600_000L };
        int iterations = 600_000;
        String appVersion = BackupService.applicationVersion();
        Supplier<PortableConfiguration.Sources> sources = PortableConfiguration.Sources::current;
        Clock clock = Clock.systemUTC();
        BackupWriter writer = new BackupWriter();
    }

    private final Path collectionsDirectory;
    private final Path paymentsDirectory;
    private final BackupSettingsStore settingsStore;
    private final Options options;
    private final ScheduledExecutorService executor;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Fields below are guarded by this service's monitor. */
    private BackupSettings settings;
    private DestinationCheck.Protection protection;
    private char[] password;
    private Source source;
    private boolean retireSourceWhenIdle;
    private PaymentsSource paymentsSource;
    private boolean retirePaymentsWhenIdle;
    private boolean dirty;
    private long changeGeneration;
    private boolean forceNext;
    private boolean running;
    private ScheduledFuture<?> scheduled;
    private Instant scheduledAt;
    private int failures;
    private long failedRuns;
    private String lastError;
    private boolean closed;

    public BackupService(Path collectionsDirectory) {
        this(collectionsDirectory, PaymentsStore.defaultDirectory(), new Options());
    }

    public BackupService(Path collectionsDirectory, Path paymentsDirectory) {
        this(collectionsDirectory, paymentsDirectory, new Options());
    }

    BackupService(Path collectionsDirectory, Options options) {
        this(collectionsDirectory, PaymentsStore.defaultDirectory(), options);
    }

    BackupService(Path collectionsDirectory, Path paymentsDirectory, Options options) {
        this.collectionsDirectory = collectionsDirectory;
        this.paymentsDirectory = paymentsDirectory;
        this.settingsStore = new BackupSettingsStore(collectionsDirectory);
        this.options = options;
        this.settings = settingsStore.load();
        this.protection = assess(settings.getDestination());
        // One thread runs all backups, so two runs never overlap and run() needs no guard against
        // concurrency.
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "collections-backup");
            // Daemon, so a pending backup never keeps the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The current backup status, for indicators. */
    public BackupStatus status() {
        // The order of checks gives precedence: not configured over locked over in progress over
        // failed, so a running retry hides the previous error.
        synchronized (this) {
            BackupStatus.State state;
            if (!settings.isConfigured()) {
                state = BackupStatus.State.NOT_CONFIGURED;
            } else if (password == null) {
                state = BackupStatus.State.LOCKED;
            } else if (running) {
                state = BackupStatus.State.IN_PROGRESS;
            } else if (lastError != null) {
                state = BackupStatus.State.FAILED;
            } else if (!dirty && settings.getLastBackup() != null) {
                state = BackupStatus.State.UP_TO_DATE;
            } else {
                state = BackupStatus.State.PENDING;
            }
            BackupSettings.LastBackup last = settings.getLastBackup();
            Instant lastAt = last == null ? null : parseInstant(last.getCreatedAt());
            Path destination = settings.getDestination() == null ? null : Paths.get(settings.getDestination());
            // The due time is reported only while a run is still queued, not once it has started
            // or finished.
            boolean waiting = scheduled != null && !scheduled.isDone();
            return new BackupStatus(state, destination, protection,
                    lastAt, last == null ? null : last.getFileName(),
                    dirty, sourcesReady(), lastError,
                    waiting ? scheduledAt : null);
        }
    }

    /**
     * Attaches a collections environment, marks the data as changed and
     * requests a backup right away.
     */
    public void attach(Source newSource) {
        synchronized (this) {
            this.source = newSource;
            this.retireSourceWhenIdle = false;
            this.dirty = true;
            // Bumping the generation makes an in-flight run leave dirty set, so these changes are
            // written by a later run.
            this.changeGeneration++;
            request(0L);
        }
        // Listeners are notified outside the lock so a listener calling back into the service
        // cannot deadlock against the backup thread.
        fire();
    }

    /**
     * Detaches a collections environment whose window has closed. If an already
     * requested backup is still waiting to write this last screen, the source
     * stays available so that backup can finish before the service reports idle.
     */
    public void release(Source closing) {
        synchronized (this) {
            // A stale release from an environment already replaced by another attach is ignored.
            if (source != closing) {
                return;
            }
            // The source stays attached until run() finds it idle; otherwise the queued run would
            // be skipped for a missing source and the last changes would be lost.
            if (canFinishPendingBackup()) {
                retireSourceWhenIdle = true;
                request(0L);
            } else {
                source = null;
                // Without both sources no run can proceed, so the queued one is dropped.
                cancelScheduled();
            }
        }
        fire();
    }

    /** Attaches the payments workspace exactly as {@link #attach} does for collections. */
    public void attachPayments(PaymentsSource newSource) {
        synchronized (this) {
            this.paymentsSource = newSource;
            this.retirePaymentsWhenIdle = false;
            this.dirty = true;
            this.changeGeneration++;
            request(0L);
        }
        fire();
    }

    public void releasePayments(PaymentsSource closing) {
        synchronized (this) {
            if (paymentsSource != closing) {
                return;
            }
            if (canFinishPendingBackup()) {
                retirePaymentsWhenIdle = true;
                request(0L);
            } else {
                paymentsSource = null;
                cancelScheduled();
            }
        }
        fire();
    }

    /**
     * Called after every workspace-changing action.
     *
     * @param exported whether the change produced an export batch — exports are
     *                 a durable checkpoint and are written right away, while
     *                 other changes are coalesced so rapid actions do not spin
     *                 the disk.
     */
    public void workspaceChanged(boolean exported) {
        synchronized (this) {
            dirty = true;
            changeGeneration++;
            // An export is written immediately; other changes wait for the debounce, which a later
            // export can still bring forward.
            request(exported ? 0L : options.debounceMillis);
        }
        fire();
    }

    public boolean isConfigured() {
        synchronized (this) {
            return settings.isConfigured();
        }
    }

    /**
     * Enables automatic backups into {@code folder}, encrypted with
     * {@code newPassword}, and immediately backs up the current data.
     *
     * @throws IOException if the password check cannot be built or the
     *                     settings cannot be saved
     */
    public void configure(Path folder, char[] newPassword) throws IOException {
        requirePassword(newPassword);
        Path destination = DestinationCheck.validate(folder, collectionsDirectory, paymentsDirectory);
        // The key derivation is costly, so it runs before taking the lock.
        BackupSettings.PasswordCheck check = BackupSettingsStore.createCheck(newPassword, options.iterations);
        DestinationCheck.Protection assessed = DestinationCheck.assess(
                destination, collectionsDirectory, paymentsDirectory);
        synchronized (this) {
            BackupSettings next = settings.copy();
            next.destination = destination.toString();
            next.password = check;
            // The file is saved before the fields change; if saving throws, the in-memory settings
            // stay as they were.
            settingsStore.save(next);
            settings = next;
            protection = assessed;
            // The caller's array is copied; the caller keeps ownership of the one it passed in.
            setPassword(newPassword);
            afterCredentialsChanged();
        }
        fire();
    }

    /** Moves the backups to another folder and writes a fresh backup there right away. */
    public void changeDestination(Path folder) throws IOException {
        Path destination = DestinationCheck.validate(folder, collectionsDirectory, paymentsDirectory);
        DestinationCheck.Protection assessed = DestinationCheck.assess(
                destination, collectionsDirectory, paymentsDirectory);
        synchronized (this) {
            requireConfigured();
            BackupSettings next = settings.copy();
            next.destination = destination.toString();
            settingsStore.save(next);
            settings = next;
            protection = assessed;
            afterCredentialsChanged();
        }
        fire();
    }

    /** Replaces the recovery password; a fresh backup is written immediately. */
    public void changePassword(char[] newPassword) throws IOException {
        requirePassword(newPassword);
        BackupSettings.PasswordCheck check = BackupSettingsStore.createCheck(newPassword, options.iterations);
        synchronized (this) {
            // Checked under the lock because another thread may have reconfigured the service
            // since the check was built.
            requireConfigured();
            BackupSettings next = settings.copy();
            next.password = check;
            settingsStore.save(next);
            settings = next;
            setPassword(newPassword);
            afterCredentialsChanged();
        }
        fire();
    }

    /**
     * Restores the password for this session, allowing backups to resume after
     * an application restart.
     *
     * @return {@code true} if the password was correct
     * @throws IOException if the check could not be verified
     */
    public boolean unlock(char[] candidate) throws IOException {
        BackupSettings.PasswordCheck check;
        synchronized (this) {
            requireConfigured();
            // The check is read under the lock, then verified outside it so the slow derivation
            // never blocks other callers.
            check = settings.password;
        }
        // Empty or null candidates fail without a derivation.
        if (candidate == null || candidate.length == 0
                || !BackupSettingsStore.matches(check, candidate)) {
            return false;
        }
        synchronized (this) {
            // Settings may have changed while the verifier was being computed —
            // the candidate then belongs to a check that no longer exists.
            if (settings.password != check) {
                return false;
            }
            setPassword(candidate);
            // Changes made while locked were never written, so a run is requested at once.
            dirty = true;
            request(0L);
        }
        fire();
        return true;
    }

    /** Forgets the recovery password; backups stop until it is unlocked again. */
    public void lock() {
        synchronized (this) {
            wipePassword();
            // A run already started keeps its own password copy and finishes; only the queued one
            // is dropped.
            cancelScheduled();
        }
        fire();
    }

    /** Writes a fresh backup now, even if nothing changed since the last one. */
    public void backUpNow() {
        synchronized (this) {
            requireConfigured();
            forceNext = true;
            dirty = true;
            request(0L);
        }
        fire();
    }

    @Override
    public void close() {
        synchronized (this) {
            closed = true;
            cancelScheduled();
            wipePassword();
        }
        // Interrupts a running backup; its finally block still wipes that run's password copy.
        executor.shutdownNow();
    }

    /**
     * Detaches both sources and cancels the queued write, then waits up to
     * {@code timeoutMillis} for a running backup to finish.
     *
     * @return {@code true} if no backup is running any more
     */
    public boolean pauseForRestore(long timeoutMillis) throws InterruptedException {
        synchronized (this) {
            source = null;
            retireSourceWhenIdle = false;
            paymentsSource = null;
            retirePaymentsWhenIdle = false;
            // The retire flags are cleared as well, so no pending run can keep a source alive
            // during the restore.
            cancelScheduled();
        }
        fire();
        long end = System.currentTimeMillis() + timeoutMillis;
        for (;;) {
            synchronized (this) {
                if (!running) {
                    return true;
                }
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            // Polls rather than waits because run() signals nothing on completion.
            Thread.sleep(20L);
        }
    }

    /** Waits until no backup is queued or running; used by tests. */
    boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            synchronized (this) {
                if (!running && (scheduled == null || scheduled.isDone())) {
                    return true;
                }
            }
            Thread.sleep(10L);
        }
        return false;
    }

    /**
     * {@code true} while a configured, unlocked service with both sources
     * attached has unsaved changes or a backup in flight.
     */
    public synchronized boolean hasPendingWork() {
        return !closed && settings.isConfigured() && password != null && sourcesReady()
                && (dirty || running);
    }

    /**
     * Pushes any pending state change to disk, waiting until the package is
     * written.
     *
     * <p>Returns {@code true} once nothing is unsaved and no backup runs.
     * Returns {@code false} when the timeout passes, the service is closed,
     * locked, not configured or missing a source, a backup fails during the
     * wait, or the thread is interrupted.</p>
     */
    public boolean flushPending(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long startFailures;
        synchronized (this) {
            // Counting failed runs from this point lets a failure during the wait end it, even if
            // a retry then clears lastError.
            startFailures = failedRuns;
        }
        try {
            for (;;) {
                synchronized (this) {
                    if (failedRuns != startFailures) {
                        return false;
                    }
                    // Checked before the readiness conditions so an already written state returns
                    // true even when locked or detached.
                    if (!running && !dirty) {
                        return true;
                    }
                    if (closed || password == null || !sourcesReady()
                            || !settings.isConfigured()) {
                        return false;
                    }
                    if (!running) {
                        // Pulls a debounced or back-off retry forward to now; a queued run that is
                        // already due sooner is left alone.
                        request(0L);
                    }
                }
                if (System.currentTimeMillis() >= end) {
                    return false;
                }
                Thread.sleep(20L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void request(long delayMillis) {
        // Every run precondition is checked here as well as in run(), so nothing is scheduled that
        // would only return.
        if (closed || !settings.isConfigured() || password == null || !sourcesReady()) {
            return;
        }
        Instant due = options.clock.instant().plusMillis(delayMillis);
        if (scheduled != null && !scheduled.isDone()) {
            // A queued run that has not started yet is only replaced by one that
            // runs earlier; the snapshot is taken when the run starts, so new
            // changes always make it in.
            if (scheduledAt.isAfter(due) && scheduled.cancel(false)) {
                scheduledAt = due;
                scheduled = executor.schedule(this::run, delayMillis, TimeUnit.MILLISECONDS);
            }
            return;
        }
        scheduledAt = due;
        scheduled = executor.schedule(this::run, delayMillis, TimeUnit.MILLISECONDS);
    }

    private void cancelScheduled() {
        if (scheduled != null) {
            scheduled.cancel(false);
            scheduled = null;
        }
    }

    private void run() {
        Source runSource;
        PaymentsSource runPayments;
        char[] runPassword;
        BackupSettings runSettings;
        long generation;
        boolean forced;
        synchronized (this) {
            // Conditions are checked again because lock, close or release may have happened after
            // scheduling.
            if (closed || !settings.isConfigured() || password == null || !sourcesReady()) {
                return;
            }
            running = true;
            // Cleared at start so changes that arrive mid-run queue a new run instead of being
            // merged into this one.
            scheduled = null;
            runSource = source;
            runPayments = paymentsSource;
            // A private copy, so lock() can wipe the shared password without breaking this run.
            runPassword = password.clone();
            runSettings = settings.copy();
            generation = changeGeneration;
            forced = forceNext;
            forceNext = false;
        }
        fire();
        try {
            BackupSettings.LastBackup written = backUp(runSource, runPayments, runPassword, runSettings, forced);
            synchronized (this) {
                running = false;
                failures = 0;
                lastError = null;
                // A package written into a folder that has since been replaced must not be
                // recorded as the latest backup there.
                boolean sameDestination = runSettings.getDestination().equals(settings.getDestination());
                if (written != null && sameDestination) {
                    BackupSettings next = settings.copy();
                    next.lastBackup = written;
                    saveQuietly(next);
                    settings = next;
                }
                // dirty is cleared only when no change arrived during the run; retired sources are
                // dropped only after their final state is written.
                if (generation == changeGeneration && sameDestination) {
                    dirty = false;
                    if (retireSourceWhenIdle && source == runSource) {
                        source = null;
                        retireSourceWhenIdle = false;
                    }
                    if (retirePaymentsWhenIdle && paymentsSource == runPayments) {
                        paymentsSource = null;
                        retirePaymentsWhenIdle = false;
                    }
                }
                // Otherwise a newer change already rescheduled the next attempt.
            }
        } catch (Exception | Error e) {
            LOGGER.log(Level.WARNING, "Backup failed", e);
            synchronized (this) {
                running = false;
                if (forced) {
                    // A forced run that failed stays forced on retry, so a credentials change or
                    // backUpNow is not lost.
                    forceNext = true;
                }
                lastError = describe(e);
                failedRuns++;
                // Example: with failures = 7 the index is min(7, 4) = 4, so the delay is 3 600 000
                // ms.
                long delay = options.retryDelaysMillis[Math.min(failures, options.retryDelaysMillis.length - 1)];
                failures++;
                // The retry writes the latest content, so failures stay covered
                // even while the environment keeps changing.
                request(delay);
            }
            // Errors are rethrown after the state is reset, so the service does not stay marked as
            // running.
            if (e instanceof Error) {
                fire();
                throw (Error) e;
            }
        } finally {
            // Runs on every path, including the early return of an unchanged fingerprint.
            Arrays.fill(runPassword, '\0');
        }
        fire();
    }

    private BackupSettings.LastBackup backUp(Source runSource, PaymentsSource runPayments, char[] runPassword, BackupSettings runSettings,
                                             boolean forced) throws IOException {
        BackupSnapshot snapshot = runSource.capture().withPayments(runPayments.capture());
        PortableConfiguration portable = PortableConfiguration.read(options.sources.get());
        String fingerprint = BackupPackage.fingerprint(snapshot, portable);
        Path directory = Paths.get(runSettings.getDestination());

        BackupSettings.LastBackup last = runSettings.getLastBackup();
        // The write is skipped only if the content matches and the recorded file still exists in
        // the same folder; a deleted or moved package is written again.
        if (!forced && last != null
                && fingerprint.equals(last.getContentFingerprint())
                && runSettings.getDestination().equals(last.getDirectory())
                && last.getFileName() != null
                && Files.isRegularFile(directory.resolve(last.getFileName()))) {
            return null; // nothing changed since the last package
        }

        Instant now = options.clock.instant();
        // Time is read once so the package timestamp and the written file share it.
        byte[] zip = BackupPackage.pack(snapshot, portable, options.appVersion, now);
        BackupWriter.BackupResult result = options.writer.write(
                directory, runSettings.getInstallationId(), zip, runPassword, options.iterations, now);

        BackupSettings.LastBackup written = new BackupSettings.LastBackup();
        written.fileName = result.getFile().getFileName().toString();
        written.directory = runSettings.getDestination();
        written.createdAt = result.getCreatedAt().toString();
        written.sizeBytes = result.getSize();
        written.sha256 = result.getSha256();
        written.contentFingerprint = fingerprint;
        return written;
    }

    private boolean sourcesReady() {
        return source != null && paymentsSource != null;
    }

    private boolean canFinishPendingBackup() {
        // True only when a run could still start and has something to write.
        return dirty && password != null && settings.isConfigured() && sourcesReady();
    }

    private void afterCredentialsChanged() {
        // Force a fresh package under the new destination or password, and
        // forget failures seen under the old settings.
        forceNext = true;
        dirty = true;
        failures = 0;
        lastError = null;
        // The old run is cancelled rather than kept, because request() would only keep an earlier
        // run, and that run was scheduled under the old settings.
        cancelScheduled();
        request(0L);
    }

    private void setPassword(char[] value) {
        wipePassword();
        password = value.clone();
    }

    private void wipePassword() {
        if (password != null) {
            Arrays.fill(password, '\0');
            password = null;
        }
    }

    private void requireConfigured() {
        if (!settings.isConfigured()) {
            throw new IllegalStateException("Automatic backup is not set up.");
        }
    }

    private static void requirePassword(char[] value) {
        if (value == null || value.length < MIN_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Use a recovery password of at least "
                    + MIN_PASSWORD_LENGTH + " characters.");
        }
    }

    private void saveQuietly(BackupSettings next) {
        try {
            settingsStore.save(next);
        } catch (IOException e) {
            // The backup itself is already on disk; only its record is lost.
            LOGGER.log(Level.WARNING, "Could not record the latest backup", e);
        }
    }

    /**
     * A destination that is no longer a directory gives no assessment instead of an error at
     * startup.
     */
    private DestinationCheck.Protection assess(String destination) {
        if (destination == null) {
            return null;
        }
        Path path = Paths.get(destination);
        return Files.isDirectory(path)
                ? DestinationCheck.assess(path, collectionsDirectory, paymentsDirectory)
                : null;
    }

    private void fire() {
        BackupStatus status = status();
        for (Listener listener : listeners) {
            try {
                listener.statusChanged(status);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Backup status listener failed", e);
            }
        }
    }

    private static String describe(Throwable e) {
        String message = e.getMessage();
        // Gives indicators a readable line even for exceptions without a message.
        if (message == null || message.trim().isEmpty()) {
            message = "The backup could not be written (" + e.getClass().getSimpleName() + ").";
        }
        return message;
    }

    private static Instant parseInstant(String value) {
        try {
            // A malformed stored time shows as no time instead of failing status().
            return value == null ? null : Instant.parse(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Reads the version from {@code app.properties}, or {@code "unknown"} when it is missing or unfiltered. */
    static String applicationVersion() {
        try (InputStream in = BackupService.class.getResourceAsStream("/app.properties")) {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(in);
                String version = properties.getProperty("version");
                // A value still containing "${" means the resource was never filtered, so it is
                // treated as missing.
                if (version != null && !version.trim().isEmpty() && !version.contains("${")) {
                    return version.trim();
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Application version unavailable", e);
        }
        return "unknown";
    }
}
