/*
 * Runs InstallMojo against a local TLS server whose key pair is made with the JDK's keytool, and
 * checks that the server's certificate lands in a trust store under the name host:port. The goal's
 * parameters are set by reflection on its private fields, and its info messages are collected into
 * a buffer. A second run against the same store is expected to fail because the certificate is
 * already there.
 */
package org.bravanor.mavenplugins.keystore.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.Test;

public class InstallMojoTest {
    /**
     * Serves as the password of both stores and of the server key, since KeyManagerFactory.init
     * below unlocks the key with it.
     */
    private static final char[] PASSPHRASE = "changeit".toCharArray();

    private KeyStore load(File file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A missing file gives a new empty store, because KeyStore.load with a null stream
        // initialises an empty one.
        InputStream in = file.exists() ? new FileInputStream(file) : null;
        keyStore.load(in, PASSPHRASE);
        if (in != null) {
            in.close();
        }
        return keyStore;
    }

    private void run(String host, File keyStore, final StringBuffer log) throws Exception {
        InstallMojo mojo = new InstallMojo();
        mojo.setLog(new SystemStreamLog() {
            public void info(CharSequence content) {
                log.append(content).append('\n');
            }
        });
        // set as Maven sets the goal's parameters
        for (String[] parameter : new String[][] {{"host", host}, {"path", keyStore.getPath()}, {"passphrase", "changeit"}}) {
            // getDeclaredField throws NoSuchFieldException if InstallMojo renames a field, so
            // these names must match the goal's fields.
            Field field = InstallMojo.class.getDeclaredField(parameter[0]);
            field.setAccessible(true);
            field.set(mojo, parameter[1]);
        }
        mojo.execute();
    }

    @Test
    public void installAddsTheServersCertificateOnce() throws Exception {
        File dir = new File("target/install-test");
        dir.mkdirs();
        File serverKeys = new File(dir, "server.p12");
        File keyStoreFile = new File(dir, "truststore.p12");
        serverKeys.delete();
        keyStoreFile.delete();
        // The distinguished name set here is what the goal's log must show later. A validity of 2
        // days is enough for the test run.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", serverKeys.getPath(), "-storepass", "changeit", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost, O=Test", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // Writes the empty trust store to disk, so an existing store is in place before the goal
        // runs.
        KeyStore empty = load(keyStoreFile);
        OutputStream out = new FileOutputStream(keyStoreFile);
        empty.store(out, PASSPHRASE);
        out.close();

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(load(serverKeys), PASSPHRASE);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the platform defaults. Only the server
        // side needs keys here.
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 takes a free port and 5 is the backlog. Binding to loopback keeps the server off
        // other interfaces.
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5,
                InetAddress.getLoopbackAddress());
        Thread serving = new Thread() {
            public void run() {
                try {
                    // Accepts connections until server.close in the finally block makes accept
                    // throw, which ends the thread.
                    while (true) {
                        SSLSocket socket = (SSLSocket) server.accept();
                        try {
                            // The handshake is what presents the server's certificate to the
                            // connecting client.
                            socket.startHandshake();
                        } catch (Exception x) {
                            // the client closes after the handshake
                        }
                        socket.close();
                    }
                } catch (Exception x) {
                    // server closed
                }
            }
        };
        serving.start();
        // This host:port string is also the alias the certificate is expected under in the trust
        // store.
        String host = "localhost:" + server.getLocalPort();
        try {
            StringBuffer log = new StringBuffer();
            run(host, keyStoreFile, log);
            Certificate certificate = load(keyStoreFile).getCertificate(host);
            // Certificate.equals compares the encoded forms, so the stored certificate must be the
            // very one keytool generated.
            assertEquals(load(serverKeys).getCertificate("server"), certificate);
            assertTrue(log.toString(), log.toString().contains("CN=localhost, O=Test"));

            try {
                // The same log is reused, so this run's messages add to the first run's.
                run(host, keyStoreFile, log);
                fail("installed twice");
            } catch (MojoFailureException x) {
                assertEquals("keystore allready has a certificate named '" + host + "'", x.getMessage());
            }
        } finally {
            server.close();
        }
    }
}
