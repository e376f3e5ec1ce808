/*
 * An immutable node of a link tree: a URL, a display name and an array of child links, stored and
 * returned as given.
 */
package net.quavoza;

public class Link {

    private final String URL;

    private final String name;

    private final Link[] childLinks;

    public Link(String URL, String name, Link[] childLinks) {
        this.URL = URL;
        this.name = name;
        this.childLinks = childLinks;
    }

    public String getURL() {
        return URL;
    }

    public String getName() {
        return name;
    }

    public Link[] getChildLinks() {
        return childLinks;
    }
}
