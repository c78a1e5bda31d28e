/*
 * Drives PostMojo against a JDK HttpServer on a free loopback port. The server records the method,
 * path and body of the last request in request, and answers "answer to " plus the body with the
 * status held in status. post sets the goal's parameters by reflection from name/value pairs,
 * gives it a fresh plugin context and returns that map. The tests expect the goal to publish the
 * status and the response there under keys prefixed with its class name. Each test starts and
 * stops its own server.
 */
package org.bravanor.mavenplugins.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PostMojoTest {
    private HttpServer server;
    /**
     * Overwritten by each handled request on the server's thread, and read by the test after
     * execute returns.
     */
    private String request;
    /**
     * JUnit makes a new instance for each test method, so every test starts at 200 unless it sets
     * another value.
     */
    private int status = 200;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                int n;
                // Reads the body one byte at a time until the end of the stream.
                while ((n = in.read()) != -1) {
                    body.write(n);
                }
                // toString decodes with the platform charset. For example, "message" followed by
                // the file's " and file" gives "POST /hook message and file".
                request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
                byte[] answer = ("answer to " + body).getBytes();
                // The exact length is sent, so the client gets a fixed-length body rather than a
                // chunked one.
                exchange.sendResponseHeaders(status, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Parameters alternate name, then value. An odd count throws ArrayIndexOutOfBoundsException
     * when the last name is read.
     */
    private Map post(Object... parameters) throws Exception {
        PostMojo mojo = new PostMojo();
        // set as Maven sets the goal's parameters
        for (int i = 0; i < parameters.length; i += 2) {
            Field field = PostMojo.class.getDeclaredField((String) parameters[i]);
            field.setAccessible(true);
            field.set(mojo, parameters[i + 1]);
        }
        // The goal reads and fills this map. It is returned below so the tests can inspect what
        // was published.
        mojo.setPluginContext(new HashMap());
        mojo.execute();
        return mojo.getPluginContext();
    }

    private URL url() throws IOException {
        return new URL("http://localhost:" + server.getAddress().getPort() + "/hook");
    }

    @Test
    public void postsMessageThenFileAndPublishesTheAnswer() throws Exception {
        // The file is created under target, which must exist. Its leading space makes the message
        // and the file content join as "message and file".
        File file = File.createTempFile("post", ".txt", new File("target"));
        Files.write(file.toPath(), " and file".getBytes());

        Map context = post("url", url(), "message", "message", "file", file, "failOnError", true);
        assertEquals("POST /hook message and file", request);
        // 200 is autoboxed to Integer, so the goal must store an Integer for equals to hold.
        assertEquals(200, context.get(PostMojo.class.getName() + ".status"));
        assertEquals("answer to message and file", context.get(PostMojo.class.getName() + ".response"));
    }

    @Test
    public void failedAnswerFailsTheBuildOnlyWithFailOnError() throws Exception {
        // From here on, the server answers every request with 500.
        status = 500;
        // Without failOnError, a 500 is only recorded in the context and does not fail the goal.
        Map context = post("url", url(), "message", "message");
        assertEquals(500, context.get(PostMojo.class.getName() + ".status"));
        try {
            post("url", url(), "message", "message", "failOnError", true);
            fail("500 passed");
        } catch (MojoExecutionException x) {
            assertTrue(x.getMessage(), x.getMessage().startsWith("failed posting message to " + url()));
        }

        // a server that cannot be reached fails it too
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Opening and closing a socket leaves a port that nothing listens on afterwards.
        closed.close();
        URL unreachable = new URL("http://localhost:" + closed.getLocalPort() + "/hook");
        try {
            post("url", unreachable, "message", "message", "failOnError", true);
            fail("unreachable server passed");
        } catch (MojoExecutionException x) {
            assertTrue(x.getMessage(), x.getMessage().startsWith("failed posting message to " + unreachable));
        }
    }

    @Test
    public void mainPostsWithoutBodyThroughTheProxy() throws Exception {
        // HttpURLConnection honours these properties, so the request goes to the local server
        // acting as proxy, and the full target URL appears as the request URI.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        try {
            PostMojo.main(new String[0]);
        } finally {
            // Cleared in finally so the proxy cannot leak into other tests, even if main fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // The absolute URI shows the call went through the proxy. The trailing space after it is
        // the empty body.
        assertEquals("POST http://post.example/?q=hello ", request);
    }
}
