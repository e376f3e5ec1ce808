/*
 * Implements every FileListener callback as a no-op, so a subclass overrides only the events it
 * needs.
 */
package net.quavoza.virtualfilesystem;

public class FileAdapter implements FileListener {
    public void fileAdded(FileStat fileStat) {
        // ignore
    }

    public void fileChanged(FileStat fileStat) {
        // ignore
    }

    public void fileRemoved(FileStat fileStat) {
        // ignore
    }

    public void exceptionCaught(Throwable t) {
        // ignore
    }

}
