/*
 * Mirrors one real directory as a tree node and keeps indexes of its child files and directories.
 * A new directory registers itself with its parent during construction. Its children arrive
 * through addFile and addDirectory and leave through the remove methods. Listing methods return
 * sorted copies made under the lock, and the path helpers walk up through parents to build URL
 * paths.
 */
package net.quavoza.virtualfilesystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Children are indexed three ways: visible sets for listing, name maps for path lookup, and
 * URL-name maps for conflict detection. The timer thread changes them while the compile reads
 * them, so each method that touches them holds the directory's lock.
 */
public class VirtualDirectory extends VirtualNode {
    /** all visible files */
    private final Set<VirtualFile> visibleChildFiles = new HashSet<VirtualFile>();

    /** all accessible files, sorted by name */
    private final TreeMap<String, VirtualFile> accesibleChildFiles = new TreeMap<String, VirtualFile>();

    /** all visible directories */
    private final Set<VirtualDirectory> visibleChildDirectories = new HashSet<VirtualDirectory>();

    /** all accessible directories, keyed by name */
    private final Map<String, VirtualDirectory> accesibleChildDirectories = new HashMap<String, VirtualDirectory>();
    
    /** all accessible childs sorted by according URL */
    private final TreeMap<String, VirtualFile> urlChildFiles = new TreeMap<String, VirtualFile>();
    /**
     * These URL-name maps only flag clashes; the last node added under a URL name holds the entry.
     */
    private final TreeMap<String, VirtualDirectory> urlChildDirectories = new TreeMap<String, VirtualDirectory>();
    
    
    /**
     * These flags are plain fields, read and written without the lock.
     */
    private boolean allVisible;
    private boolean isProtectedDir;
    private boolean orderAsc;

    public VirtualDirectory(File backingFile, VirtualDirectory parent, VirtualFS virtualFS) throws IOException {
        super(backingFile, parent, virtualFS);

        // Checked after super, so VirtualNode's constructor has already run on this file.
        if (!backingFile.isDirectory()) {
            throw new IllegalArgumentException("File " + backingFile + " is not a file");
        }

        // The root has no parent and is registered nowhere; any other directory sits in its
        // parent's indexes once this returns, unless it is skipped as a dot or tilde entry.
        if (parent != null) {
            parent.addDirectory(this);
        }   
        
        // A tag equal to "asc" reverses the listing order; see sort.
        if (getAttributes().getTags().contains("asc")) {
            setOrderAsc(true);
        }
    }

    public boolean isRoot() {
        return getParent() == null;
    }


    /**
     * Dot and tilde entries are dropped before any index is touched. On a URL-name clash both
     * nodes are marked as conflicts and the newcomer replaces the old one in the URL map. A
     * duplicate name silently replaces the name-map entry.
     */
    public synchronized void addFile(VirtualFile virtualFile) throws IOException {
        if (virtualFile.isDotFile() || virtualFile.isTildeFile()) {
            return;
        }

        if (urlChildFiles.containsKey(virtualFile.getAttributes().getURLName())) {
            // there is already a file with same name
            VirtualFile conflict = urlChildFiles.get(virtualFile.getAttributes().getURLName());
            conflict.setConflict();
            virtualFile.setConflict();
            System.out.println("There is a conflict for " + virtualFile.getAttributes().getURLName() + " for file " + virtualFile.getAttributes().getVisibleName());
        }

        if (virtualFile.getAttributes().isVisible()) {
            visibleChildFiles.add(virtualFile);
        }
        urlChildFiles.put(virtualFile.getAttributes().getURLName(), virtualFile);
        accesibleChildFiles.put(virtualFile.getAttributes().getName(), virtualFile);
    }

    /**
     * Follows the same rules as addFile, applied to the directory indexes.
     */
    public synchronized void addDirectory(VirtualDirectory dirToAdd) throws IOException {
        if (dirToAdd.isDotFile() || dirToAdd.isTildeFile()) {
            return;
        }

        if (urlChildDirectories.containsKey(dirToAdd.getAttributes().getURLName())) {
            // there is already a file with same name
            VirtualDirectory conflict = urlChildDirectories.get(dirToAdd.getAttributes().getURLName());
            conflict.setConflict();
            dirToAdd.setConflict();
            System.out.println("There is a conflict for " + dirToAdd.getAttributes().getURLName() + " for file " + dirToAdd.getAttributes().getVisibleName());
        }

        if (dirToAdd.getAttributes().isVisible()) {
            visibleChildDirectories.add(dirToAdd);
        }
        urlChildDirectories.put(dirToAdd.getAttributes().getURLName(), dirToAdd);
        accesibleChildDirectories.put(dirToAdd.getAttributes().getName(), dirToAdd);
    }

