/*
 * Applies XML instruction files to a Confluence server: each file is run through an XSLT
 * transform, and every child of the resulting root element is handed, by element name, to a
 * registered handler along with the shared session. The constructor logs in once and registers the
 * handlers, so every file run by one instance reuses that login. A directory is narrowed to the
 * .xml files directly inside it, while a single file is used whatever its name.
 */
package org.bravanor.mavenplugins.confluence;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.bravanor.mavenplugins.confluence.operation.AttachmentOperation;
import org.bravanor.mavenplugins.confluence.operation.BlogOperation;
import org.bravanor.mavenplugins.confluence.operation.Operation;
import org.bravanor.mavenplugins.confluence.operation.PageOperation;

public class Operator {

    /**
     * Keys are the element names a transformed document may use for its operations.
     */
    private Map<String, Operation> operationMap;
    private Session session;

    public Operator(URL url, String username, String password) throws ConfluenceException {
        // Logs in here, so a bad address or bad credentials fail at construction rather than at
        // the first file.
        session = Session.getSession(url, username, password);
        operationMap = new HashMap<String, Operation>();
        operationMap.put("blog", new BlogOperation());
        operationMap.put("page", new PageOperation());
        operationMap.put("attachment", new AttachmentOperation());
    }

    public void run(File file) throws ConfluenceException {
        File[] files;

        if (file.isDirectory()) {
            // Only direct children are taken, with no recursion into subdirectories; they run in
            // the order listFiles returns, which is not guaranteed to be sorted.
            files = file.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isFile() && pathname.getName().endsWith(".xml");
                }
            });
        } else {
            files = new File[1];
            files[0] = file;
        }

        run(files);
    }

    public void run(File[] files) throws ConfluenceException {

        // An exception on one file ends the loop, so later files are skipped while earlier files'
        // operations stay applied.
        for (File file : files) {
            Document document = transform(file);
            run(document);
        }
    }

    public Document transform(File file) throws ConfluenceException {

        TransformerFactory factory = TransformerFactory.newInstance();
        DocumentResult result;

        try {

            // Finds the stylesheet named by the file's own xml-stylesheet processing instruction;
            // with none, the identity transformer below copies the input unchanged into the dom4j
            // result.
            Source stylesheet = factory.getAssociatedStylesheet(new StreamSource(file), null, null, null);
            CatalogResolver resolver = new CatalogResolver();
            Transformer transformer;

            if (stylesheet == null) {
                transformer = factory.newTransformer();
            } else {
                transformer = factory.newTransformer(stylesheet);
            }
            // Resolves URIs the stylesheet imports, includes or opens through document() via the
            // XML catalog resolver.
            transformer.setURIResolver(resolver);
            result = new DocumentResult();
            transformer.transform(new StreamSource(file), result);
        } catch (TransformerConfigurationException x) {
            throw new ConfluenceException("error initializing xml transformer", x);
        } catch (TransformerException x) {
            throw new ConfluenceException("error transforming document " + file.getAbsolutePath(), x);
        }

        return result.getDocument();
    }

    @SuppressWarnings({"unchecked"})
    private void run(Document document) throws ConfluenceException {
        // Only direct children of the root are operations, executed in document order; anything
        // nested inside them is left to the handler.
        List<Element> operations = document.getRootElement().elements();
        for (Element operation : operations) {
            // Only blog, page and attachment are registered; any other element name fails the run.
            if (!operationMap.containsKey(operation.getName())) {
                throw new ConfluenceException("unknown operation " + operation.getName());
            }
            operationMap.get(operation.getName()).execute(session, operation);
        }
    }

}
