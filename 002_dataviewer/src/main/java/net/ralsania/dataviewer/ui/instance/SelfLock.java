package net.ralsania.dataviewer.ui.instance;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.INFO;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import lombok.Generated;

import org.jspecify.annotations.Nullable;

/**
 * Tries to acquire the application's own lock on the instance lock file and keeps it
 * for the whole JVM lifetime.
 *
 * <p>Used when the application was not started through the launcher: the first start
 * that acquires the lock becomes the primary.
 */
public final class SelfLock {

    public enum Status {
        /** We hold the lock: we are the primary. */
        ACQUIRED,

        /** The lock is there, but someone else holds it: stand alone. */
        HELD,

        /** Locking failed: run as a separate instance. */
        UNSUPPORTED
    }

    /** Seam for {@link InstanceListener.Deps}. */
    @FunctionalInterface
    public interface Probe {
        Status tryLock(Path aLockFile);
    }

    @Generated
    private static final System.Logger LOGGER = System.getLogger(SelfLock.class.getName());

    private static final Object LOCK = new Object();

    /** The acquired locks, kept referenced for the whole JVM lifetime and never released. */
    private static final List<FileLock> HELD = new ArrayList<>();

    /** Channels whose lock overlapped one already held in this JVM; kept open. */
    private static final List<FileChannel> OVERLAPPING = new ArrayList<>();

    private SelfLock() {
    }

    /** Tries to acquire the lock; attempts within the JVM are serialized. */
    public static Status tryLock(Path aLockFile) {
        synchronized (LOCK) {
            return tryLockHeld(aLockFile);
        }
    }

    private static Status tryLockHeld(Path aLockFile) {
        FileChannel channel = null;
        try {
            Path parent = aLockFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            channel = FileChannel.open(aLockFile, StandardOpenOption.CREATE,
                StandardOpenOption.READ, StandardOpenOption.WRITE);
            FileLock lock;
            try {
                lock = channel.tryLock(0, 1, false);
            } catch (OverlappingFileLockException e) {
                // Kept open: on some systems closing a channel releases every lock
                // the JVM holds on the file.
                OVERLAPPING.add(channel);
                return Status.HELD;
            }
            if (lock == null) {
                channel.close();
                return Status.HELD;
            }
            HELD.add(lock); // kept for the whole JVM lifetime
            return Status.ACQUIRED;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(INFO, "Single instance: cannot lock " + aLockFile + " (" + e + "); running as a separate instance");
            closeQuietly(channel);
            return Status.UNSUPPORTED;
        }
    }

    private static void closeQuietly(@Nullable FileChannel aChannel) {
        if (aChannel == null) {
            return;
        }
        try {
            aChannel.close();
        } catch (IOException e) {
            LOGGER.log(DEBUG, "Single instance: closing a failed lock channel: " + e);
        }
    }
}
