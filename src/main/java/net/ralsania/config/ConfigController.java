package net.ralsania.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.jspecify.annotations.Nullable;

/**
 * One JSON config file: settings live at dotted paths ({@code "window.bounds"}) of one JSON
 * object. Without a file the layer is empty and saving does nothing.
 */
public class ConfigController extends AbstractConfigController {
    private final @Nullable Path file;
    private final ObjectMapper mapper;
    /**
     * Replaced as a whole by load; guarded by this.
     */
    private ObjectNode root;

    public ConfigController(@Nullable Path aFile) {
        this(aFile, new ObjectMapper());
    }

    public ConfigController(@Nullable Path aFile, ObjectMapper aMapper) {
        file = aFile;
        mapper = aMapper;
        // Empty until load is called.
        root = aMapper.createObjectNode();
    }

    public ConfigController addModule(Module aModule) {
        mapper.registerModule(aModule);
        return this;
    }

    @Override
    public ObjectMapper getMapper() {
        return mapper;
    }

    public @Nullable Path getFile() {
        return file;
    }

    /**
     * Reads the file; a missing file is an empty layer. Invalid JSON, content after the value and
     * a key repeated within one object are refused.
     */
    public void load() throws IOException {
        ObjectNode read = mapper.createObjectNode();
        if (file != null && Files.exists(file)) {
            // Parsed outside the lock, so readers see the old root until the new one is complete.
            JsonNode node = mapper.reader()
                    .with(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readTree(Files.readAllBytes(file));
            // An empty file yields no node and counts as an empty object.
            if (node == null || node.isMissingNode()) {
                node = mapper.createObjectNode();
            }
            if (!(node instanceof ObjectNode obj)) {
                throw new IOException(file + " does not hold a JSON object");
            }
            read = obj;
        }
        synchronized (this) {
            root = read;
        }
        // null tells every element, since any value may differ after a reload.
        fireChanged(null);
    }

    /** Writes the file (through a temporary file, so a failed write leaves the old one). */
    public void save() throws IOException {
        if (file == null) {
            return;
        }
        byte[] bytes;
        synchronized (this) {
            // Serialized under the lock for a consistent snapshot; the disk is written outside it.
            bytes = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(root);
        }
        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // The temporary file is in the same directory so that the move can be atomic.
        Path tmp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
        try {
            Files.write(tmp, bytes);
            // ATOMIC_MOVE throws AtomicMoveNotSupportedException where the file system cannot do
            // it.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone; this deletes it only after a
            // failure.
            Files.deleteIfExists(tmp);
        }
    }

    /** The node at a path, the very node held, or {@code null}. */
    public synchronized @Nullable JsonNode getNode(String aPath) {
        // A live node: changing it alters the layer without sending change events.
        return nodeAt(root, aPath);
    }

    synchronized ObjectNode root() {
        return root;
    }

    /** A single file locks nothing. */
    @Override
    public boolean isLocked(String aPath) {
        return false;
    }

    @Override
    @Nullable JsonNode userNode(String aPath) {
        return getNode(aPath);
    }

    @Override
    @Nullable JsonNode globalNode(String aPath) {
        return null;
    }

    @Override
    synchronized boolean writeUser(String aPath, @Nullable JsonNode aNode) {
        return putAt(root, aPath, aNode);
    }
}
