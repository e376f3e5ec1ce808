/*
 * Wraps a File together with the modification time seen at the last update, and reads its file and
 * directory kind once, at construction. Equality and hash use the File alone, so a freshly built
 * FileStat finds the tracked one in a set.
 */
package net.quavoza.virtualfilesystem;

import java.io.File;
import java.util.Date;

/**
 * A {@link FileStat} wraps a file and stores its last modification date.
 * {@link #getFile()} and {@link #lastNewModified()} can be used to track changes to a file.
 *
 */
class FileStat {
    private final File file;
    /**
     * Cached so removal handling can still tell a file from a directory after the entry is gone
     * from disk.
     */
    private final boolean isFile;
    private final boolean isDirectory;
    private long lastModified;

    FileStat(File file) {
        this(file, false);
    }

    FileStat(File file, boolean forceRefresh) {
        this.file = file;
        this.isFile = file.isFile();
        this.isDirectory = file.isDirectory();
        // With forceRefresh the stored time stays 0, which differs from the time of any existing
        // file.
        if (!forceRefresh) {
            updateLastModified();
        }
    }

    void updateLastModified() {
        lastModified = file.lastModified();
    }

    long lastStoredModifiedTime() {
        return lastModified;
    }

    long lastNewModified() {
        return file.lastModified();
    }

    File getFile() {
        return file;
    }

    boolean isFile() {
        return isFile;
    }

    boolean isDirectory() {
        return isDirectory;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileStat)) {
            return false;
        }
        return ((FileStat) obj).file.equals(file);
    }

    @Override
    public String toString() {
        return "File :" + file.toString() + ", isFile=" + isFile + ", modified: " + new Date(lastModified);
    }

    public boolean isForceRefresh() {
        return false;
    }
}
