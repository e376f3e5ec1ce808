package net.quavoza.virtualfilesystem;

import java.io.File;
import java.io.IOException;

import net.quavoza.Utils;

/**
 * A file of the content tree. It links itself into its parent during construction.
 */
public class VirtualFile extends VirtualNode {

    public VirtualFile(File backingFile, VirtualDirectory parent, VirtualFS virtualFS) throws IOException {
        super(backingFile, parent, virtualFS);
        parent.addFile(this);
    }

    /**
     * The extensions of the visible name, for example ["textile"] for "1 Intro.textile".
     */
    public String[] getExtensions() {
        return Utils.getExtensions(getAttributes().getVisibleName());
    }

    public String getRelativeVisiblePath() {
        return getParent().getRelativeVisiblePath();
    }
}