    /**
     * Removes the URL entry only while it still names this node, so after a clash the newcomer
     * keeps its entry.
     */
    public synchronized void removeFile(VirtualFile virtualFile) {
        visibleChildFiles.remove(virtualFile);
        urlChildFiles.remove(virtualFile.getAttributes().getURLName(), virtualFile);
        accesibleChildFiles.remove(virtualFile.getAttributes().getName());
    }

    /**
     * As in removeFile, the URL entry goes only if it still maps to vdir; the name entry goes
     * regardless.
     */
    public synchronized void removeDirectory(VirtualDirectory vdir) {
        visibleChildDirectories.remove(vdir);
        urlChildDirectories.remove(vdir.getAttributes().getURLName(), vdir);
        accesibleChildDirectories.remove(vdir.getAttributes().getName());
    }


    public synchronized VirtualDirectory getAccessibleChildDirectory(String name) {
        return accesibleChildDirectories.get(name);
    }

    public synchronized VirtualFile getAccessibleChildFile(String name) {
        return accesibleChildFiles.get(name);
    }
    
    /**
     * Returns a new list, so callers can iterate it after the lock is released.
     */
    public synchronized List<VirtualDirectory> getVisibleDirectories() {
        List<VirtualDirectory> sorted = new ArrayList<VirtualDirectory>(visibleChildDirectories);
        sort(sorted, isOrderAsc());
        return sorted;
    }

    /**
     * ascending=false keeps VirtualNode's natural order; true negates each comparison, which
     * reverses that order.
     */
    private void sort(List<? extends VirtualNode> nodes, boolean ascending) {
        if (!ascending) {
            Collections.sort(nodes);
        } else {
            Collections.sort(nodes, new Comparator<VirtualNode>() {
                public int compare(VirtualNode o1, VirtualNode o2) {
                    return (o1.compareTo(o2))*-1;
                }
            });
            
        }
    }

    public synchronized Collection<VirtualDirectory> getAccessibleDirectories() {
        return new ArrayList<VirtualDirectory>(accesibleChildDirectories.values());
    }

    public synchronized List<VirtualFile> getVisibleFiles() {
        List<VirtualFile> sorted = new ArrayList<VirtualFile>(visibleChildFiles);
        sort(sorted, isOrderAsc());
        return sorted;
    }

    public synchronized Collection<VirtualFile> getAccessibleFiles() {
        return new ArrayList<VirtualFile>(accesibleChildFiles.values());
    }

    /**
     * Walks up to the root but not including it, prepending each URL name followed by "/". For
     * root/a/b, b gives "b/" and then a gives "a/b/"; the root itself gives "". It is not
     * synchronized and only reads attributes.
     */
    public String getRelativeVisiblePath() {
        StringBuilder sb = new StringBuilder();
        VirtualDirectory vdir = this;
        while (vdir.getParent() != null) {
            sb.insert(0, "/");
            sb.insert(0, vdir.getAttributes().getURLName());
            vdir = vdir.getParent();
        }
        return sb.toString();
    }

    /**
     * The relative visible path with a leading "/": "/" for the root, "/a/b/" for root/a/b.
     */
    public String getRelativeVisibleFile() {
        return "/" + getRelativeVisiblePath();
    }

    /**
     * Resolves the path relative to this directory, matching segments against names, not URL
     * names.
     */
    public VirtualFile findFile(String url) {
        return virtualFS.findFile(url, this);
    }

    public void setProtected(boolean protectedDir) {
        this.isProtectedDir = protectedDir;
    }

    public boolean isProtected() {
        return isProtectedDir;
    }

    public boolean isAllVisible() {
        return allVisible;
    }

    public void setAllVisible(boolean allVisible) {
        this.allVisible = allVisible;
    }

    public void setOrderAsc(boolean orderAsc) {
        this.orderAsc = orderAsc;
    }

    public boolean isOrderAsc() {
        return orderAsc;  
    }

    /**
     * True as soon as one visible file is a date entry; an empty directory gives false. It builds
     * a sorted copy through getVisibleFiles only to scan it.
     */
    public boolean hasFullEntries() {
        boolean fullEntry = false;
        for (VirtualFile vfile : getVisibleFiles()) {
            if (vfile.getAttributes().isDate()) {
                fullEntry = true;
                break;
            }
        }
        return fullEntry;
    }
}
