/*
 * Holds a node's display metadata and works out its URL name once, in the constructor. A visible
 * node takes its URL name from a "url=" tag, or failing that from its visible name, lowercased and
 * joined with underscores. A hidden node keeps its visible name as its URL name.
 */
package net.quavoza.virtualfilesystem;

import java.util.Set;

public class Attributes {
    private final String visibleName;
    private String urlName;
    private final String name;
    private final Set<String> tags;
    private final long sortNr;
    private final boolean isDate;
    private final boolean isVisible;

    public Attributes(String visibleName, String name, Set<String> tags, long sortNr, boolean isDate, boolean isVisible) {
        this.visibleName = visibleName;
        this.name = name;
        this.tags = tags;
        this.sortNr = sortNr;
        this.isDate = isDate;
        this.isVisible = isVisible;
        // Runs last because createShort reads visibleName, tags and isVisible; after this the URL
        // name changes only through setUrlName.
        this.setUrlName(createShort());
    }

    String createShort() {
        if (isVisible) {
            for (String tag : tags) {
                tag = tag.trim().toLowerCase();
                // Tags are trimmed and lowercased before this check, so " URL=Foo " yields "foo";
                // the first match in the set's iteration order wins.
                if (tag.startsWith("url=")) {
                    return tag.substring(4);
                }
            }

            StringBuilder sb = new StringBuilder();
            // Any character other than a letter, digit or dot splits words: "Hello World.txt"
            // gives "hello_world.txt", and "a  b" gives "a__b", since the empty word between the
            // spaces still gets a separator.
            String[] words = visibleName.split("[^a-zA-Z0-9.]");
            for (int i = 0; i < words.length; i++) {
                if (i != 0) {
                    sb.append("_");
                }
                sb.append(words[i].toLowerCase());
            }
            return sb.toString();
        } else {
            return visibleName;
        }
    }

    public String getVisibleName() {
        return visibleName;
    }

    public String getName() {
        return name;
    }

    public Set<String> getTags() {
        return tags;
    }

    public long getSortNr() {
        return sortNr;
    }

    public boolean isDate() {
        return isDate;
    }

    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public String toString() {
        return "Visible name: " + visibleName + ", nr: " + sortNr;
    }

    public String getURLName() {
        return urlName;
    }


    public void setUrlName(String urlName) {
        this.urlName = urlName;
    }

}
