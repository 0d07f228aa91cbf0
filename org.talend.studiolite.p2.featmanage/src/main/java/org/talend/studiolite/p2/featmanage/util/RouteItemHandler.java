package org.talend.studiolite.p2.featmanage.util;

/**
 * SAX handler for a route item. A route is designed as a process is, as nodes of components, so its components are
 * collected the same way.
 */
class RouteItemHandler extends ProcessItemHandler {
}
