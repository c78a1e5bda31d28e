/*
 * Keeps pages, blog entries and attachments in memory and serves them over XML-RPC under the
 * confluence1 handler. Every call goes to the one shared instance, and ids and tokens come from
 * the same counter.
 */
package org.bravanor.mavenplugins.confluence.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Stand-in for a Confluence server, not the real one: serves the confluence1.* XML-RPC methods
 * that the confluence plugin sends, at rpc/xmlrpc under http://localhost:PORT/, and keeps pages,
 * blog entries and attachments in memory. Any user may log in.
 */
public class ConfluenceStub {
    private Map<String, Map<String, Object>> pages = new LinkedHashMap<String, Map<String, Object>>();
    private Map<String, Map<String, Object>> blogs = new LinkedHashMap<String, Map<String, Object>>();
    private Map<String, Map<String, Object>> attachments = new HashMap<String, Map<String, Object>>();
    private Map<String, byte[]> attachmentData = new HashMap<String, byte[]>();
    private int lastId;

    /**
     * Starts the stand-in on the port given as the only argument.
     */
    public static void main(String[] args) throws Exception {
        WebServer server = serve(new ConfluenceStub(), Integer.parseInt(args[0]));
        System.out.println("confluence stand-in at http://localhost:" + server.getPort() + "/");
    }

    /**
     * Serves the stub's methods on the loopback address; port 0 takes a free port.
     */
    public static WebServer serve(final ConfluenceStub stub, int port) throws IOException, XmlRpcException {
        WebServer server = new WebServer(port, InetAddress.getLoopbackAddress());
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory() {
            public RequestProcessorFactory getRequestProcessorFactory(Class type) {
                return new RequestProcessorFactory() {
                    public Object getRequestProcessor(XmlRpcRequest request) {
                        return stub;
                    }
                };
            }
        });
        mapping.addHandler("confluence1", ConfluenceStub.class);
        server.getXmlRpcServer().setHandlerMapping(mapping);
        server.start();
        return server;
    }

    /**
     * Accepts any name and password and returns a new token, unlike Confluence, which checks the
     * credentials and fails on wrong ones.
     */
    public synchronized String login(String username, String password) {
        return "token-" + (++lastId);
    }

    /**
     * The token is ignored here and in every other method, unlike Confluence, which refuses calls
     * without a valid login token.
     */
    public synchronized Object[] getPages(String token, String space) {
        return summaries(pages, space);
    }

    public synchronized Object[] getBlogEntries(String token, String space) {
        return summaries(blogs, space);
    }

    public synchronized Map<String, Object> getPage(String token, String id) throws XmlRpcException {
        return find(pages, id);
    }

    public synchronized Map<String, Object> getBlogEntry(String token, String id) throws XmlRpcException {
        return find(blogs, id);
    }

    /**
     * Adds a page without id; a page with id replaces the stored one of the same version, and
     * raises the version.
     */
    public synchronized Map<String, Object> storePage(String token, Map<String, Object> page) throws XmlRpcException {
        Map<String, Object> stored = store(pages, page);
        Object version = page.get("version");
        if (page.get("id") != null && !stored.get("version").equals(version == null ? null : version.toString())) {
            throw new XmlRpcException("version conflict on page " + page.get("id"));
        }
        stored.putAll(page);
        stored.put("version", Integer.toString(version == null ? 1 : Integer.parseInt(version.toString()) + 1));
        return stored;
    }

    public synchronized Map<String, Object> storeBlogEntry(String token, Map<String, Object> blog) throws XmlRpcException {
        Map<String, Object> stored = store(blogs, blog);
        stored.putAll(blog);
        return stored;
    }

    public synchronized Map<String, Object> getAttachment(String token, String pageId, String fileName, String version)
            throws XmlRpcException {
        Map<String, Object> attachment = attachments.get(pageId + "/" + fileName);
        if (attachment == null) {
            throw new XmlRpcException("no attachment " + fileName + " on page " + pageId);
        }
        return attachment;
    }

    public synchronized byte[] getAttachmentData(String token, String pageId, String fileName, String version)
            throws XmlRpcException {
        getAttachment(token, pageId, fileName, version);
        return attachmentData.get(pageId + "/" + fileName);
    }

    public synchronized Map<String, Object> addAttachment(String token, String pageId, Map<String, Object> attachment,
            byte[] data) throws XmlRpcException {
        find(pages, pageId);
        Map<String, Object> stored = new HashMap<String, Object>(attachment);
        stored.put("pageId", pageId);
        stored.put("fileSize", Integer.toString(data.length));
        attachments.put(pageId + "/" + attachment.get("fileName"), stored);
        attachmentData.put(pageId + "/" + attachment.get("fileName"), data);
        return stored;
    }

    private Object[] summaries(Map<String, Map<String, Object>> entries, String space) {
        List<Map<String, Object>> summaries = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> entry : entries.values()) {
            if (space.equals(entry.get("space"))) {
                Map<String, Object> summary = new HashMap<String, Object>();
                summary.put("id", entry.get("id"));
                summary.put("space", space);
                summary.put("title", entry.get("title"));
                summaries.add(summary);
            }
        }
        return summaries.toArray();
    }

    private Map<String, Object> find(Map<String, Map<String, Object>> entries, String id) throws XmlRpcException {
        Map<String, Object> entry = entries.get(id);
        if (entry == null) {
            throw new XmlRpcException("no entry with id " + id);
        }
        return entry;
    }

    /**
     * The stored entry for the id, or a new one with a new id.
     */
    private Map<String, Object> store(Map<String, Map<String, Object>> entries, Map<String, Object> entry)
            throws XmlRpcException {
        if (entry.get("id") != null) {
            return find(entries, entry.get("id").toString());
        }
        Map<String, Object> stored = new HashMap<String, Object>();
        stored.put("id", Integer.toString(++lastId));
        entries.put((String) stored.get("id"), stored);
        return stored;
    }
}
