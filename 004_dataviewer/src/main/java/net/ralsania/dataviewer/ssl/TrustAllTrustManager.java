/*
 * Accepts every client and server certificate chain without any check; for a server chain it only
 * logs the leaf's issuer at an adjustable level, and SSLHelper installs it in an SSLContext for a
 * single connection.
 */
package net.ralsania.dataviewer.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import lombok.Getter;
import lombok.NonNull;

/**
 * Trusts all certificates unconditionally.
 */
public class TrustAllTrustManager implements X509TrustManager {

	private static final System.Logger LOGGER = System.getLogger(TrustAllTrustManager.class.getName());

	@Getter
	private System.Logger.Level logLevel = System.Logger.Level.WARNING;

	/**
	 * Lombok's NonNull rejects a null level before the field changes; the new level applies to
	 * later server checks.
	 */
	public void setLogLevel(@NonNull System.Logger.Level aLevel) {
		logLevel = aLevel;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) {
		// ignore the request
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) {
		// Only the leaf at index zero is read, and nothing is thrown, so every chain is accepted.
		X509Certificate cert = certs[0];
		X500Principal issuerPrincipal = cert.getIssuerX500Principal();
		if (issuerPrincipal != null) {
			LOGGER.log(logLevel,
					"Will silently trust SSL certificate from {0}.",
					issuerPrincipal.getName());
		} else {
			LOGGER.log(logLevel, "Will silently trust SSL certificate.");
		}
	}
}
