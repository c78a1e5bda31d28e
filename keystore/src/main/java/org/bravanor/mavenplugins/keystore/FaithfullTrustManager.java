/*
 * Trust manager for one handshake in CertificateUtility.getCertificate, which reads the recorded
 * chain afterwards through getCertificates.
 */
package org.bravanor.mavenplugins.keystore;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** accepts any certificate chain and remembers the last one it was shown */
public class FaithfullTrustManager implements X509TrustManager
{
	/**
	 * Null until a check method runs; the client and server checks both overwrite it, so it holds
	 * whichever chain arrived last.
	 */
	private X509Certificate[] certificates;

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		// Returns an empty array rather than null, naming no accepted issuers.
		return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
	{
		certificates = certs;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
	{
		certificates = certs;
	}

	public X509Certificate[] getCertificates()
	{
		return certificates;
	}
}
