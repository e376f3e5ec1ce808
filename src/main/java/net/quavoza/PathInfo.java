/*
 * An immutable pair made of a site string and a file or path relative to it, with a bracketed
 * toString for messages.
 */
package net.quavoza;

public class PathInfo {

    private final String relativeFile;
    private final String site;

    public PathInfo(String relativeFile, String site) {
        this.relativeFile = relativeFile;
        this.site = site;
    }

    public String getRelativeFile() {
        return relativeFile;
    }

    public String getSite() {
        return site;
    }

    @Override
    public String toString() {
        return "Site: [" + site + "], relative file/path: [" + relativeFile + "]";
    }
}
