package net.ralsania.osb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Runs the OSB stand-in {@code stubs/OsbStubServer.java} on a free local port. */
public final class OsbStubProcess implements AutoCloseable {
    private final Process process;
    private final String baseUrl;

    public OsbStubProcess() throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/OsbStubServer.java", "0", "stubs/osb-data")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.contains("http://")) {
            // skip launcher output
        }
        // readLine gave null, meaning the output ended, for example because the process exited,
        // before any URL appeared.
        if (line == null) {
            process.destroy();
            throw new IOException("OSB stand-in did not start");
        }
        baseUrl = line.substring(line.indexOf("http://"));
    }

    /** Root URL ending in "/". */
    public String baseUrl() {
        return baseUrl;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
