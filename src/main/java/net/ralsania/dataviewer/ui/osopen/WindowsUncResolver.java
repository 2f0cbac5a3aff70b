/*
 * Binds the native function once, at construction. Each query builds its arguments in a
 * short-lived native arena, calls the function, and returns the result code, the buffer's address
 * and a copy of the buffer. Any failure, including one thrown by the call itself, becomes a
 * NativeCallException.
 */
package net.ralsania.dataviewer.ui.osopen;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;

/**
 * Windows binding of {@link UncResolver}: calls {@code WNetGetUniversalNameW} of {@code mpr.dll} with the
 * {@code UNIVERSAL_NAME_INFO_LEVEL}; the buffer then starts with a pointer to the universal name inside it.
 */
final class WindowsUncResolver implements UncResolver {

    private static final int UNIVERSAL_NAME_INFO_LEVEL = 1;

    private static final int BUFFER_SIZE = 2048;

    private final MethodHandle getUniversalName;

    WindowsUncResolver() {
        var function = SymbolLookup.libraryLookup("mpr", Arena.global()).find("WNetGetUniversalNameW").orElseThrow();
        getUniversalName = Linker.nativeLinker().downcallHandle(function,
            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS, ADDRESS));
    }

    @Override
    public Raw query(String aLocalPath) throws NativeCallException {
        // The confined arena frees all three segments when the block ends, so the buffer must be
        // copied out before returning.
        try (var arena = Arena.ofConfined()) {
            MemorySegment path = arena.allocateFrom(aLocalPath, StandardCharsets.UTF_16LE);
            MemorySegment buffer = arena.allocate(BUFFER_SIZE);
            MemorySegment size = arena.allocateFrom(JAVA_INT, BUFFER_SIZE);
            int code = (int) getUniversalName.invokeExact(path, UNIVERSAL_NAME_INFO_LEVEL, buffer, size);
            // The address is returned because the pointer at the buffer's start points inside it,
            // so pointer minus address gives an offset into the copied bytes.
            return Raw.of(code, buffer.address(), buffer.toArray(JAVA_BYTE));
        } catch (Throwable t) {
            throw new NativeCallException(t);
        }
    }
}
