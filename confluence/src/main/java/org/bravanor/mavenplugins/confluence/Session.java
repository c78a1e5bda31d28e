/*
 * Wraps an XML-RPC client logged in to Confluence. getSession builds the endpoint address, the
 * private constructor logs in and keeps the returned token, and both send methods prefix the
 * method name with confluence1 and pass the token as the first argument. Instances come only from
 * getSession, so every session has logged in before its first send.
 */
package org.bravanor.mavenplugins.confluence;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class Session {
    private String token;
    private XmlRpcClient client;

    private Session(XmlRpcClient client, String username, String password) throws ConfluenceException {
        this.client = client;
        try {
            // Any XML-RPC failure during login, not only rejected credentials, is reported as an
            // authorization error.
            token = (String) client.execute("confluence1.login", new Object[]{username, password});
        } catch (XmlRpcException x) {
            throw new ConfluenceException("authorization error", x);
        }
    }

    public static Session getSession(URL url, String username, String password) throws ConfluenceException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        XmlRpcClient client = new XmlRpcClient();

        try {
            // Resolved relative to the base path: a base ending "/wiki/" gives "/wiki/rpc/xmlrpc",
            // but "/wiki" without the slash gives "/rpc/xmlrpc".
            config.setServerURL(new URL(url, "rpc/xmlrpc"));
        } catch (MalformedURLException x) {
            throw new ConfluenceException("unable to construct confluence remote api url", x);
        }

        client.setConfig(config);
        return new Session(client, username, password);
    }

    public Object send(String method, Map values) throws ConfluenceException {
        try {
            // Sends exactly two parameters, the token and the map as one struct.
            return client.execute("confluence1." + method, new Object[]{token, values});
        } catch (XmlRpcException x) {
            throw new ConfluenceException("error executing " + method + " with values " + values, x);
        }
    }

    public Object send(String method, Object... objects) throws ConfluenceException {

        // Copied into a mutable list because the token must be inserted at the front;
        // send("getPages", "DOC") calls confluence1.getPages with [token, "DOC"]. A lone Map
        // argument selects the other overload instead.
        List params = new ArrayList(Arrays.asList(objects));

        params.add(0, token);
        try {
            return client.execute("confluence1." + method, params);
        } catch (XmlRpcException x) {
            // the session token is left out of the message
            throw new ConfluenceException("error executing " + method + " with values " + Arrays.asList(objects), x);
        }

    }
}
