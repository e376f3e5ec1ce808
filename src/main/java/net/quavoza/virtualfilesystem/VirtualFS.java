/*
 * Keeps a tree of virtual nodes in step with a directory on disk by acting as the FileMonitor's
 * listener. Each FileStat event is mapped to a node: its path is made relative to the root, and
 * the tree is walked by name. The tree is then changed and VirtualFileListeners are told; events
 * whose node or parent cannot be found are dropped quietly. Notifications skip dot and tilde
 * nodes, and a listener's failure goes to that listener's own exceptionCaught while the remaining
 * listeners are still called.
 */
package net.quavoza.virtualfilesystem;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import net.quavoza.Utils;

/**
 * {@link VirtualFS} builds a tree of {@link VirtualDirectory} and {@link VirtualFile}
 * nodes below a root directory and keeps it up to date with a {@link FileMonitor}.
 */
public class VirtualFS implements FileListener {
    private final File root;
    private final VirtualDirectory virtualRoot;
    private final FileMonitor fileMonitor;
    private final List<VirtualFileListener> listeners = new CopyOnWriteArrayList<VirtualFileListener>();

    public VirtualFS(File pathToRoot) throws IOException {
        // Polls every 1000 ms on a daemon timer, so the monitor does not keep the JVM alive.
        this(new Timer(true), pathToRoot, 1000);
    }

    public VirtualFS(File pathToRoot, int pollIntervallMillis) throws IOException {
        this(new Timer(true), pathToRoot, pollIntervallMillis);
    }

    /**
     * The root node exists before monitoring starts, so callbacks can resolve parents. The root is
     * added with forceRefresh, so the first poll reports every existing entry as added and builds
     * the tree. That first poll runs in this constructor, so the tree is complete when it returns,
     * before any VirtualFileListener is registered.
     */
    public VirtualFS(Timer timer, File pathToRoot, int pollIntervallMillis) throws IOException {
        this.root = pathToRoot;
        fileMonitor = new FileMonitor(timer, pollIntervallMillis);
        virtualRoot = new VirtualDirectory(root, null, this);
        fileMonitor.addFile(root);
        // Registered before init so that the first poll's add events reach this listener.
        fileMonitor.addListener(this);
        fileMonitor.init();
    }

    /**
     * Cancels the polling timer; the tree keeps its last state, and the tracked set returned by
     * stop is discarded.
     */
    public void dispose() {
        fileMonitor.stop();
    }

    public void fileAdded(FileStat fileStat) throws Exception {
        // Uses the kind cached in FileStat when it was built, not a fresh check on disk.
        if (fileStat.isFile()) {
            File parentFile = fileStat.getFile().getParentFile();
            VirtualDirectory vdir = findDirectory(parentFile);
            // Relies on FileMonitor reporting a directory before its entries; if the parent is not
            // in the tree, the event is dropped.
            if (vdir == null) {
                return;
            }

            VirtualFile fileToAdd = new VirtualFile(fileStat.getFile(), vdir, this);
            notifyFileAdd(fileToAdd);
            // A file add also tells listeners that the parent's listing changed; directory adds
            // send no such event.
            notifyFileInDirectoryChanged(fileToAdd.getParent());
        } else {
            if (fileStat.isDirectory()) {
                File parentFile = fileStat.getFile().getParentFile();
                VirtualDirectory vdir = findDirectory(parentFile);
                if (vdir == null) {
                    return;
                }
                // The VirtualDirectory constructor registers the node with vdir, so no separate
                // add call is made here.
                VirtualDirectory dirToAdd = new VirtualDirectory(fileStat.getFile(), vdir, this);
                notifyDirectoryAdd(dirToAdd);
            }
        }
    }

    public void fileChanged(FileStat fileStat) throws Exception {
        if (fileStat.isFile()) {
            VirtualFile vfile = findFile(fileStat.getFile());
            if (vfile == null) {
                return;
            }

            notifyFileChange(vfile);
            notifyFileInDirectoryChanged(vfile.getParent());
        } else if (fileStat.isDirectory()) {
            VirtualDirectory vdir = findDirectory(fileStat.getFile());
            if (vdir == null) {
                return;
            }
            notifyDirectoryChanged(vdir);
        }
    }

    /**
     * The entry is gone from disk by now, so only the kind cached in FileStat picks the branch.
     * Once a directory is detached, events for its entries that come later find nothing and return
     * early.
     */
    public void fileRemoved(FileStat fileStat) throws Exception {
        if (fileStat.isFile()) {
            VirtualFile vfile = findFile(fileStat.getFile());
            if (vfile == null) {
                return;
            }

            // The node is detached before listeners run, so they see the tree without it.
            vfile.getParent().removeFile(vfile);
            notifyFileRemove(vfile);
            notifyFileInDirectoryChanged(vfile.getParent());
        } else if (fileStat.isDirectory()) {
            VirtualDirectory vdir = findDirectory(fileStat.getFile());
            if (vdir == null) {
                return;
            }

            vdir.getParent().removeDirectory(vdir);
            notifyDirectoryRemove(vdir);
        }
    }

    /**
     * Only prints the trace; failures inside the monitor are not passed on to
     * VirtualFileListeners.
     */
    public void exceptionCaught(Throwable t) {
        t.printStackTrace();
    }

