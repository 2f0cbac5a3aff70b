package net.ralsania.dataviewer.ui.filechooser;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

/**
 * Loads directory entries asynchronously via {@link CompletableFuture}.
 * Supports cancellation of the current load operation.
 */
public class DirectoryLoader {

	private static final System.Logger LOGGER = System.getLogger( DirectoryLoader.class.getName() );

	/**
	 * Each load gets its own flag; replacing the field lets cancel() stop the old task without the
	 * new one seeing a set flag.
	 */
	private volatile AtomicBoolean cancelled = new AtomicBoolean( false );
	private volatile @Nullable CompletableFuture<List<FileEntry>> currentLoad;

	/**
	 * Loads the directory entries for the given path asynchronously.
	 *
	 * @param aDir      the directory to list; must be a directory.
	 * @param aExecutor executor for background work.
	 * @return a future that completes with the list of file entries.
	 */
	public CompletableFuture<List<FileEntry>> loadAsync(Path aDir, ExecutorService aExecutor) {
		// Starting a new load cancels the previous one, so at most one load is current.
		cancel();
		AtomicBoolean cancelFlag = new AtomicBoolean( false );
		this.cancelled = cancelFlag;
		CompletableFuture<List<FileEntry>> future = CompletableFuture.supplyAsync(
				() -> loadDirectory( aDir, cancelFlag ), aExecutor );
		this.currentLoad = future;
		return future;
	}

	/**
	 * Cancels the current load operation, if it is still in progress.
	 */
	public void cancel() {
		cancelled.set( true );
		CompletableFuture<List<FileEntry>> load = currentLoad;
		if ( load != null ) {
			// cancel(true) on a CompletableFuture does not interrupt the running task; the flag
			// checked in loadDirectory is what stops the listing.
			load.cancel( true );
		}
	}

	/**
	 * Returns {@code true} if a load operation is currently in progress.
	 */
	public boolean isLoading() {
		CompletableFuture<List<FileEntry>> load = currentLoad;
		return load != null && !load.isDone();
	}

	/**
	 * Exception thrown when a directory cannot be accessed.
	 */
	public static class DirectoryAccessException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public DirectoryAccessException(String aMessage, Throwable aCause) {
			super( aMessage, aCause );
		}
	}

	// -------------------------------------------------------------------------

	private List<FileEntry> loadDirectory(Path aDir, AtomicBoolean aCancelFlag) {
		List<FileEntry> entries = new ArrayList<>();
		try ( DirectoryStream<Path> stream = Files.newDirectoryStream( aDir ) ) {
			for ( Path entry : stream ) {
				if ( aCancelFlag.get() ) {
					// A cancelled load returns an empty list rather than throwing; callers should
					// check whether the future was cancelled before using the result.
					return new ArrayList<>();
				}
				addEntryIfAccessible( entry, entries );
			}
		} catch ( AccessDeniedException ex ) {
			throw new DirectoryAccessException( "Access denied: " + aDir, ex );
		} catch ( IOException ex ) {
			throw new DirectoryAccessException( "Failed to list directory: " + aDir, ex );
		}
		// Sorting relies on FileEntry's natural order.
		Collections.sort( entries );
		return entries;
	}

	/**
	 * Entries whose attributes cannot be read are skipped and logged, so one unreadable file does
	 * not fail the whole listing.
	 */
	private static void addEntryIfAccessible(Path aEntry, List<FileEntry> aEntries) {
		try {
			BasicFileAttributes attrs = Files.readAttributes( aEntry, BasicFileAttributes.class );
			aEntries.add( FileEntry.of( aEntry, attrs ) );
		} catch ( AccessDeniedException e ) {
			LOGGER.log( System.Logger.Level.DEBUG, "Access denied: {0}", aEntry );
		} catch ( IOException ex ) {
			LOGGER.log( System.Logger.Level.WARNING, "Failed to read attributes for: {0}", aEntry, ex );
		}
	}
}
