package net.ralsania.dataviewer.ui.osopen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

/**
 * Resolves a local drive root to its UNC universal name. A platform without an implementation resolves nothing, and
 * every drive then keeps its own path.
 */
@FunctionalInterface
public interface UncResolver {

    /** The platform has no resolver at all. */
    int NO_RESOLVER = -1;

    /** Win32 {@code ERROR_NOT_SUPPORTED}. */
    int ERROR_NOT_SUPPORTED = 50;

    /** Win32 {@code ERROR_BAD_DEVICE} — the path is not a network drive. */
    int ERROR_BAD_DEVICE = 1200;

    /** Win32 {@code ERROR_NOT_CONNECTED} — the drive letter is not connected to a network resource. */
    int ERROR_NOT_CONNECTED = 2250;

    /**
     * The raw result of a resolver call: the status code, the address of the receiving buffer and a copy of the
     * buffer's bytes. The buffer starts with a pointer to the name inside the same buffer, which {@link #decode} rebases
     * onto the copy.
     */
    final class Raw {

        private final int code;

        private final long bufferAddress;

        private final byte[] bytes;

        private Raw(int aCode, long aBufferAddress, byte[] aBytes) {
            code = aCode;
            bufferAddress = aBufferAddress;
            // Copied in and out, so a Raw cannot be changed through the array it was built from or
            // returned.
            bytes = aBytes.clone();
        }

        /** Builds a raw result; the bytes are copied. */
        public static Raw of(int aCode, long aBufferAddress, byte[] aBytes) {
            return new Raw(aCode, aBufferAddress, aBytes);
        }

        public int code() {
            return code;
        }

        public long bufferAddress() {
            return bufferAddress;
        }

        public byte[] bytes() {
            return bytes.clone();
        }
    }

    /**
     * The result of a lookup: the universal name, if any, and whether the answer is settled ({@code false} for a
     * transient failure that should be asked again later).
     */
    record Lookup(Optional<String> name, boolean definitive) {
    }

    /**
     * Thrown when the native call itself could not be made.
     */
    final class NativeCallException extends Exception {

        private static final long serialVersionUID = 1L;

        public NativeCallException(Throwable aCause) {
            super(String.valueOf(aCause), aCause);
        }
    }

    /**
     * Queries the universal name of {@code aLocalPath} (e.g. {@code "d:\"}).
     *
     * @param aLocalPath the local drive root, {@code X:\}
     * @return the raw result
     * @throws NativeCallException when the call itself could not be made
     */
    Raw query(String aLocalPath) throws NativeCallException;

    /**
     * The universal root of {@code aLocalPath} (e.g. {@code "\\host\share"}), or empty if there is none. Convenience
     * over {@link #lookup(String)}.
     */
    default Optional<String> universalName(String aLocalPath) {
        return lookup(aLocalPath).name();
    }

    /**
     * The universal root of {@code aLocalPath} with whether the answer is settled: a name is settled, and so is an empty
     * answer for the codes of {@link #isDefinitiveFailure(int)}; other codes are transient. Never throws — a query that
     * fails with an exception or error counts as a settled empty answer.
     */
    default Lookup lookup(String aLocalPath) {
        Raw raw;
        try {
            raw = query(aLocalPath);
        } catch (NativeCallException | RuntimeException | Error e) {
            // A call that could not be made is settled as no name, so the drive is not asked
            // again.
            return new Lookup(Optional.empty(), true);
        }
        var name = decode(raw);
        if (name.isPresent()) {
            return new Lookup(name, true);
        }
        // A zero code without a readable name is treated as transient, since
        // isDefinitiveFailure(0) is false.
        return new Lookup(Optional.empty(), isDefinitiveFailure(raw.code()));
    }

    /**
     * Whether a failure code is a settled answer rather than a transient failure: {@link #NO_RESOLVER},
     * {@code ERROR_NOT_SUPPORTED}, {@code ERROR_BAD_DEVICE} and {@code ERROR_NOT_CONNECTED}. Any other code is
     * transient.
     */
    static boolean isDefinitiveFailure(int aCode) {
        return aCode == NO_RESOLVER
            || aCode == ERROR_NOT_SUPPORTED
            || aCode == ERROR_BAD_DEVICE
            || aCode == ERROR_NOT_CONNECTED;
    }

    /**
     * The universal name carried by {@code aRaw}, or empty when the result carries none.
     *
     * @param aRaw the resolver result
     * @return the universal name ({@code \\host\share}), or empty
     */
    static Optional<String> decode(Raw aRaw) {
        var b = aRaw.bytes();
        // Fewer than 8 bytes cannot hold the leading pointer.
        if (aRaw.code() != 0 || b.length < 8) {
            return Optional.empty();
        }
        // The buffer starts with a little-endian pointer to the name; rebase it onto the copied bytes.
        long pointer = ByteBuffer.wrap(b, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        // The pointer holds a native address; subtracting the buffer's address gives its offset
        // into the copy, and one outside the copy yields no name.
        long offset = pointer - aRaw.bufferAddress();
        if (offset < 0 || offset >= b.length) {
            return Optional.empty();
        }
        int end = (int) offset;
        // Scans two bytes at a time for a zero UTF-16 character; without one it stops at the end
        // of the buffer.
        while (end + 1 < b.length && (b[end] != 0 || b[end + 1] != 0)) {
            end += 2;
        }
        // The name is UTF-16LE, terminated by a zero character.
        var name = new String(b, (int) offset, end - (int) offset, StandardCharsets.UTF_16LE);
        return name.isEmpty() ? Optional.empty() : Optional.of(name);
    }

    /**
     * The resolver for {@code aOsName} — the Windows implementation on Windows, {@link #NONE} everywhere else. The
     * Windows binding is created on each call; a failure to create it is reported as a {@link NativeCallException}.
     */
    static UncResolver forPlatform(String aOsName) {
        if (aOsName.toLowerCase(Locale.ROOT).contains("windows")) {
            return aLocalPath -> {
                WindowsUncResolver binding;
                try {
                    // A binding that fails to build, such as a missing native library, turns into
                    // NativeCallException, which lookup settles as no name.
                    binding = new WindowsUncResolver();
                } catch (RuntimeException | Error e) {
                    throw new NativeCallException(e);
                }
                return binding.query(aLocalPath);
            };
        }
        return NONE;
    }

    /** The resolver that resolves nothing. */
    UncResolver NONE = aPath -> Raw.of(NO_RESOLVER, 0, new byte[0]);
}
