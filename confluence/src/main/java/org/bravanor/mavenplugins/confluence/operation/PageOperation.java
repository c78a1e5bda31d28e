package org.bravanor.mavenplugins.confluence.operation;

import java.util.Map;

import org.apache.maven.plugin.logging.Log;
import org.dom4j.Element;
import org.bravanor.mavenplugins.confluence.Cache;
import org.bravanor.mavenplugins.confluence.ConfluenceException;
import org.bravanor.mavenplugins.confluence.Context;
import org.bravanor.mavenplugins.confluence.Session;
import org.bravanor.mavenplugins.confluence.domain.Page;
import org.bravanor.mavenplugins.confluence.domain.PageSummary;

public class PageOperation implements Operation {
    private static final Log LOGGER = Context.getLogger();

    /**
     * The version is converted through toString, so it parses whether the server returns it as
     * text or as a number.
     */
    private int getVersion(Session session, String pageId) throws ConfluenceException {
        Map page = (Map)session.send("getPage", pageId);
        return Integer.parseInt(page.get("version").toString());
    }

    public void execute(Session session, Element element) throws ConfluenceException {
        Page page = new Page();
        page.setSpace(element.element("space").getText());
        page.setTitle(element.element("title").getText());
        page.setContent(element.element("content").getText());

        PageSummary pageSummary = Cache.getInstance().getPageSummary(session, page.getSpace(), page.getTitle());
        if (pageSummary != null) {
            page.setId(pageSummary.getId());
            // The current server version is copied onto the outgoing page, so storePage is sent
            // along with the version being replaced.
            page.setVersion(getVersion(session, page.getId()));
        }
        // A space or title made only of whitespace is rejected as well as an empty one.
        if ("".equals(page.getSpace().trim())) {
            throw new ConfluenceException("space is not allowed to be empty when updating pages");
        }
        if ("".equals(page.getTitle().trim())) {
            throw new ConfluenceException("title is not allowed to be empty when updating pages");
        }
        if (hasChanges(session, page)) {
            LOGGER.info("publishing page \"" + page.getSpace() + "/" + page.getTitle() + "\"");
            session.send("storePage", page.getValues());
        }
        else {
            LOGGER.info("no changes found for \"" + page.getSpace() + "/" + page.getTitle() + "\"");
        }
    }

    /**
     * The page is fetched again and only its content is compared, so changes in other fields never
     * trigger a write.
     */
    private boolean hasChanges(Session session, Page page) throws ConfluenceException {
        if (page.getId() == null) return true;
        Page currentPage = new Page((Map)session.send("getPage", page.getId()));
        return !page.getContent().equals(currentPage.getContent());
    }
}
