package net.ralsania.dataviewer.ext;

/**
 * What extension discovery made of an extension, as reported by
 * {@link ExtensionRegistry#states()}.
 */
public record ExtensionState(String id, String name, String version, Status status, String detail) {

    public enum Status {
        /** Discovered and installed. */
        INSTALLED("Installed"),

        /** Discovered, but not available. */
        UNAVAILABLE("Not available"),

        /** Discovered, but switched off. */
        DISABLED("Switched off"),

        /** Discovered, but failed. */
        FAILED("Failed");

        private final String label;

        private Status(String aLabel) {
            label = aLabel;
        }

        /** The label for display. */
        public String label() {
            return label;
        }
    }

    /** Whether the extension is installed. */
    public boolean installed() {
        // Only INSTALLED counts; UNAVAILABLE, DISABLED and FAILED all read as not installed, which
        // also keeps their schemes unregistered.
        return status == Status.INSTALLED;
    }
}
