package net.quavoza.virtualfilesystem;

/**
 * Interface for listening to the {@link FileMonitor}.
 */
public interface FileListener {
    /** Called when a file has been added */
    void fileAdded(FileStat fileStat) throws Exception;
    /** Called when a file has been changed */
    void fileChanged(FileStat fileStat) throws Exception;
    /** Called when a file has been removed */
    void fileRemoved(FileStat fileStat) throws Exception;
    /** Called in case of an exception */
    void exceptionCaught(Throwable t);
}
