package net.ralsania.dataviewer.ui.instance;

import static java.lang.System.Logger.Level.INFO;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.Timer;

import lombok.Generated;

import org.jspecify.annotations.Nullable;

/**
 * Holds hand-off requests while a modal dialog is showing or the application is not ready yet.
 *
 * <p>A repeating Swing timer sends the held clients heartbeats and routes the requests again
 * once no modal is showing. The timer runs only while the queue is not empty.
 */
final class ModalQueue {

    @Generated
    private static final System.Logger LOGGER = System.getLogger(ModalQueue.class.getName());

    private final List<HandOffRequest> held = new ArrayList<>();
    private final Supplier<Optional<Dialog>> modalFinder;
    private final Runnable drain;
    private final Timer heartbeat;
    private @Nullable Dialog watched;

    ModalQueue(Supplier<Optional<Dialog>> aModalFinder, Runnable aDrain, long aHeartbeatMillis) {
        modalFinder = aModalFinder;
        drain = aDrain;
        heartbeat = new Timer((int) aHeartbeatMillis, e -> tick());
        heartbeat.setRepeats(true);
    }

    /** Holds a request; a given modal is watched for its close and brought to the front. */
    void hold(HandOffRequest aRequest, @Nullable Dialog aDialog) {
        held.add(aRequest);
        if (aDialog != null) {
            watch(aDialog);
        }
        if (!heartbeat.isRunning()) {
            heartbeat.start();
        }
    }

    private void watch(Dialog aDialog) {
        if (watched != aDialog) {
            watched = aDialog;
            // Tick as soon as the modal closes instead of waiting for the timer.
            aDialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent aE) {
                    tick();
                }
            });
        }
        ForegroundSupport.bringToFront(aDialog);
    }

    List<HandOffRequest> takeAll() {
        List<HandOffRequest> out = List.copyOf(held);
        held.clear();
        return out;
    }

    boolean isEmpty() {
        return held.isEmpty();
    }

    int size() {
        return held.size();
    }

    boolean isTimerRunning() {
        return heartbeat.isRunning();
    }

    void stopTimer() {
        heartbeat.stop();
    }

    private void tick() {
        if (held.isEmpty()) {
            heartbeat.stop(); // the timer lives while the queue is not empty
            return;
        }
        Optional<Dialog> modal = modalFinder.get();
        if (modal.isPresent()) {
            if (watched != modal.get()) {
                watch(modal.get()); // a different modal: watch it and raise it
            }
            beat("QUEUED");
            return;
        }
        heartbeat.stop();
        watched = null;
        drain.run(); // route the held requests again
        if (!held.isEmpty() && modalFinder.get().isEmpty()) {
            // Requests held again without a modal are waiting for the application to start.
            beat("STARTING");
        }
    }

    private void beat(String aState) {
        for (HandOffRequest r : List.copyOf(held)) {
            if (!r.heartbeat(aState)) {
                held.remove(r);
                LOGGER.log(INFO, "Single instance: a held client went away");
            }
        }
    }
}
