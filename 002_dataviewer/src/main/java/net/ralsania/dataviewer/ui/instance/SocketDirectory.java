package net.ralsania.dataviewer.ui.instance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Locates and validates the per-user fallback directory for the single-instance socket. A fallback
 * directory is accepted only when it is owner-only AND owned by the current user.
 */
public final class SocketDirectory {

	private static final System.Logger LOGGER = System.getLogger(SocketDirectory.class.getName());

	static final Set<PosixFilePermission> OWNER_ONLY =
			PosixFilePermissions.fromString("rwx------");

	private SocketDirectory() {
	}

	/**
	 * Candidate fallback directories, most trusted first, or empty when no fallback is supported. The
	 * fallback exists only for Linux, with {@code XDG_RUNTIME_DIR} preferred when available. Parameters
	 * are explicit so the platform logic is unit-testable.
	 */
	static List<Path> fallbackCandidates(Path aInstanceDir, String aOsName,
			UnaryOperator<String> aEnv, String aTmpDir, String aUserName) {
		List<Path> out = new ArrayList<>();
		// The check is a substring match on the lowercased name, so any OS name containing "linux"
		// qualifies; every other platform gets no fallback at all.
		if (!aOsName.toLowerCase(Locale.ROOT).contains("linux")) {
			return out;
		}
		// Hashing the absolute path gives each instance directory its own socket directory, so two
		// installs never share one; the name stays 16 hex characters however long the path is.
		String hash = shortHash(aInstanceDir.toAbsolutePath().toString());
		String runtime = aEnv.apply("XDG_RUNTIME_DIR");
		if (runtime != null && !runtime.isBlank()) {
			out.add(Path.of(runtime).resolve("ralsania-" + hash));
		}
		// The temp directory is shared between users, so the user name goes into the name, and it
		// is sanitized so it cannot add separators or dots.
		out.add(Path.of(aTmpDir).resolve("ralsania-" + safeName(aUserName) + "-" + hash));
		return out;
	}

	/**
	 * Creates {@code aDir} with the owner-only mode ({@code rwx------}) applied at creation time, then
	 * verifies it. An already existing directory is adopted only if it passes the verification.
	 *
	 * @return {@code null} when {@code aDir} is ready and owner-only and owned by the current user; the
	 *         reason otherwise (e.g. another user pre-created it)
	 */
	static @Nullable String createStrictOwnerOnly(Path aDir, Path aOwnDir) {
		try {
			// Applying the mode at creation leaves no window in which the directory exists with
			// wider permissions.
			Files.createDirectory(aDir, attributesFor(aDir));
		} catch (FileAlreadyExistsException anExisting) {
			// The directory already exists; adopt it only if it is owned by us and owner-only.
			LOGGER.log(System.Logger.Level.DEBUG, "Single instance: fallback directory exists: " + aDir);
		} catch (IOException | UnsupportedOperationException | SecurityException anFail) {
			return aDir + ": " + anFail;
		}
		// A freshly created directory is verified too, so both paths pass the same owner and mode
		// checks.
		return verifyStrictOwnerOnly(aDir, aOwnDir);
	}

	/**
	 * A directory is safe for the socket only if it is not a symlink, is a real directory owned by the
	 * current user, and is owner-only; {@code aOwnDir} is used just to read the expected principal.
	 *
	 * @return {@code null} when safe; the reason otherwise.
	 */
	static @Nullable String verifyStrictOwnerOnly(Path aDir, Path aOwnDir) {
		try {
			// Checked before the attribute reads so a link planted by another user is refused
			// rather than followed.
			if (Files.isSymbolicLink(aDir)) {
				return aDir + " is a symbolic link";
			}
			if (!Files.isDirectory(aDir, LinkOption.NOFOLLOW_LINKS)) {
				return aDir + " is not a directory";
			}
			PosixFileAttributeView view = Files.getFileAttributeView(
					aDir, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
			// Without a POSIX view there are no owner or mode bits to check, so the directory is
			// accepted as is.
			if (view == null) {
				return null;
			}
			PosixFileAttributes attrs = view.readAttributes();
			// The set must equal rwx------ exactly; a missing owner bit fails just like an extra
			// group or other bit.
			if (!OWNER_ONLY.equals(attrs.permissions())) {
				return aDir + " is not owner-only ("
						+ PosixFilePermissions.toString(attrs.permissions()) + ")";
			}
			// The expected owner comes from a directory this process already owns, not from the
			// user name, so a name that maps to another account cannot match.
			UserPrincipal me = Files.getOwner(aOwnDir, LinkOption.NOFOLLOW_LINKS);
			if (!me.equals(attrs.owner())) {
				return aDir + " is owned by " + attrs.owner().getName();
			}
			return null;
		} catch (IOException | UnsupportedOperationException | SecurityException anFail) {
			return aDir + ": " + anFail;
		}
	}

	/**
	 * Best-effort hardening for a directory such as the client's instance directory: creates it when
	 * missing and re-asserts owner-only permissions rather than refusing.
	 *
	 * @return {@code null} once owner-only; the reason if it cannot be made so.
	 */
	static @Nullable String ensureOwnerOnly(Path aDir) {
		try {
			if (!Files.isDirectory(aDir, LinkOption.NOFOLLOW_LINKS)) {
				// A file or symlink of that name is refused rather than replaced.
				if (Files.exists(aDir, LinkOption.NOFOLLOW_LINKS)) {
					return aDir + " exists and is not a directory";
				}
				// Unlike createDirectory, missing parents are created too, and those receive the
				// same owner-only mode.
				Files.createDirectories(aDir, attributesFor(aDir));
			}
			PosixFileAttributeView view = Files.getFileAttributeView(
					aDir, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
			// Permissions are tightened in place rather than refused, because this directory
			// belongs to the client and is only being hardened.
			if (view != null && !OWNER_ONLY.equals(view.readAttributes().permissions())) {
				view.setPermissions(OWNER_ONLY);
			}
			return null;
		} catch (IOException | UnsupportedOperationException | SecurityException anFail) {
			return aDir + ": " + anFail;
		}
	}

	/** {@code createDirectory} attributes applying the owner-only mode on POSIX filesystems. */
	private static FileAttribute<?>[] attributesFor(Path aDir) {
		// Non-POSIX filesystems reject the posix attribute at creation, so none is passed there.
		if (aDir.getFileSystem().supportedFileAttributeViews().contains("posix")) {
			return new FileAttribute<?>[] { PosixFilePermissions.asFileAttribute(OWNER_ONLY) };
		}
		return new FileAttribute<?>[0];
	}

	static String shortHash(String aText) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256")
					.digest(aText.getBytes(StandardCharsets.UTF_8));
			// Only the first 8 of the 32 digest bytes are kept, which gives 16 hex characters.
			return HexFormat.of().formatHex(hash, 0, 8);
		} catch (NoSuchAlgorithmException anFail) {
			// SHA-256 is mandatory in every JDK implementation; unreachable.
			throw new IllegalStateException("SHA-256 is mandatory in every JDK", anFail);
		}
	}

	static String safeName(String aUserName) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aUserName.length(); i++) {
			char c = aUserName.charAt(i);
			sb.append(Character.isLetterOrDigit(c) ? c : '_');
		}
		// A user name that is empty gives "user"; a name of only symbols still gives underscores,
		// for example "a.b" becomes "a_b".
		return sb.isEmpty() ? "user" : sb.toString();
	}
}
