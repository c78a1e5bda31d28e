/*
 * Looks up page and blog-entry summaries by space and title, fetching a space's full listing from
 * the server on the first request for that space and answering later requests from memory. Both
 * lookup methods follow the same path: find the space's title map, build and fill it if absent,
 * then read the title. One shared instance holds both maps, and nothing here removes or refreshes
 * entries.
 */
package org.bravanor.mavenplugins.confluence;

import java.util.HashMap;
import java.util.Map;

import org.bravanor.mavenplugins.confluence.domain.BlogSummary;
import org.bravanor.mavenplugins.confluence.domain.PageSummary;

public class Cache {
    /**
     * Shared by all callers; the constructor is private, so this is the only instance.
     */
    public static final Cache INSTANCE = new Cache();
    private Map<String, Map<String, PageSummary>> pageSpaceTitleMap;
    private Map<String, Map<String, BlogSummary>> blogSpaceTitleMap;

    private Cache() {
        pageSpaceTitleMap = new HashMap<String, Map<String, PageSummary>>();
        blogSpaceTitleMap = new HashMap<String, Map<String, BlogSummary>>();
    }

    public static Cache getInstance() {
        return INSTANCE;
    }

    public PageSummary getPageSummary(Session session, String space, String title) throws ConfluenceException {
        // Once a space is cached, the session argument is no longer used for it; results come from
        // whichever session filled the map.
        Map<String, PageSummary> titleMap = pageSpaceTitleMap.get(space);

        if (titleMap == null) {
            titleMap = new HashMap<String, PageSummary>();
            pageSpaceTitleMap.put(space, titleMap);

            Object[] pageSummaries = (Object[]) session.send("getPages", space);
            for (Object pageSummary : pageSummaries) {
                // Keyed by each summary's title, so if two entries share a title the later one in
                // the listing replaces the earlier.
                titleMap.put(((Map) pageSummary).get("title").toString(), new PageSummary((Map) pageSummary));
            }
        }
        // Null when the space has no entry with this exact title.
        return titleMap.get(title);
    }

    public BlogSummary getBlogSummary(Session session, String space, String title) throws ConfluenceException {
        Map<String, BlogSummary> titleMap = blogSpaceTitleMap.get(space);

        if (titleMap == null) {
            titleMap = new HashMap<String, BlogSummary>();
            blogSpaceTitleMap.put(space, titleMap);

            Object[] blogSummaries = (Object[]) session.send("getBlogEntries", space);
            for (Object blogSummary : blogSummaries) {
                titleMap.put(((Map) blogSummary).get("title").toString(), new BlogSummary((Map) blogSummary));
            }
        }
        // Null when no blog entry in the space has this exact title.
        return titleMap.get(title);
    }

}
