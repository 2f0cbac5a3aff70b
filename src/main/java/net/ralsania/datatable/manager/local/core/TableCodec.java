package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads and writes one file format of the local engine.
 */
interface TableCodec {
    LocalTableData read(Path aFile) throws IOException;

    /** Writes the columns and rows of {@code aData} in their order; {@code aAppend} where the format holds several tables. */
    void write(LocalTableData aData, Path aFile, boolean aAppend) throws IOException;
}
