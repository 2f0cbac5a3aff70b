package net.ralsania.dataviewer.ui.instance;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Runs one accepted connection. Reads and writes only ever happen under a {@link CloseWatchdog}
 * guard: a blocking socket channel has no timeout of its own, so a peer that stops reading or
 * writing must be cut off from outside.
 */
final class ConnectionHandler implements Runnable {

  private static final System.Logger LOGGER = System.getLogger(ConnectionHandler.class.getName());

  /** Deadline for every read of the handshake lines. */
  static final long READ_TIMEOUT_MILLIS = 5_000L;

  /** The hello line is short by contract; a peer writing more before it is not a client. */
  static final int MAX_HELLO_BYTES = 256;

  private final SocketChannel channel;
  private final byte[] token;
  private final CloseWatchdog watchdog;
  private final Predicate<HandOffRequest> startingHeartbeat;
  private final Consumer<HandOffRequest> route;
  private final Runnable onDone;
  private final long heartbeatMillis;

  ConnectionHandler(
      SocketChannel aChannel,
      String aToken,
      CloseWatchdog aWatchdog,
      Predicate<HandOffRequest> aStartingHeartbeat,
      Consumer<HandOffRequest> aRoute,
      Runnable aOnDone,
      long aHeartbeatMillis) {
    this.heartbeatMillis = aHeartbeatMillis;
    this.channel = aChannel;
    // Stored as UTF-8 bytes so the comparison with the client's token runs on bytes, in constant
    // time.
    this.token = aToken.getBytes(StandardCharsets.UTF_8);
    this.watchdog = aWatchdog;
    this.startingHeartbeat = aStartingHeartbeat;
    this.route = aRoute;
    this.onDone = aOnDone;
  }

  @Override
  public void run() {
    // The channel is closed before onDone runs, since try-with-resources closes it ahead of the
    // finally block.
    try (channel) {
      HandOffRequest request = handshake();
      if (request == null) {
        return; // refused; the channel closes with the try
      }
      serve(request);
    } catch (IOException e) {
      LOGGER.log(System.Logger.Level.DEBUG, "Single instance: connection ended: " + e);
    } finally {
      // Runs however the connection ended.
      onDone.run();
    }
  }

  /**
   * Reads the hello and the OPEN, answers, and returns the request to serve. The reads run under
   * the read deadline: a client that opens a connection and says nothing must not keep it forever.
   */
  private @Nullable HandOffRequest handshake() throws IOException {
    List<String> hello = WireCodec.lines(read(MAX_HELLO_BYTES));
    // The limit of -1 keeps trailing empty fields, so "RALSANIA-INSTANCE 1 " splits into three parts
    // and is refused.
    String[] head = hello.get(0).split(" ", -1);
    if (head.length != 2 || !"RALSANIA-INSTANCE".equals(head[0])) {
      LOGGER.log(
          System.Logger.Level.INFO, "Single instance: a connection that is not a hand-off: " + hello.get(0));
      // Staying silent keeps an unrelated program that connects by mistake from seeing any
      // protocol reply.
      return null; // not ours: no answer, no denial
    }
    if (!String.valueOf(1).equals(head[1])) {
      LOGGER.log(
          System.Logger.Level.INFO,
          "Single instance: a client of protocol version "
              + head[1]
              + "; this build speaks 1");
      write(WireCodec.denied("version"));
      return null;
    }
    // A hello without a second line yields an empty token, and that never matches unless the
    // configured token is empty too.
    byte[] sent = (hello.size() > 1 ? hello.get(1) : "").getBytes(StandardCharsets.UTF_8);
    // isEqual takes time that does not depend on where the bytes first differ, so timing reveals
    // no prefix of the token.
    if (!MessageDigest.isEqual(token, sent)) {
      LOGGER.log(System.Logger.Level.INFO, "Single instance: a client with a stale token was denied");
      write(WireCodec.denied("token"));
      return null;
    }
    write(WireCodec.helloBack(ProcessHandle.current().pid()));
    // The OPEN may carry up to 256 paths of up to 32768 bytes each plus framing, so its read limit
    // is far above the hello's.
    List<String> open = WireCodec.lines(read(8454144));
    List<Path> paths = parseOpen(open);
    if (paths == null) {
      write(WireCodec.denied("request"));
      return null;
    }
    return new HandOffRequest(paths, channel, watchdog);
  }

  /**
   * Parses and limits the paths of an OPEN, so a local token holder cannot queue an outsized paths
   * list. Only absolute paths are accepted.
   */
  static @Nullable List<Path> parseOpen(List<String> aLines) {
    if (aLines.size() < 2 || !"OPEN".equals(aLines.get(0))) {
      LOGGER.log(System.Logger.Level.INFO, "Single instance: expected OPEN, got: " + aLines.get(0));
      return null;
    }
    int n;
    try {
      n = Integer.parseInt(aLines.get(1).strip());
    } catch (NumberFormatException e) {
      LOGGER.log(System.Logger.Level.INFO, "Single instance: malformed OPEN count: " + aLines.get(1));
      return null;
    }
    // The count must match the number of lines exactly; extra or missing lines refuse the whole
    // request.
    if (n < 0 || n > 256 || aLines.size() != 2 + n) {
      LOGGER.log(
          System.Logger.Level.INFO,
          "Single instance: OPEN with " + n + " paths over " + aLines.size() + " lines refused");
      return null;
    }
    List<Path> paths = new ArrayList<>(n);
    for (String line : aLines.subList(2, 2 + n)) {
      // The limit is checked in UTF-8 bytes, not chars, so multi-byte names reach it sooner.
      if (line.getBytes(StandardCharsets.UTF_8).length > 32768) {
        LOGGER.log(System.Logger.Level.INFO, "Single instance: a path over the length limit refused");
        return null;
      }
      Path p;
      try {
        p = Path.of(line);
      } catch (InvalidPathException e) {
        LOGGER.log(System.Logger.Level.INFO, "Single instance: a path the file system rejects: " + e);
        return null;
      }
      if (!p.isAbsolute()) {
        LOGGER.log(System.Logger.Level.INFO, "Single instance: a relative path refused: " + line);
        return null;
      }
      paths.add(p);
    }
    return paths;
  }

  /**
   * Hands the request to the router and waits for the reply. On every heartbeat timeout the
   * heartbeat predicate decides whether to keep waiting.
   */
  private void serve(HandOffRequest aRequest) {
    // From here on the route owns the reply; this thread only keeps the connection open until
    // finish runs.
    route.accept(aRequest);
    for (; ; ) {
      try {
        aRequest.await(heartbeatMillis);
        return; // the route answered, not us
      } catch (TimeoutException e) {
        // Each timeout asks the predicate again, so a long start-up can keep the client waiting
        // one heartbeat period at a time.
        if (!startingHeartbeat.test(aRequest)) {
          return;
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return; // interrupted: give up the connection
      } catch (ExecutionException e) {
        // The future fails this way when a heartbeat or the final write could not reach the
        // client.
        LOGGER.log(System.Logger.Level.DEBUG, "Single instance: the client went away: " + e.getCause());
        return;
      }
    }
  }

  private String read(int aMaxBytes) throws IOException {
    try (CloseWatchdog.Guard ignored = watchdog.guard(channel, READ_TIMEOUT_MILLIS)) {
      return WireCodec.read(channel, aMaxBytes);
    }
  }

  private void write(String aFrame) throws IOException {
    try (CloseWatchdog.Guard ignored = watchdog.guard(channel, HandOffRequest.WRITE_TIMEOUT_MILLIS)) {
      WireCodec.write(channel, aFrame);
    }
  }
}
