package net.ralsania.dataviewer.ui.find;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Contract for the component-specific side of find and replace; the synchronous perform is the
 * core, the async helpers wrap it.
 */
public interface IFindWorker {

    /**
     * Feature identifiers this worker can honour, drawn from IFindFeatures.
     */
    List<Object> getSupportedFeatures();

    /**
     * Performs the specified find or replace request.
     *
     * @param aRequest request to perform.
     * @return result of the operation, may be null.
     */
    @Nullable FindResult perform( FindRequest aRequest );

    /**
     * Highlights the results of the find or replace action on the target
     * component.
     *
     * @param aFinding find op to highlight the results of.
     */
    void highlight( FindResult aFinding );

    /**
     * Creates the task required to perform the specified search request.
     * <p>
     * This allows the search to be offloaded to another thread.
     *
     * @param aRequest request to perform.
     * @return the task object which can be passed on to
     *         CompletableFuture::supplyAsync().
     */
    default Supplier<FindResult> createFindTask( FindRequest aRequest )
    {
        // The request is captured, so the task runs perform later on whatever thread executes it;
        // a null result passes through unchanged.
        return () -> { return perform( aRequest ); };
    }

    /**
     * @param aRequest request to execute.
     * @return completable-future for the find action.
     */
    default CompletableFuture<FindResult> performAsync( FindRequest aRequest )
    {
        // Runs on the common fork-join pool, so perform must not assume it is on the Swing event
        // thread.
        return CompletableFuture.supplyAsync( createFindTask( aRequest ) );
    }

}
