package org.bravanor.mavenplugins.confluence.operation;

import org.dom4j.Element;
import org.bravanor.mavenplugins.confluence.ConfluenceException;
import org.bravanor.mavenplugins.confluence.Session;

/**
 * One publishing step, run against the shared session using the dom4j element that describes it.
 */
public interface Operation {
    public void execute(Session session, Element element) throws ConfluenceException;
}
