/*
 * A named, linked and dated group of HTML entries with a numeric sort key. DirectoryCompiler fills
 * Documents with entries and keeps only those that have at least one. Ordering puts larger sort
 * keys first and breaks ties by name.
 */
package net.quavoza;

import java.util.ArrayList;
import java.util.List;

public class Document implements Comparable<Document> {

    private final String name;

    private final String link;

    private final String date;

    private final long sort;

    private List<Entry> contents = new ArrayList<Entry>();


    public Document(String name, String link, String date, long sort) {
        this.name = name;
        this.link = link;
        this.date = date;
        this.sort = sort;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getDate() {
        return date;
    }

    public Entry[] getEntries() {
        return contents.toArray(new Entry[0]);
    }

    public void addContent(Entry entry) {
        // Null entries are dropped, so a handler that yields null leaves hasEntry false.
        if(entry == null) {
            return;
        }
        contents.add(entry);
    }

    public int compareTo(Document o) {
        final long diff = sort - o.sort;
        if(diff == 0) {
            return name.compareTo(o.name);
        } else {
            // Gives descending order by sort: sort 5 against sort 3 gives diff 2 and returns -1,
            // so the 5 comes first.
            return diff < 0 ? 1 : -1;
        }
    }

    public boolean hasEntry() {
        // Builds a new array on every call just to test emptiness.
        return getEntries().length > 0;
    }
}
