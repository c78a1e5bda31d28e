/*
 * Reads and writes the version element of pom.xml in the working directory through dom4j,
 * converting its text to and from Version with a VersionFormatter built from the "version.format"
 * config value. writeVersion loads the file, replaces the root's version text and saves the whole
 * document back; readVersion parses either the file or given XML text. The implementation class
 * can be replaced through a config key, and the single instance is picked when the class
 * initializes.
 */
package org.bravanor.mavenplugins.version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.bravanor.mavenplugins.version.exception.PomInstantiationException;
import org.bravanor.mavenplugins.version.exception.VersionLoadException;
import org.bravanor.mavenplugins.version.exception.VersionParseException;
import org.bravanor.mavenplugins.version.exception.VersionSaveException;
import org.xml.sax.SAXException;

public class Pom {
    public static final String CFG_POM_IMPLEMENTATION = "org.bravanor.mavenplugins.version.pom.implementation";
    /**
     * Chosen once at class initialization, so the implementation key must already be in Config by
     * the first use of Pom; later changes have no effect, and a failure here surfaces as
     * ExceptionInInitializerError.
     */
    private static final Pom INSTANCE = newInstance();

    protected Pom() {
    }

    private static Pom newInstance() throws PomInstantiationException {
        String pomImpl = Config.getInstance().get(CFG_POM_IMPLEMENTATION);
        if( pomImpl == null) {
            return new Pom();
        }
        try {
            // The class must extend Pom and have an accessible no-argument constructor; a class of
            // another type fails with an uncaught ClassCastException.
            return (Pom) Class.forName(pomImpl).newInstance();
        } catch (ClassNotFoundException x) {
            throw new PomInstantiationException("unable to find pom implementation "
                    + pomImpl, x);
        } catch( IllegalAccessException x) {
            throw new PomInstantiationException("pom implementation " + pomImpl + " has no accessable constructor", x);
        } catch( InstantiationException x) {
            throw new PomInstantiationException("instantiating pom implementation " + pomImpl + " caused " + x.getMessage(), x);
        }
    }

    public static Pom getInstance() {
        return INSTANCE;
    }

    public void save(Document document) throws VersionSaveException {
        // Relative name, so the pom in the process working directory is the one replaced.
        File file = new File("pom.xml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Overwrites pom.xml in place with the whole document; the file is closed also when
            // writing fails.
            XMLWriter writer = new XMLWriter(out);
            writer.write(document);
            writer.close();
        } catch( FileNotFoundException x) {
            throw new VersionSaveException("pom file " + file.getAbsolutePath()
                        + " is not accesable, " + x.getMessage());
        } catch (IOException x) {
            throw new VersionSaveException("unable to save " + file.getAbsolutePath()
                    + ", " + x.getMessage());
        }
    }

    public Document load() throws VersionLoadException {
        File file = new File("pom.xml");
        try {
            SAXReader reader = createReader();
            // Reads the file by the same relative name; the File object only supplies the absolute
            // path for the error message.
            return reader.read("pom.xml");
        } catch (DocumentException x) {
            throw new VersionLoadException("unable to load " + file.getAbsolutePath()
                    + ", " + x.getMessage());
        }
    }

    // reader that does not resolve external entities
    private SAXReader createReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException x) {
            // parser does not support these features, keep its defaults
        }
        return reader;
    }

    public void writeVersion(Version version) throws VersionLoadException, VersionSaveException{
        VersionFormatter formatter = new VersionFormatter(Config.getInstance().get("version.format"));
        Document document = load();
        // Only a version element directly under the root is changed, not one inside parent; a pom
        // without it fails with NullPointerException since element returns null.
        document.getRootElement().element("version").setText(formatter.format(version));
        save(document);
    }

    public Version readVersion() throws VersionLoadException, VersionParseException {
        VersionFormatter formatter = new VersionFormatter(Config.getInstance().get("version.format"));
        Document document = load();
        String version = document.getRootElement().element("version").getText();
        return formatter.parse(version);
    }

    public Version readVersion(String pom) throws VersionLoadException, VersionParseException {
        VersionFormatter formatter = new VersionFormatter(Config.getInstance().get("version.format"));
        Document document;
        try {
            // Parses text already in memory with the same entity-restricted reader, for pom
            // content not taken from the working directory.
            document = createReader().read(new StringReader(pom));
        } catch( DocumentException x) {
            throw new VersionLoadException("pom is not valid xml, " + x.getMessage());
        }
        String version = document.getRootElement().element("version").getText();
        return formatter.parse(version);
    }

   
}
