/*
 * Runs ConfluenceMojo end to end against an in-process ConfluenceStub, served over XML-RPC on a
 * free loopback port, and asserts by reading the stub's stored entries directly. The server and a
 * temporary folder under target are shared by all tests in the class and live from startServer to
 * stopServer. Entries stored by one test therefore stay visible to later ones, so each test works
 * in its own space (PAGE, BLOG, ATT, XSL). run builds settings and a project the way Maven would,
 * routes info messages into LOG and executes the goal. write puts operation files into the shared
 * folder.
 */
package org.bravanor.mavenplugins.confluence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.apache.xmlrpc.webserver.WebServer;
import org.bravanor.mavenplugins.confluence.plugin.ConfluenceMojo;
import org.bravanor.mavenplugins.confluence.stub.ConfluenceStub;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfluenceMojoTest {
    /**
     * Collects the goal's info lines. It is static so the anonymous log in run can reach it, and
     * clearLog empties it before each test, so the contains checks only see the current test's
     * output.
     */
    private static final StringBuffer LOG = new StringBuffer();
    private static ConfluenceStub stub;
    private static WebServer server;
    private static File dir;

    @BeforeClass
    public static void startServer() throws Exception {
        stub = new ConfluenceStub();
        // Port 0 lets the server take a free port, which run reads back through server.getPort()
        // when it builds the URL.
        server = ConfluenceStub.serve(stub, 0);
        // The folder target must already exist in the working directory, because
        // createTempDirectory does not create missing parents. The temporary folder is not removed
        // after the tests.
        dir = Files.createTempDirectory(new File("target").toPath(), "confluence").toFile();
    }

    @AfterClass
    public static void stopServer() {
        server.shutdown();
    }

    @Before
    public void clearLog() {
        LOG.setLength(0);
    }

    private void run(File path) throws Exception {
        Settings settings = new Settings();
        Server credentials = new Server();
        // The id is the same "wiki" that is handed to the mojo below as its server id.
        credentials.setId("wiki");
        credentials.setUsername("user");
        credentials.setPassword("secret");
        settings.addServer(credentials);
        MavenProject project = new MavenProject();
        // The stylesheet test reads this back as project.version, which gives the page title
        // "Release 3.1".
        project.setVersion("3.1");
        ConfluenceMojo mojo = new ConfluenceMojo(path, new URL("http://localhost:" + server.getPort() + "/"), "wiki",
                settings, project);
        // the operations log through the log that Maven hands to the goal
        mojo.setLog(new SystemStreamLog() {
            // Only info is captured; the other log levels still go to the console through
            // SystemStreamLog.
            public void info(CharSequence content) {
                LOG.append(content).append('\n');
            }
        });
        mojo.execute();
    }

    private File write(String name, String text) throws IOException {
        File file = new File(dir, name);
        // This creates subfolders such as site for the stylesheet test. On a folder that already
        // exists, mkdirs just returns false.
        file.getParentFile().mkdirs();
        // Files.write replaces an existing file, so the attachment test can rewrite data.bin with
        // new bytes.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private Map<String, Object> entry(String space, String title, String content) {
        Map<String, Object> entry = new HashMap<String, Object>();
        entry.put("space", space);
        entry.put("title", title);
        entry.put("content", content);
        return entry;
    }

    /**
     * Looks up a summary by title in the array the stub returns. A missing title fails the test
     * with an AssertionError instead of returning null.
     */
    private Map<String, Object> find(Object[] summaries, String title) {
        for (Object summary : summaries) {
            if (title.equals(((Map) summary).get("title"))) {
                return (Map<String, Object>) summary;
            }
        }
        throw new AssertionError("no " + title);
    }

    @Test
    public void pagesArePublishedWhenNewOrChanged() throws Exception {
        // Seeds a page with version 1 directly on the stub, so the run below has to update this
        // page in place rather than add a second Home.
        String id = (String) stub.storePage("", entry("PAGE", "Home", "old")).get("id");

        run(write("page.xml", "<operations><page><space>PAGE</space><title>Home</title><content>new</content></page>"
                + "<page><space>PAGE</space><title>Fresh</title><content>fresh</content></page></operations>"));
        assertEquals("new", stub.getPage("", id).get("content"));
        // Version 2 proves exactly one store: the stub raises version 1 to 2 when it updates by
        // id.
        assertEquals("2", stub.getPage("", id).get("version"));
        String fresh = (String) find(stub.getPages("", "PAGE"), "Fresh").get("id");
        assertEquals("fresh", stub.getPage("", fresh).get("content"));

        run(write("same.xml", "<operations><page><space>PAGE</space><title>Home</title><content>new</content></page></operations>"));
        // The version is still 2 after an identical run, so unchanged content must not be stored
        // again.
        assertEquals("2", stub.getPage("", id).get("version"));
        assertTrue(LOG.toString(), LOG.toString().contains("no changes found for \"PAGE/Home\""));

        try {
            // A title of one space must be refused. run passes the ConfluenceException straight
            // through from execute.
            run(write("empty.xml", "<operations><page><space>PAGE</space><title> </title><content>x</content></page></operations>"));
            fail("empty title published");
        } catch (ConfluenceException x) {
            assertEquals("title is not allowed to be empty when updating pages", x.getMessage());
        }
    }

    @Test
    public void blogEntriesArePublishedWhenNewOrChanged() throws Exception {
        // Seeds an existing News entry, so the run below has to update it rather than add another.
        String id = (String) stub.storeBlogEntry("", entry("BLOG", "News", "old")).get("id");

        run(write("blog.xml", "<operations><blog><space>BLOG</space><title>News</title><content>new</content></blog>"
                + "<blog><space>BLOG</space><title>Fresh</title><content>fresh</content></blog></operations>"));
        assertEquals("new", stub.getBlogEntry("", id).get("content"));
        String fresh = (String) find(stub.getBlogEntries("", "BLOG"), "Fresh").get("id");
        assertEquals("fresh", stub.getBlogEntry("", fresh).get("content"));

        run(write("sameblog.xml", "<operations><blog><space>BLOG</space><title>News</title><content>new</content></blog></operations>"));
        assertTrue(LOG.toString(), LOG.toString().contains("no changes found for blog \"BLOG/News\""));
    }

    @Test
    public void attachmentIsUploadedWhenItsBytesDiffer() throws Exception {
        String pageId = (String) stub.storePage("", entry("ATT", "Files", "files")).get("id");
        // data.getPath() is relative to the working directory, as dir is, and it is embedded as is
        // in the operation below.
        File data = write("data.bin", "abc");
        String operation = "<operations><attachment><space>ATT</space><pageTitle>%s</pageTitle><file>" + data.getPath()
                + "</file><fileName>data.bin</fileName><contentType>application/octet-stream</contentType>"
                + "<comment>data</comment></attachment></operations>";

        // The first run uploads the bytes. The test reads them back from the stub with version
        // "0".
        run(write("attachment.xml", String.format(operation, "Files")));
        assertArrayEquals("abc".getBytes(), stub.getAttachmentData("", pageId, "data.bin", "0"));
        // Same bytes a second time: the test expects a "no changes" log line instead of an upload.
        run(write("attachment.xml", String.format(operation, "Files")));
        assertTrue(LOG.toString(), LOG.toString().contains("no changes found for attachment \"ATT/Files/data.bin\""));
        // Four bytes instead of three make the next run upload again.
        write("data.bin", "abcd");
        run(write("attachment.xml", String.format(operation, "Files")));
        assertArrayEquals("abcd".getBytes(), stub.getAttachmentData("", pageId, "data.bin", "0"));

        try {
            // No page is titled Missing in ATT, so the goal must fail and name both the title and
            // the space.
            run(write("missing.xml", String.format(operation, "Missing")));
            fail("attached to a missing page");
        } catch (ConfluenceException x) {
            assertEquals("attachment error, no page found with title Missing in space ATT", x.getMessage());
        }
    }

    @Test
    public void everyOperationFileOfAFolderRunsThroughItsStylesheet() throws Exception {
        // The stylesheet reads this property back through Context.getProperty. It stays set after
        // the test.
        System.setProperty("confluence.test.author", "tester");
        // The Xalan Java extension namespace binds context:getProperty to the static
        // Context.getProperty, so the stylesheet can read project.version and the system property
        // set above.
        write("site/release.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:context='http://xml.apache.org/xalan/java/org.bravanor.mavenplugins.confluence.Context'>"
                + "<xsl:template match='/release'><operations><page><space>XSL</space>"
                + "<title>Release <xsl:value-of select=\"context:getProperty('project.version')\"/></title>"
                + "<content><xsl:value-of select=\"context:getProperty('confluence.test.author')\"/>: <xsl:value-of select='notes'/></content>"
                + "</page></operations></xsl:template></xsl:stylesheet>");
        // The xml-stylesheet instruction ties this file to release.xsl. The test expects the
        // relative href to be found in the same folder.
        write("site/release.xml", "<?xml version='1.0'?><?xml-stylesheet type='text/xsl' href='release.xsl'?>"
                + "<release><notes>all good</notes></release>");
        // An operations file without a stylesheet is expected to be taken as it is.
        write("site/plain.xml", "<operations><page><space>XSL</space><title>Plain</title><content>plain</content></page></operations>");

        // The whole folder runs at once. Finding exactly two pages in XSL shows that release.xsl
        // itself yields no page.
        run(new File(dir, "site"));
        Object[] pages = stub.getPages("", "XSL");
        assertEquals(2, pages.length);
        // "tester" comes from the system property and "all good" from the notes element.
        assertEquals("tester: all good", stub.getPage("", (String) find(pages, "Release 3.1").get("id")).get("content"));
        assertEquals("plain", stub.getPage("", (String) find(pages, "Plain").get("id")).get("content"));
    }
}
