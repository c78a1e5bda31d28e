package org.bravanor.mavenplugins.confluence.operation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.maven.plugin.logging.Log;
import org.dom4j.Element;
import org.bravanor.mavenplugins.confluence.Cache;
import org.bravanor.mavenplugins.confluence.ConfluenceException;
import org.bravanor.mavenplugins.confluence.Context;
import org.bravanor.mavenplugins.confluence.Session;
import org.bravanor.mavenplugins.confluence.domain.Attachment;
import org.bravanor.mavenplugins.confluence.domain.PageSummary;

/**
 * Uploads a local file as an attachment to an existing page, and skips the upload when the stored
 * attachment already has identical bytes.
 */
public class AttachmentOperation implements Operation {
    private static final Log LOGGER = Context.getLogger();

    public void execute(Session session, Element element) throws ConfluenceException {
        String space = element.elementText("space");
        String title = element.elementText("pageTitle");
        // The file is read before the page lookup, so an unreadable file fails the operation even
        // when the page is also missing.
        byte[] fileData = readFile(new File(element.elementText("file")));
        PageSummary pageSummary = Cache.getInstance().getPageSummary(session, space, title);
        // Attachments are only added to existing pages; a missing page stops the operation instead
        // of creating one.
        if (pageSummary == null) throw new ConfluenceException("attachment error, no page found with title " + title + " in space " + space);
        String pageId = pageSummary.getId();

        Attachment attachment = new Attachment();
        attachment.setComment(element.elementText("comment"));
        attachment.setContentType(element.elementText("contentType"));
        attachment.setFileName(element.elementText("fileName"));

        if (hasChanges(session, pageId, attachment.getFileName(), fileData)) {
            LOGGER.info("uploading attachment \"" + space + "/" + title + "/" + attachment.getFileName() + "\"");
            session.send("addAttachment", pageId, attachment.getValues(), fileData);
        }
        else {
            LOGGER.info("no changes found for attachment \"" + space + "/" + title + "/" + attachment.getFileName() + "\"");
        }
    }

    /**
     * Any ConfluenceException from getAttachment is taken as "no such attachment yet", so the
     * upload goes ahead.
     */
    private boolean hasChanges(Session session, String pageId, String fileName, byte[] source) throws ConfluenceException {
        try {
            session.send("getAttachment", pageId, fileName, "0");
        }
        catch (ConfluenceException x) {
            return true;
        }

        byte[] target = (byte[]) session.send("getAttachmentData", pageId, fileName, "0");
        // Checking length first keeps the loop inside both arrays; for example, 10 local bytes
        // against 12 stored bytes counts as changed without comparing any bytes.
        if (source.length != target.length) return true;

        // compare the binary data
        for (int i=0; i<source.length; i++) {
            if (source[i] != target[i]) return true;
        }

        return false;
    }

    /**
     * Loads the whole file into memory in 4096-byte chunks. An IOException is rethrown as
     * ConfluenceException with the absolute path.
     */
    private byte[] readFile(File file) throws ConfluenceException {
        ByteArrayOutputStream fileData = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        InputStream in = null;
        int length;

        try {
            in = new BufferedInputStream(new FileInputStream(file));
            while ((length = in.read(buffer)) != -1) {
                fileData.write(buffer, 0, length);
            }
        }
        catch (IOException x) {
            throw new ConfluenceException("failed reading file " + file.getAbsolutePath(), x);
        }
        finally {
            close(in);
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the data
            // after the finally block.
            close(fileData);
        }

        return fileData.toByteArray();
    }

    /**
     * Close failures are printed rather than thrown, so they never replace the read result or the
     * original exception.
     */
    private void close(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (IOException x) {
                x.printStackTrace();
            }
        }
    }

    private void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (IOException x) {
                x.printStackTrace();
            }
        }
    }
}
