/*
 * Maven goal that adds a remote server's certificate to a keystore file. It fills in defaults for
 * alias, passphrase, port and keystore path, then loads the keystore and refuses an alias that is
 * already present. It then fetches the certificate over TLS, adds it as a trusted entry and writes
 * the keystore back to the same file. Checked security and I/O exceptions become a
 * MojoFailureException carrying the cause's message when there is one.
 */
package org.bravanor.mavenplugins.keystore.plugin;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.bravanor.mavenplugins.keystore.CertificateUtility;

/** 
 * the mojo
 * @goal install
 * @phase prepare-package
 * @requiresDependencyResolution runtime
 */
public class InstallMojo extends AbstractMojo
{
  /**
   * Kept alongside the base class's logger so execute can log through a plain field; setLog fills
   * both.
   */
  private Log log;

  /**
   * @parameter /server/host
   * @required
   */
  private String host;
		
  /**
   * @parameter /server/path
   * @required
   */
  private String path;
		
  /**
   * @parameter /server/passphrase
   */
  private String passphrase;
		
  /**
   * @parameter /server/alias
   */
  private String alias;
		
  @Override
  public void setLog(Log log)
  {
    super.setLog(log);
    this.log = log;
  }
	
  public void execute() throws MojoExecutionException, MojoFailureException
  {
    KeyStore keyStore;
    X509Certificate certificate;
    int index;
    // The local host and port shadow the field, while this.host keeps the raw "name[:port]" value.
    String host;
    int port;
    File keyStoreFile;
    CertificateUtility certUtil;
		
    if(alias == null)
    {
      // The alias takes the raw parameter with the port included, for example "example.org:8443".
      alias = this.host;
      log.info("using default value '"+alias+"' as keystore alias");
    }
		
    // When no passphrase is configured, a fixed default is used and logged.
    if(passphrase == null)
    {
      passphrase = "changeit";
      log.info("using default value '"+passphrase+"' as passphrase");
    }

    // Splits at the first colon: "example.org:8443" gives host "example.org" and port 8443, and
    // "example.org" gets port 443. A non-numeric port makes parseInt throw NumberFormatException,
    // which none of the catch blocks below handle.
    if((index = this.host.indexOf(":")) == -1)
    {
      host = this.host;
      port = 443;
    }
    else
    {
      host = this.host.substring(0,index);
      port = Integer.parseInt(this.host.substring(index+1));
    }

    if(path == null)
    {
      keyStoreFile = new File(CertificateUtility.JRE_KEYSTORE);
      log.info("using default value '"+keyStoreFile.getAbsolutePath()+"' as keystore");
    }
    else
    {
      keyStoreFile = new File(path);
    }

    try
    {
      certUtil = new CertificateUtility(log);
      keyStore = certUtil.getKeyStore(keyStoreFile,passphrase);
      // Checked before any network access, so a duplicate alias fails without contacting the host.
      // MojoFailureException is not caught below and reaches Maven as is.
      if(keyStore.containsAlias(alias))
      {
        throw new MojoFailureException("keystore allready has a certificate named '"+alias+"'");
      }
      certificate = certUtil.getCertificate(host,port);
      keyStore.setCertificateEntry(alias,certificate);
      // Writes back to the file it was read from, with the same passphrase.
      certUtil.store(keyStore,keyStoreFile,passphrase);
      log.info("added certificate " + alias		+ " in " + keyStoreFile.getAbsolutePath());
      log.info(certificate.getIssuerDN().getName());
    }
    catch (KeyStoreException x)
    {
      log.error(x);
      // Uses the cause's message when the exception wraps one, otherwise its own; the four
      // handlers below do the same.
      throw new MojoFailureException(x.getCause() != null ? x.getCause().getMessage() : x.getMessage());
    }
    catch (CertificateException x)
    {
      log.error(x);
      throw new MojoFailureException(x.getCause() != null ? x.getCause().getMessage() : x.getMessage());
    }
    catch (NoSuchAlgorithmException x)
    {
      log.error(x);
      throw new MojoFailureException(x.getCause() != null ? x.getCause().getMessage() : x.getMessage());
    }
    catch (KeyManagementException x)
    {
      log.error(x);
      throw new MojoFailureException(x.getCause() != null ? x.getCause().getMessage() : x.getMessage());
    }
    catch (IOException x)
    {
      log.error(x);
      throw new MojoFailureException(x.getCause() != null ? x.getCause().getMessage() : x.getMessage());
    }
  }
}
