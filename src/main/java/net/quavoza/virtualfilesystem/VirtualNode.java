package net.quavoza.virtualfilesystem;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A node of the content tree. Its {@link Attributes} come from the backing file's name:
 * "yyyy-MM-dd rest" is dated and visible, "number rest" is visible, any other name is invisible.
 * An optional group such as "[asc, highlight]" holds the tags and is left out of the visible name.
 */
public abstract class VirtualNode implements Comparable<VirtualNode> {
    private static final Pattern TAG_GROUP = Pattern.compile("\\[([^\\]]*)\\]");
    private static final Pattern DATE_NAME = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})[ _](.*)");
    private static final Pattern NUMBER_NAME = Pattern.compile("(\\d+)[ _](.*)");

    private final File backingFile;
    private final VirtualDirectory parent;
    private final Attributes attributes;
    protected final VirtualFS virtualFS;
    private boolean conflict;

    public VirtualNode(File backingFile, VirtualDirectory parent, VirtualFS virtualFS) {
        this.backingFile = backingFile;
        this.parent = parent;
        this.virtualFS = virtualFS;
        this.attributes = createAttributes(backingFile.getName());
    }

    private static Attributes createAttributes(String name) {
        Set<String> tags = new LinkedHashSet<String>();
        String visibleName = name;
        Matcher tagGroup = TAG_GROUP.matcher(name);
        if (tagGroup.find()) {
            for (String tag : tagGroup.group(1).split(",")) {
                tags.add(tag.trim());
            }
            visibleName = name.substring(0, tagGroup.start()) + name.substring(tagGroup.end());
        }
        Matcher m = DATE_NAME.matcher(visibleName);
        if (m.matches()) {
            try {
                // the day in epoch milliseconds, as createDocument formats it
                long day = new SimpleDateFormat("yyyy-MM-dd").parse(m.group(1)).getTime();
                return new Attributes(m.group(2), name, tags, day, true, true);
            } catch (ParseException e) {
                // not a date, try the other forms
            }
        }
        m = NUMBER_NAME.matcher(visibleName);
        if (m.matches()) {
            return new Attributes(m.group(2), name, tags, Long.parseLong(m.group(1)), false, true);
        }
        return new Attributes(visibleName, name, tags, 0, false, false);
    }

    public File getBackingFile() {
        return backingFile;
    }

    /**
     * Null for the root.
     */
    public VirtualDirectory getParent() {
        return parent;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public boolean isDotFile() {
        return backingFile.getName().startsWith(".");
    }

    public boolean isTildeFile() {
        return backingFile.getName().endsWith("~");
    }

    /**
     * Marks a node whose URL name is also taken by a sibling.
     */
    public void setConflict() {
        this.conflict = true;
    }

    /**
     * The position of the file among its parent's accessible files, which are sorted by name.
     */
    public static int getIndex(VirtualFile virtualFile) {
        int index = 0;
        for (VirtualFile vfile : virtualFile.getParent().getAccessibleFiles()) {
            if (vfile == virtualFile) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Resolves a path relative to this node's folder: "/" separates the segments, ".." goes up, a
     * leading "/" starts at the content root and every other segment is a regular expression
     * matched against the child names. Returns all matching nodes, or null when none matches.
     */
    public List<VirtualNode> find(String path) {
        List<VirtualNode> found = new ArrayList<VirtualNode>();
        if (path.startsWith("/")) {
            found.add(virtualFS.getRoot());
        } else {
            found.add(this instanceof VirtualDirectory ? this : parent);
        }
        for (String segment : path.split("/")) {
            if (segment.length() == 0) {
                continue;
            }
            List<VirtualNode> next = new ArrayList<VirtualNode>();
            for (VirtualNode node : found) {
                if (!(node instanceof VirtualDirectory)) {
                    continue;
                }
                VirtualDirectory vdir = (VirtualDirectory) node;
                if (segment.equals("..")) {
                    if (vdir.getParent() != null) {
                        next.add(vdir.getParent());
                    }
                    continue;
                }
                Pattern pattern = Pattern.compile(segment);
                List<VirtualNode> children = new ArrayList<VirtualNode>(vdir.getAccessibleDirectories());
                children.addAll(vdir.getAccessibleFiles());
                for (VirtualNode child : children) {
                    if (pattern.matcher(child.getAttributes().getName()).matches()) {
                        next.add(child);
                    }
                }
            }
            found = next;
        }
        return found.isEmpty() ? null : found;
    }

    /**
     * Higher sortNr first, ties by name.
     */
    public int compareTo(VirtualNode o) {
        final int diff = Long.compare(o.attributes.getSortNr(), attributes.getSortNr());
        if (diff == 0) {
            return attributes.getName().compareTo(o.attributes.getName());
        }
        return diff;
    }

    @Override
    public String toString() {
        return backingFile.toString();
    }
}
