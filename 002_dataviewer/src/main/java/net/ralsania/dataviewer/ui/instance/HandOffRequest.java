package net.ralsania.dataviewer.ui.instance;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;

/**
 * A request to open paths, answered once through {@link #finish}. Remote requests carry the
 * client's channel; local ones have none.
 */
public final class HandOffRequest {

  /**
   * Upper bound for a single write to the client: a peer that stops draining its socket must not
   * block the writer forever.
   */
  public static final long WRITE_TIMEOUT_MILLIS = 1000;

  private final List<Path> paths;
  private final @Nullable ByteChannel channel; // null for the instance-internal path
  private final @Nullable CloseWatchdog watchdog;
  private final CompletableFuture<String> done = new CompletableFuture<>();
  private final long receivedNanos;

  public HandOffRequest(List<Path> aPaths, ByteChannel aChannel, CloseWatchdog aWatchdog) {
    // The copy makes the list immutable and fixed at creation; List.copyOf throws on null
    // elements.
    paths = List.copyOf(aPaths);
    channel = aChannel;
    watchdog = aWatchdog;
    receivedNanos = System.nanoTime();
  }

  private HandOffRequest(List<Path> aPaths) {
    paths = List.copyOf(aPaths);
    channel = null;
    watchdog = null;
    receivedNanos = System.nanoTime();
  }

  /** A request from within this instance, with no client to answer. */
  public static HandOffRequest local(List<Path> aPaths) {
    return new HandOffRequest(aPaths);
  }

  public boolean isRemote() {
    return channel != null;
  }

  public List<Path> paths() {
    return paths;
  }

  /** When the request was created, as {@link System#nanoTime()}. */
  public long receivedNanos() {
    return receivedNanos;
  }

  /** Waits up to the given time for {@link #finish} to run and returns the reply. */
  public String await(long aMillis) throws TimeoutException, InterruptedException, ExecutionException {
    return done.get(aMillis, TimeUnit.MILLISECONDS);
  }

  public boolean isDone() {
    return done.isDone();
  }

  /**
   * Sends a liveness frame while the work goes on. A heartbeat may only be written while nothing
   * has been answered, so the lock decides between "send" and "too late" against {@link #finish}.
   *
   * @return whether the work may go on; {@code false} once the request is done or the heartbeat
   *     write failed because the client has gone away
   */
  public boolean heartbeat(String aState) {
    // The lock pairs with finish, so a busy frame can never follow the final reply on the wire.
    synchronized (this) {
      if (done.isDone()) {
        return false;
      }
      if (channel == null) {
        return true; // without a client there is no liveness to prove
      }
      try {
        write(WireCodec.busy(aState));
        return true;
      } catch (IOException e) {
        // Failing the future wakes the waiting handler with ExecutionException, and any later
        // finish does nothing.
        done.completeExceptionally(e);
        return false;
      }
    }
  }

  /** Sends the final reply and completes the request. Idempotent: later calls do nothing. */
  public void finish(String aReply) {
    synchronized (this) {
      if (done.isDone()) {
        return;
      }
      if (channel == null) {
        done.complete(aReply);
        return;
      }
      try {
        // The reply is written before the future completes, so await returns only after the client
        // got the frame or it failed.
        write(aReply);
        done.complete(aReply);
      } catch (IOException e) {
        // Client already gone: the request completes all the same, exceptionally.
        done.completeExceptionally(e);
      }
    }
  }

  private void write(String aFrame) throws IOException {
    ByteChannel ch = channel;
    CloseWatchdog dog = watchdog;
    // Local requests have neither, so the write does nothing; callers check channel first anyway.
    if (ch == null || dog == null) {
      return;
    }
    // The watchdog closes the channel if the write outlives the timeout, and that throws the
    // blocked writer out.
    try (CloseWatchdog.Guard ignored = dog.guard(ch, WRITE_TIMEOUT_MILLIS)) {
      WireCodec.write(ch, aFrame);
    }
  }
}
