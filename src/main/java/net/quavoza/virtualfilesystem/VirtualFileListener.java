package net.quavoza.virtualfilesystem;

/**
 * Interface for listening to the {@link VirtualFS}.
 */
public interface VirtualFileListener {
    /** Called when a file has been added */
    void virtualFileAdded(VirtualFile virtualFile) throws Exception;
    /** Called when a file has been changed */
    void virtualFileChanged(VirtualFile virtualFile) throws Exception;
    /** Called when a file has been removed */
    void virtualFileRemoved(VirtualFile virtualFile) throws Exception;
    /** Called when a directory has been added */
    void virtualDirectoryAdded(VirtualDirectory virtualDirectory) throws Exception;
    /** Called when a directory has been changed */
    void virtualDirectoryChanged(VirtualDirectory virtualDirectory) throws Exception;
    /** Called when a directory has been removed */
    void virtualDirectoryRemoved(VirtualDirectory virtualDirectory) throws Exception;
    /** Called when a file in the directory has been added, changed or removed */
    void virtualFileInDirectoryChanged(VirtualDirectory virtualDirectory) throws Exception;
    /** Called in case of an exception */
    void exceptionCaught(Throwable t);
}
