/*
 * Reads and writes keystore files and fetches a remote server's TLS certificate. The mojo calls
 * getKeyStore, then getCertificate, then store, using the same file and passphrase each time. The
 * loaded store is changed in memory and then written back whole. Each file stream is closed in a
 * finally block, and a failed close is only logged. The only state the methods share is the Maven
 * log passed to the constructor.
 */
package org.bravanor.mavenplugins.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.maven.plugin.logging.Log;

public class CertificateUtility
{
  /**
   * Same cacerts file that getJdkKeyStore builds from separate File segments; the mojo falls back
   * to it when no keystore path is configured.
   */
  public static final String JRE_KEYSTORE = System.getProperty("java.home")+"/lib/security/cacerts";
  private Log log;
  
  public CertificateUtility(Log log)
  {
    this.log = log;
  }
	
  /** save a key store to file */
  public void store(KeyStore keyStore, File file, String passphrase) throws FileNotFoundException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
  {
    // Opened before the try, so if the file cannot be opened there is no stream to close and
    // FileNotFoundException propagates unchanged.
    OutputStream out = new FileOutputStream(file);
    log.debug("saveing keystore "+file.getAbsolutePath());
    try
    {
      keyStore.store(out, passphrase.toCharArray());
    }
    finally
    {
      try
      {
        out.close();
      }
      catch(IOException x)
      {
        // Close errors are logged, not rethrown, so they never replace an exception from store or
        // turn a completed write into a failure.
        log.error("failed closing "+file.getAbsolutePath()+" stream",x);
      }
    }
  }

  /** load a key store */
  public KeyStore getKeyStore(File file, String passphrase) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
  {
    InputStream in = new FileInputStream(file);
    KeyStore keyStore;
    log.debug("loading keystore "+file.getAbsolutePath());
    try
    {
      // Uses the JVM's default keystore type, so the file must be in that format; the passphrase
      // is converted to chars and must not be null.
      keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(in,passphrase.toCharArray());
    }
    finally
    {
      try
      {
        in.close();
      }
      catch(IOException x)
      { 
        log.error("failed closing input stream of "+file.getAbsolutePath());
      }
    }
    return keyStore;
  }

	/** load the jdk key store */
	public KeyStore getJdkKeyStore(String passphrase) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
	{
		File file = new File(System.getProperty("java.home"),"lib");
		file = new File(file,"security");
		file = new File(file,"cacerts");
		return getKeyStore(file, passphrase);
	}
	
	/** fetch a certificate from a remote host */
	public X509Certificate getCertificate(String host, int port) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException
	{
	  log.debug("fetching certificate from "+host+":"+port);
		FaithfullTrustManager trustManager = new FaithfullTrustManager();
		SSLContext context;
		SSLSocketFactory factory;
		SSLSocket socket;

		context = SSLContext.getInstance("TLS");
		// The only trust manager records the chain the server presents instead of checking it, so
		// the handshake reaches the certificate whatever its issuer.
		context.init(null, new TrustManager[] { trustManager }, null);
		factory = context.getSocketFactory();
		socket = (SSLSocket)factory.createSocket(host, port);
		// A ten-second read timeout makes a silent host fail the handshake rather than block the
		// build.
		socket.setSoTimeout(10000);
		try
		{
			socket.startHandshake();
		}
		finally
		{
			socket.close();
		}
		// If the handshake never called the trust manager, no chain was recorded, and that is
		// reported as an IOException.
		if(trustManager.getCertificates() == null ||
		   trustManager.getCertificates().length==0)
		{
		  throw new IOException("unable to fetch certificate from "+host+":"+port);
		}
		// In TLS the server's own certificate comes first in the chain, so only that entry is
		// returned.
		return trustManager.getCertificates()[0];
	}
}
