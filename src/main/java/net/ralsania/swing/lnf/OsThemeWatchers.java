/*
 * Picks a shell command that reports the desktop's light or dark setting, choosing it from the
 * os.name property. It wraps that command in a watcher that runs it once at construction, which
 * gives the first theme and whether the platform answers at all. The first listener added to a
 * live watcher starts one daemon thread that reruns the command after a fixed delay. Each run that
 * yields a known theme different from the stored one stores it and tells every listener. Close
 * stops the thread and drops the listeners; addListener and close share one lock.
 */
package net.ralsania.swing.lnf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/** Creates the {@link OsThemeWatcher} of this platform. */
public final class OsThemeWatchers {
    /**
     * Seconds both before the first poll and between the end of one poll and the start of the
     * next.
     */
    private static final long POLL_SECONDS = 3;

    private OsThemeWatchers() {
    }

    /**
     * A watcher that asks the platform's own tool (macOS {@code defaults}, the Windows registry,
     * GNOME {@code gsettings}) and polls it while someone listens; not live where the tool gives no answer.
     */
    public static OsThemeWatcher createDefault() {
        // Lower-casing with the root locale keeps the contains checks independent of the default
        // locale; a missing property gives an empty string, which falls through to the gsettings
        // branch.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<String> command;
        if (os.contains("mac")) {
            command = List.of("defaults", "read", "-g", "AppleInterfaceStyle");
        } else if (os.contains("win")) {
            command = List.of("reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                    "/v", "AppsUseLightTheme");
        } else {
            command = List.of("gsettings", "get", "org.gnome.desktop.interface", "color-scheme");
        }
        return new PollingWatcher(command);
    }

    /** Reads the theme from a probe's exit code and output. */
    static OsTheme parse(List<String> aCommand, int aExit, String aOutput) {
        // The command's first word decides which output format is expected.
        return switch (aCommand.get(0)) {
            // The key is absent (non-zero exit) in light appearance.
            case "defaults" -> aExit == 0 && aOutput.contains("Dark") ? OsTheme.DARK : OsTheme.LIGHT;
            // Example: output ending in "AppsUseLightTheme REG_DWORD 0x0" gives DARK. The exit
            // code is not consulted, so output holding neither value, such as an error message,
            // gives UNKNOWN.
            case "reg" -> aOutput.contains("0x0") ? OsTheme.DARK : aOutput.contains("0x1") ? OsTheme.LIGHT : OsTheme.UNKNOWN;
            // An output such as 'prefer-dark' contains "dark" and gives DARK, while 'default'
            // gives LIGHT; a failing exit gives UNKNOWN.
            default -> aExit != 0 ? OsTheme.UNKNOWN : aOutput.contains("dark") ? OsTheme.DARK : OsTheme.LIGHT;
        };
    }

    private static final class PollingWatcher implements OsThemeWatcher {
        private final List<String> command;
        private final boolean live;
        private final List<Consumer<OsTheme>> listeners = new CopyOnWriteArrayList<>();
        private volatile OsTheme theme;
        /**
         * Created by the first listener of a live watcher and reset to null by close; only touched
         * inside the synchronized methods.
         */
        private @Nullable ScheduledExecutorService poller;

        PollingWatcher(List<String> aCommand) {
            command = aCommand;
            // The caller is blocked while the command runs.
            theme = probe();
            // Liveness is fixed here: a watcher whose first probe fails is never polled, even if
            // later probes would succeed.
            live = theme != OsTheme.UNKNOWN;
        }

        private OsTheme probe() {
            try {
                // Merging stderr into stdout lets error text reach parse too, which matters for
                // the reg and defaults cases that search the output.
                Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // The output is read to its end before this wait; if the process has not exited
                // within five seconds it is destroyed and the result is UNKNOWN.
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroy();
                    return OsTheme.UNKNOWN;
                }
                return parse(command, p.exitValue(), out);
            } catch (IOException ex) {
                return OsTheme.UNKNOWN;
            } catch (InterruptedException ex) {
                // Restores the interrupt flag, which shutdownNow in close or a caller sets, so it
                // stays visible after returning UNKNOWN.
                Thread.currentThread().interrupt();
                return OsTheme.UNKNOWN;
            }
        }

        @Override
        public boolean isLive() {
            return live;
        }

        @Override
        public OsTheme currentTheme() {
            return theme;
        }

        @Override
        public synchronized AutoCloseable addListener(Consumer<OsTheme> aListener) {
            listeners.add(aListener);
            // A watcher that is not live still records listeners but never polls, so they are
            // never called.
            if (live && poller == null) {
                poller = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "OsThemeWatcher");
                    t.setDaemon(true);
                    return t;
                });
                // Fixed delay rather than fixed rate, so slow probes never overlap or pile up.
                poller.scheduleWithFixedDelay(this::poll, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
            }
            // Unsubscribing only removes the listener; the poller keeps probing until close.
            return () -> listeners.remove(aListener);
        }

        private void poll() {
            OsTheme now = probe();
            // UNKNOWN from a failed poll is ignored, so a passing failure keeps the last known
            // theme; listeners run on the poller thread.
            if (now != OsTheme.UNKNOWN && now != theme) {
                theme = now;
                listeners.forEach(l -> l.accept(now));
            }
        }

        @Override
        public synchronized void close() {
            if (poller != null) {
                // Interrupts a probe in progress, whose wait then yields UNKNOWN, which poll
                // ignores.
                poller.shutdownNow();
                poller = null;
            }
            listeners.clear();
        }
    }
}
