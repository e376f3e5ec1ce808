/*
 * Polls a set of tracked files and directories on a Timer and reports additions, changes and
 * removals to registered listeners. Each poll compares every entry's stored modification time with
 * the current one. A time of 0 marks the entry removed, a changed file is queued as changed, and a
 * changed directory is scanned for new entries, which are then tracked too. Queued changes go out
 * only when a poll saw no file modified; removals and then additions follow. The tracked set is
 * guarded by its own lock, the timer's lock pairs init with stop, and one notifier instance keeps
 * its queues across polls.
 */
package net.quavoza.virtualfilesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FileMonitor} tracks a set of files and recursively monitors changes in folders.
 * Listener can be notified about these changes.
 *
 */
public class FileMonitor {
    private static final Logger logger = LoggerFactory.getLogger(FileMonitor.class);
    private final Timer timer;
    /**
     * Insertion order matters: a directory is added before the entries found inside it, so polls
     * and add reports reach a parent before its children.
     */
    private final Set<FileStat> files = new LinkedHashSet<>();
    private final Collection<FileListener> listeners = new CopyOnWriteArrayList<>();
    private final long pollingIntervalMillis;

    public FileMonitor(long pollingIntervalMillis) {
        this(new Timer(true), pollingIntervalMillis);
    }

    public FileMonitor(Timer timer, long pollingIntervalMillis) {
        this.timer = timer;
        this.pollingIntervalMillis = pollingIntervalMillis;
    }

    /**
     * The first poll runs on the caller's thread, so the files present are reported before init
     * returns; then one runs every pollingIntervalMillis. After stop() the timer is cancelled and
     * scheduling again throws IllegalStateException.
     */
    public void init() {
        synchronized (timer) {
            if (logger.isDebugEnabled()) {
                logger.debug("start monitoring for:");
                for (FileStat fs : files) {
                    logger.debug(fs.getFile().toString());
                }
            }
            // The same notifier object runs now and is then scheduled, so its queues carry over
            // from the first poll into the timed ones.
            FileMonitorNotifier notifier = new FileMonitorNotifier();
            notifier.run();
            timer.schedule(notifier, pollingIntervalMillis, pollingIntervalMillis);
        }
    }

    /**
     * Returns the tracked set itself, not a copy; a poll already running is left to finish, as
     * Timer.cancel does not interrupt it.
     */
    public Set<FileStat> stop() {
        synchronized (timer) {
            timer.cancel();
        }
        return files;
    }

    public void addFile(File file) {
        // forceRefresh leaves the stored time at 0, so the first poll treats an existing entry as
        // modified: a file is queued as changed and a directory is scanned.
        addFile(new FileStat(file, true));
    }

    private void addFile(FileStat fileStat) {
        synchronized (files) {
            files.add(fileStat);
        }
    }

    public void removeFile(File file) {
        removeFile(new FileStat(file));
    }

    private void removeFile(FileStat fileStat) {
        synchronized (files) {
            files.remove(fileStat);
        }
    }

    // listener methods

    public void addListener(FileListener fileListener) {
        // A copy-on-write list, as the timer thread iterates it.
        listeners.add(fileListener);
    }

    public void removeListener(FileListener fileListener) {
        listeners.remove(fileListener);
    }

    // inner classes

    private class FileMonitorNotifier extends TimerTask {
        Collection<FileStat> filesAdded = new ArrayList<FileStat>();
        Collection<FileStat> filesChanged = new ArrayList<FileStat>();
        Collection<FileStat> filesRemoved = new ArrayList<FileStat>();
        /**
         * Directories whose last scan found new entries; they are scanned again on the next poll
         * even if their time has not moved.
         */
        Collection<FileStat> checkAgain = new ArrayList<FileStat>();

