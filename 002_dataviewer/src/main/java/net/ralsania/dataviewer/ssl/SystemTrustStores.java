package net.ralsania.dataviewer.ssl;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.WARNING;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lombok.Generated;

/**
 * Loads the operating system's trusted root certificates as extra {@link KeyStore}s, so that a root installed into the operating
 * system is trusted here too.
 *
 * <p>
 * Nothing is stored by the application: the roots are read from the operating system on every load.
 */
public final class SystemTrustStores {

	@Generated
	private static final System.Logger LOGGER = System.getLogger(SystemTrustStores.class.getName());

	/** The Windows root certificate store. */
	static final String WINDOWS_ROOT = "Windows-ROOT";

	/** macOS: the system roots. */
	static final String MAC_ROOT = "KeychainStore-ROOT";

	/** macOS: the user's keychain. */
	static final String MAC_USER = "KeychainStore";

	private SystemTrustStores() {
	}

	/** The operating system's trusted roots for the running platform; empty where there is none to read (or the store cannot be read). */
	public static List<KeyStore> load() {
		return load(System.getProperty("os.name", ""));
	}

	/** The operating system's trusted roots for the named platform ({@code os.name} value). */
	static List<KeyStore> load(final String aOsName) {
		final List<String> types = typesFor(aOsName);
		if (types.isEmpty()) {
			LOGGER.log(DEBUG, "TLS: no operating system trust store on {0}; JDK roots only", aOsName);
			return List.of();
		}
		final List<KeyStore> stores = new ArrayList<>();
		int roots = 0;
		for (final String type : types) {
			try {
				final KeyStore ks = KeyStore.getInstance(type);
				ks.load(null, null);
				final int n = countCertificates(ks);
				if (n > 0) {
					stores.add(ks);
					roots += n;
				}
			} catch (IOException | GeneralSecurityException | RuntimeException ex) {
				// an unreadable native store is logged and skipped
				LOGGER.log(WARNING, "TLS: cannot read the operating system trust store {0}: {1}", type, ex.toString());
			}
		}
		LOGGER.log(INFO, "TLS: loaded {0} OS roots from {1}", Integer.valueOf(roots), types);
		return List.copyOf(stores);
	}

	static List<String> typesFor(final String aOsName) {
		final String os = aOsName.toLowerCase(Locale.ROOT);
		if (os.startsWith("windows")) {
			return List.of(WINDOWS_ROOT);
		}
		if (os.startsWith("mac")) {
			return List.of(MAC_ROOT, MAC_USER);
		}
		return List.of(); // other systems: JDK roots only
	}

	private static int countCertificates(final KeyStore aStore) throws GeneralSecurityException {
		int n = 0;
		for (final String alias : Collections.list(aStore.aliases())) {
			if (aStore.isCertificateEntry(alias)) {
				n++;
			}
		}
		return n;
	}
}
