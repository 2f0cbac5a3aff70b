package net.ralsania.dataviewer.ui.databricks;

import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.support.UpdateViewUiSupport;

import org.jspecify.annotations.Nullable;

/**
 * The {@link UpdateViewUiSupport} used by the Databricks connection flow.
 * <p>
 * When the abort button is pressed, the armed <code>onAbort</code> callback is
 * run once before the regular abort handling.
 */
class AbortableUiSupport extends UpdateViewUiSupport {

    /** The callback run on abort; run at most once, then cleared. */
    private @Nullable Runnable onAbort;


    /**
     * The constructor.
     *
     * @param aPane the pane whose abort button this support wires.
     */
    AbortableUiSupport(ViewerRootPane aPane) {
        super(aPane);
    }


    /**
     * The callback to run when the abort button is pressed, or <code>null</code>
     * for none.
     *
     * @param aOnAbort the callback.
     */
    void setOnAbort(@Nullable Runnable aOnAbort) {
        this.onAbort = aOnAbort;
    }


    @Override
    protected void abortPressed() {
        // The field is read and cleared before the callback runs, so a callback that presses abort
        // again or re-arms a new callback does not run the old one a second time.
        var aOnAbort = onAbort;
        onAbort = null;
        if (aOnAbort != null) {
            aOnAbort.run();
        }
        // The regular abort handling runs after the callback, whether or not one was armed.
        super.abortPressed();
    }

}