    public void addVirtualFileListener(VirtualFileListener virtualFileListener) {
        listeners.add(virtualFileListener);
    }

    public void removeVirtualFileListener(VirtualFileListener virtualFileListener) {
        listeners.remove(virtualFileListener);
    }

    private void notifyFileInDirectoryChanged(VirtualDirectory virtualDirectory) {
        if (virtualDirectory.isDotFile() || virtualDirectory.isTildeFile()) {
            return;
        }

        for (VirtualFileListener listener : listeners) {
            try {
                listener.virtualFileInDirectoryChanged(virtualDirectory);
            } catch (Exception e) {
                listener.exceptionCaught(e);
            }
        }
    }

    private void notifyDirectoryAdd(VirtualDirectory virtualDirectory) {
        if (virtualDirectory.isDotFile() || virtualDirectory.isTildeFile()) {
            return;
        }

        for (VirtualFileListener listener : listeners) {
            try {
                listener.virtualDirectoryAdded(virtualDirectory);
            } catch (Exception e) {
                listener.exceptionCaught(e);
            }
        }
    }

    private void notifyDirectoryRemove(VirtualDirectory virtualDirectory) {
        if (virtualDirectory.isDotFile() || virtualDirectory.isTildeFile()) {
            return;
        }

        for (VirtualFileListener listener : listeners) {
            try {
                listener.virtualDirectoryRemoved(virtualDirectory);
            } catch (Exception e) {
                listener.exceptionCaught(e);
            }
        }
    }

    private void notifyDirectoryChanged(VirtualDirectory virtualDirectory) {
        if (virtualDirectory.isDotFile() || virtualDirectory.isTildeFile()) {
            return;
        }

        for (VirtualFileListener listener : listeners) {
            try {
                listener.virtualDirectoryChanged(virtualDirectory);
            } catch (Exception e) {
                listener.exceptionCaught(e);
            }
        }
    }

    private void notifyFileAdd(VirtualFile virtualFile) {
        if (virtualFile.isDotFile() || virtualFile.isTildeFile()) {
            return;
        }

        for (VirtualFileListener listener : listeners) {
            try {
                listener.virtualFileAdded(virtualFile);
            } catch (Exception e) {
                listener.exceptionCaught(e);
            }
        }
    }

    private void notifyFileRemove(VirtualFile virtualFile) {
        if (virtualFile.isDotFile() || virtualFile.isTildeFile()) {
            return;
        }

        for (VirtualFileListener listener : listeners) {
            try {
                listener.virtualFileRemoved(virtualFile);
            } catch (Exception e) {
                listener.exceptionCaught(e);
            }
        }
    }

    private void notifyFileChange(VirtualFile virtualFile) {
        if (virtualFile.isDotFile() || virtualFile.isTildeFile()) {
            return;
        }

        for (VirtualFileListener listener : listeners) {
            try {
                listener.virtualFileChanged(virtualFile);
            } catch (Exception e) {
                listener.exceptionCaught(e);
            }
        }
    }

    public VirtualDirectory getRoot() {
        return virtualRoot;
    }

    private VirtualFile findFile(File file) {
        // The path below the root from Utils.makeRelativePath is resolved by name from the root;
        // findDirectory(File) does the same.
        String fullPath = file.getAbsolutePath();
        String relativePath = Utils.makeRelativePath(fullPath, root.getAbsolutePath());
        return findFile(relativePath);
    }

    private VirtualDirectory findDirectory(File file) {
        String fullPath = file.getAbsolutePath();
        String relativePath = Utils.makeRelativePath(fullPath, root.getAbsolutePath());
        return findDirectory(relativePath);
    }

    public VirtualFile findFile(String path) {
        return findFile(path,virtualRoot);
    }

    /**
     * Descends while each segment names a child directory. At the first segment that does not, it
     * returns the child file of that name, or null, and ignores the rest. For "a/b.txt/c" with a
     * directory a, it returns a's file b.txt. A path made only of directories, or an empty path,
     * gives null. Repeated slashes are skipped by StringTokenizer.
     */
    public VirtualFile findFile(String path,VirtualDirectory start) {
        VirtualDirectory vdir = start;
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            VirtualDirectory child = vdir.getAccessibleChildDirectory(token);
            if (child == null) {
                return vdir.getAccessibleChildFile(token);
            } else {
                vdir = child;
            }
        }
        return null;
    }

    /**
     * Every segment must name a child directory, or the result is null; an empty path or "/"
     * returns the root.
     */
    public VirtualDirectory findDirectory(String path) {
        VirtualDirectory vdir = virtualRoot;
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            VirtualDirectory child = vdir.getAccessibleChildDirectory(token);
            if (child == null) {
                return null;
            }

            vdir =  child;
        }
        return vdir;
    }

    /**
     * Checks, then waits up to one second on this object's monitor and checks again, with no
     * overall time limit; an interruption prints the trace and returns null.
     */
    public VirtualFile waitFor(String name) {
        VirtualFile file = findFile(name);
        try {
            while (file == null) {
                synchronized (this) {
                    this.wait(1000);
                }
                file = findFile(name);
            }
            return file;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }

    }
    
}
