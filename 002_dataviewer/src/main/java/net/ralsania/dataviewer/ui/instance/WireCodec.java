package net.ralsania.dataviewer.ui.instance;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure handshake and frame codec for the single-instance socket. It carries no I/O policy, only the wire
 * shape.
 *
 * Frames are length-prefixed (4-byte big-endian {@code UTF-8} byte count). {@link #write} caps the bytes it
 * emits, and {@link #read} rejects an oversized length before allocating, so a misbehaving peer cannot
 * force an unbounded allocation. All methods are static and I/O-free except the channel helpers, so the
 * format is unit-testable without real processes.
 */
public final class WireCodec {

	/** Protocol identifier of the hello line. */
	public static final String PROTOCOL = "RALSANIA-INSTANCE";

	/** Protocol version. */
	public static final int VERSION = 1;

	/** Command for opening files in the running instance. */
	public static final String OPEN = "OPEN";

	/** Server reply: the file request was delivered. */
	public static final String ACCEPTED = "ACCEPTED";

	/** Server reply: the instance is closing. */
	public static final String CLOSING = "CLOSING";

	/** Server reply: the instance cannot take the request yet. */
	public static final String BUSY = "BUSY";

	/** Server reply: the instance refused the request. */
	public static final String DENIED = "DENIED";

	/** Busy state while the instance is starting. */
	public static final String STATE_STARTING = "STARTING";

	/** Busy state while requests are queued. */
	public static final String STATE_QUEUED = "QUEUED";

	/** Denial reason for a bad capability token. */
	public static final String DENIED_TOKEN = "token";

	/** Denial reason for a protocol version mismatch. */
	public static final String DENIED_VERSION = "version";

	/** Denial reason for an oversized request. */
	public static final String DENIED_LIMIT = "limit";

	/** Denial reason for a malformed request line. */
	public static final String DENIED_REQUEST = "request";

	/** Denial reason for an internal failure opening the files. */
	public static final String DENIED_FAILED = "failed";

	/** Maximum number of paths in one request. */
	public static final int MAX_PATHS = 256;

	/** Byte limit for path data. */
	public static final int MAX_PATH_BYTES = 32 * 1024;

	/** Maximum frame length accepted by {@link #read} and produced by {@link #write}. */
	public static final int MAX_FRAME_BYTES = 8454144;

	private WireCodec() {
	}

	/** The server's first reply: protocol banner plus its {@code PID}. */
	public static String helloBack(long aPid) {
		// For example, pid 4242 gives "RALSANIA-INSTANCE 1\n4242".
		return PROTOCOL + " " + VERSION + "\n" + aPid;
	}

	/** A denial reply with the given reason from the {@code DENIED_*} set. */
	public static String denied(String aReason) {
		return DENIED + "\n" + aReason;
	}

	/** A busy reply with the given state. */
	public static String busy(String aState) {
		return BUSY + "\n" + aState;
	}

	/**
	 * Splits a frame into lines, accepting {@code \n} or {@code \r\n} separators. Trailing empty lines are
	 * kept, and values inside lines are never trimmed.
	 */
	public static List<String> lines(String aFrame) {
		List<String> lines = new ArrayList<>();
		// The limit of -1 keeps trailing empty strings, so "A\n" gives ["A", ""].
		String[] parts = aFrame.split("\n", -1);
		for (String line : parts) {
			// Only a single carriage return before each newline is removed; a lone carriage return
			// elsewhere is kept.
			lines.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
		}
		return lines;
	}

	/**
	 * Writes a length-prefixed frame fully to the channel. Loops on {@code write} because a
	 * {@code SocketChannel} may send only part of the buffer in one call.
	 */
	public static void write(ByteChannel aChannel, String aText) throws IOException {
		byte[] bytes = aText.getBytes(StandardCharsets.UTF_8);
		// The cap is checked on UTF-8 bytes, not chars, because a char can take up to three bytes.
		if (bytes.length > MAX_FRAME_BYTES) {
			throw new IOException("frame of " + bytes.length + " bytes exceeds the cap");
		}
		ByteBuffer frame = ByteBuffer.allocate(4 + bytes.length);
		frame.putInt(bytes.length).put(bytes).flip();
		while (frame.hasRemaining()) {
			// A non-blocking channel could return 0 repeatedly here, so this loop is meant for
			// blocking channels.
			aChannel.write(frame);
		}
	}

	/**
	 * Reads one length-prefixed frame fully, within the default size cap. Loops on {@code read} because a
	 * {@code SocketChannel} may return fewer bytes than requested; a peer that closes mid-frame ends the
	 * loop with an {@link EOFException}.
	 */
	public static String read(ByteChannel aChannel) throws IOException {
		return read(aChannel, MAX_FRAME_BYTES);
	}

	/**
	 * Reads one length-prefixed frame against an explicit cap, so a peer advertising a larger length cannot
	 * force an unbounded allocation. The cap is clamped to {@link #MAX_FRAME_BYTES}.
	 */
	public static String read(ByteChannel aChannel, int aMaxBytes) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(4);
		readFully(aChannel, header);
		int length = header.flip().getInt();
		// A negative length from a high bit in the header is rejected along with oversized ones,
		// before anything is allocated.
		if (length < 0 || length > Math.min(aMaxBytes, MAX_FRAME_BYTES)) {
			throw new IOException("frame length " + length + " exceeds the cap");
		}
		ByteBuffer body = ByteBuffer.allocate(length);
		readFully(aChannel, body);
		// The body is decoded only once it is complete, so a multi-byte character is never split
		// across reads.
		return new String(body.array(), 0, length, StandardCharsets.UTF_8);
	}

	private static void readFully(ByteChannel aChannel, ByteBuffer aBuffer) throws IOException {
		while (aBuffer.hasRemaining()) {
			// A read of 0 bytes does not end the loop; only -1 (end of stream) does.
			if (aChannel.read(aBuffer) < 0) {
				// The peer closed before the frame was complete.
				throw new EOFException("connection closed");
			}
		}
	}
}
