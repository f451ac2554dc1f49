package com.brirelio.pro.collections.store;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Exclusive ownership of a workspace folder, held through a file lock on a lock file in it. A
 * second holder, in another program or in this one, is refused with
 * {@link WorkspaceLockedException}. Not re-entrant; can be taken again after {@link #close()}.
 */
public final class WorkspaceLock implements Closeable {

    private static final String LOCK_FILE = "workspace.lock";

    /**
     * Folders locked by this program. They are checked before any channel is opened, because on
     * some systems closing a second channel on the lock file would release the first one's lock.
     */
    private static final Set<Path> HELD = new HashSet<>();

    private final Path directory;
    private final FileChannel channel;
    private final FileLock lock;
    private boolean closed;

    private WorkspaceLock(Path directory, FileChannel channel, FileLock lock) {
        this.directory = directory;
        this.channel = channel;
        this.lock = lock;
    }

    /** Locks the Collections workspace folder, creating it if needed. */
    public static WorkspaceLock acquire(Path directory) throws IOException {
        return acquire(directory, "Collections");
    }

    /** Locks a workspace folder, creating it if needed; {@code workspaceName} names it in the refusal. */
    public static WorkspaceLock acquire(Path directory, String workspaceName) throws IOException {
        Files.createDirectories(directory);
        Path key = directory.toRealPath();
        synchronized (HELD) {
            if (HELD.contains(key)) {
                throw new WorkspaceLockedException(workspaceName);
            }
            FileChannel channel = FileChannel.open(key.resolve(LOCK_FILE),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                FileLock lock = channel.tryLock();
                if (lock == null) {
                    throw new WorkspaceLockedException(workspaceName);
                }
                HELD.add(key);
                return new WorkspaceLock(key, channel, lock);
            } catch (IOException | RuntimeException e) {
                channel.close();
                throw e;
            }
        }
    }

    /** Releases the lock; later calls do nothing. */
    @Override
    public void close() throws IOException {
        synchronized (HELD) {
            if (closed) {
                return;
            }
            closed = true;
            try {
                lock.release();
            } finally {
                channel.close();
                HELD.remove(directory);
            }
        }
    }
}
