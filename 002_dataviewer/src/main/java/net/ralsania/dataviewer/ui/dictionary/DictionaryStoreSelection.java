package net.ralsania.dataviewer.ui.dictionary;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import net.ralsania.datatable.dictionary.DictionaryStoreLocator;

import org.jspecify.annotations.Nullable;

/**
 * Choosing a dictionary store: reading the typed path, the checks a candidate has to pass, and putting it in use.
 */
public final class DictionaryStoreSelection {
	private DictionaryStoreSelection() {
		// not meant to be instantiated
	}

	/**
	 * Reads the path the operator typed.
	 *
	 * @param aText the typed path, possibly with surrounding whitespace
	 * @return the path, or {@code null} when it is empty or cannot be parsed
	 */
	public static @Nullable Path parse(@Nullable String aText) {
		if(aText != null && !aText.isBlank()) {
			try {
				// The text is trimmed, so surrounding spaces never become part of a folder name.
				return Path.of(aText.trim());
			} catch (InvalidPathException e) {
				return null;
			}
		}
		return null;
	}

	/** The message for a store this user cannot write. */
	private static String notWritable(Path aStore) {
		return "The dictionary store at " + aStore + " is not writable by this user.\n\nThis usually means it sits inside"
				+ " the installation directory. Choose a location you own — the default is a \"dictionaries\" folder"
				+ " under your own .ralsaniaDataBrowser directory.\n\nThe store location was not changed.";
	}

	/**
	 * Moves a path from another file system over to the default one, or hands it back unchanged when it already is on it.
	 *
	 * @param aPath the selected directory, on whatever file system the chooser was bound to
	 * @return the path on the default file system
	 */
	public static Path onDefaultProvider(Path aPath) {
		// Rebuilding from the string keeps the same path text on the default file system; a path
		// already on it is returned unchanged.
		return aPath.getFileSystem() == FileSystems.getDefault()
				? aPath
				: Path.of(aPath.toString());
	}

	/**
	 * The checks every candidate has to pass before it is written anywhere.
	 *
	 * <p>Nothing is created and nothing is switched while this answers, so a refusal leaves the current store in place.</p>
	 *
	 * @param aStore the candidate
	 * @return what the operator is told and asked to choose again, or {@code null} when the candidate may be put to work
	 */
	public static @Nullable String checkUsable(Path aStore) {
		if(Files.exists(aStore)) {
			if(!Files.isDirectory(aStore)) {
				return "The dictionary store at " + aStore + " is not a directory.\n\nChoose another location.";
			}
			return Files.isWritable(aStore) ? null : notWritable(aStore);
		}
		// The store does not exist yet: the nearest existing ancestor decides whether it can be created.
		for(Path p = aStore.getParent(); p != null; p = p.getParent()) {
			if(Files.exists(p)) {
				if(!Files.isDirectory(p)) {
					return "The dictionary store at " + aStore + " cannot be created: " + p
							+ " is a file.\n\nChoose another location.";
				}
				return Files.isWritable(p) ? null : notWritable(aStore);
			}
		}
		// Reached when no ancestor exists at all, such as a relative path whose first segment is
		// missing; it is not refused here.
		return null;
	}

	/**
	 * Puts a store in use, or says why it was not.
	 *
	 * <p>Both things that can fail are said: the directory cannot be created, or it exists and cannot be written.</p>
	 *
	 * @param aStore the store to put in use
	 * @return what the operator is told, or {@code null} when the store now stands
	 */
	public static @Nullable String applyStore(Path aStore) {
		try {
			DictionaryStoreLocator.createPrivateDirectories(aStore);
		} catch (IOException ex) {
			return "Could not create the dictionary store at " + aStore + ": " + ex.getMessage()
					+ "\n\nThe store location was not changed.";
		}
		// Creating it proves nothing of a folder that already existed.
		if(!Files.isWritable(aStore)) {
			return notWritable(aStore);
		}
		// Makes the new store the one in use.
		System.setProperty("corej.dictionariesDir", aStore.toAbsolutePath().toString());
		return null;
	}
}
