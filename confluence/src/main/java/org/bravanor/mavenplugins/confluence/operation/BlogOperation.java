package org.bravanor.mavenplugins.confluence.operation;

import java.util.Map;

import org.apache.maven.plugin.logging.Log;
import org.dom4j.Element;
import org.bravanor.mavenplugins.confluence.Cache;
import org.bravanor.mavenplugins.confluence.ConfluenceException;
import org.bravanor.mavenplugins.confluence.Context;
import org.bravanor.mavenplugins.confluence.Session;
import org.bravanor.mavenplugins.confluence.domain.Blog;
import org.bravanor.mavenplugins.confluence.domain.BlogSummary;

/**
 * Publishes a blog entry from its space, title and content, and writes only when the content
 * differs from the stored entry.
 */
public class BlogOperation implements Operation {
    private static final Log LOGGER = Context.getLogger();

    public void execute(Session session, Element element) throws ConfluenceException {
        Blog blog = new Blog();
        blog.setSpace(element.element("space").getText());
        blog.setTitle(element.element("title").getText());
        blog.setContent(element.element("content").getText());

        // A cached summary supplies the id, so the values sent to storeBlogEntry carry the
        // existing entry's id.
        BlogSummary blogSummary = Cache.getInstance().getBlogSummary(session, blog.getSpace(), blog.getTitle());
        if (blogSummary != null) {
            blog.setId(blogSummary.getId());
        }

        // A space or title made only of whitespace is rejected as well as an empty one.
        if ("".equals(blog.getSpace().trim())) {
            throw new ConfluenceException("space is not allowed to be empty when updating blogs");
        }
        if ("".equals(blog.getTitle().trim())) {
            throw new ConfluenceException("title is not allowed to be empty when updating blogs");
        }
        if (hasChanges(session, blog)) {
            LOGGER.info("publishing blog \"" + blog.getSpace() + "/" + blog.getTitle() + "\"");
            session.send("storeBlogEntry", blog.getValues());
        }
        else {
            LOGGER.info("no changes found for blog \"" + blog.getSpace() + "/" + blog.getTitle() + "\"");
        }
    }

    /**
     * Only content is compared, so changes in any other field never trigger a write.
     */
    private boolean hasChanges(Session session, Blog blog) throws ConfluenceException {
        if (blog.getId() == null) return true;
        Blog currentBlog = new Blog((Map)session.send("getBlogEntry", blog.getId()));
        return !blog.getContent().equals(currentBlog.getContent());
    }
}