        @Override
        public void run() {
            boolean fileModified = false;
            try {
                synchronized (files) {
                    for (FileStat fileStat : files) {
                        long lastModifiedTime = fileStat.lastStoredModifiedTime();
                        long newModifiedTime = fileStat.lastNewModified();
                        // File.lastModified returns 0 for a path that no longer exists, which is
                        // taken as removal.
                        if (newModifiedTime == 0) {
                            filesRemoved.add(fileStat);
                            logger.debug("file removed " + fileStat.getFile());
                        } else {
                            if (newModifiedTime == lastModifiedTime && !checkAgain.contains(fileStat)) {
                                // not modified, skip
                            } else {
                                if (fileStat.getFile().isFile()) {
                                    fileModified = true;
                                    logger.debug("file changed " + fileStat.getFile());
                                    if (!filesChanged.contains(fileStat)) {
                                        filesChanged.add(fileStat);
                                    }
                                    // Storing the new time means the next poll skips this file
                                    // unless it is written again.
                                    fileStat.updateLastModified();
                                } else if (fileStat.getFile().isDirectory()) {
                                    // Only a scan that finds new entries advances the stored time
                                    // and keeps the directory in checkAgain for one more scan.
                                    if (addFiles(filesAdded, fileStat)) {
                                        checkAgain.add(fileStat);
                                        fileStat.updateLastModified();
                                    } else {
                                        checkAgain.remove(fileStat);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                notifyException(e);
                e.printStackTrace();
                logger.error("Failure in file iterator " + e);
            }

            try {
                // A file seen modified at polls 1 and 2 is reported at poll 3 if its time has not
                // moved since; any file still changing delays every queued change report.
                if (!fileModified && filesChanged.size() > 0) {
                    for (FileStat fileStat : filesChanged) {
                        logger.debug("reporting file changed " + fileStat.getFile());
                        notifyChanged(fileStat);
                    }
                    filesChanged.clear();
                }

                // Removals go out before additions, and each entry leaves the tracked set only
                // after its listeners have been told. If a listener throws, the loop stops before
                // clear(), so the queued entries are reported again on the next poll.
                for (FileStat fileStat : filesRemoved) {
                    logger.debug("reporting file removed " + fileStat.getFile());
                    notifyRemoved(fileStat);
                    removeFile(fileStat);
                }
                filesRemoved.clear();
                for (FileStat fileStat : filesAdded) {
                    logger.debug("reporting file add " + fileStat.getFile());
                    notifyAdded(fileStat);
                    addFile(fileStat);
                }
                filesAdded.clear();
            } catch (Throwable e) {
                notifyException(e);
                e.printStackTrace();
                logger.error("Failure in notifying listeners " + e);
            }

        }

        /**
         * Recursively queues each entry below the directory that is neither tracked nor already
         * queued, skipping names that start with "." or end with "~". Returns true when anything
         * new was queued. It runs under the lock on files taken by run.
         */
        private boolean addFiles(Collection<FileStat> filesAdded, FileStat fileStat) {
            boolean retVal = false;
            for (File f : fileStat.getFile().listFiles()) {
                if (f.getName().startsWith(".") || f.getName().endsWith("~")) {
                    continue;
                }

                // Built without forceRefresh, so it stores the current time and is not reported as
                // changed on the next poll.
                FileStat nf = new FileStat(f);
                if (!files.contains(nf) && !filesAdded.contains(nf)) {
                    logger.debug("add file " + f);
                    filesAdded.add(nf);
                    retVal = true;
                    if (nf.getFile().isDirectory()) {
                        addFiles(filesAdded, nf);
                    }
                }
            }
            return retVal;
        }

        private void notifyAdded(FileStat fileStat) throws Exception {
            for (FileListener fileListener : listeners) {
                fileListener.fileAdded(fileStat);
            }
        }

        private void notifyChanged(FileStat fileStat) throws Exception {
            for (FileListener fileListener : listeners) {
                fileListener.fileChanged(fileStat);
            }
        }


        private void notifyRemoved(FileStat fileStat) throws Exception {
            for (FileListener fileListener : listeners) {
                fileListener.fileRemoved(fileStat);
            }
        }

        private void notifyException(Throwable t) {
            for (FileListener fileListener : listeners) {
                fileListener.exceptionCaught(t);
            }
        }

    }

}
