/*
 * Renders a plain text file as escaped, preformatted HTML. call writes a standalone page for the
 * file only under certain parent-directory conditions, and returns false when it writes nothing.
 * view produces the entry used both there and in directory listings, with modulo 1. viewCompiled
 * returns null, so directories always use view's entry.
 */
package net.quavoza;

import java.io.File;
import java.util.List;

import net.quavoza.virtualfilesystem.VirtualDirectory;
import net.quavoza.virtualfilesystem.VirtualFile;
import net.quavoza.virtualfilesystem.VirtualNode;

import org.apache.commons.io.FileUtils;

public class TextHandler implements ContentCompiler {

    static final int PREVIEW_CHARS = 500;
    private final Site site;
    private final VirtualFile virtualNode;

    public TextHandler(Site site, VirtualFile virtualNode) {
        this.site = site;
        this.virtualNode = virtualNode;
    }

    public Boolean call() throws Exception {
        if (!virtualNode.getBackingFile().exists()) {
            System.err.println("the file " + virtualNode + " does not exist!!");
            return false;
        }

        // Since && binds tighter than ||, a page is written in two cases. The first is when the
        // parent has more than one visible file and full entries. The second is when the parent is
        // hidden and is not the root.
        if(virtualNode.getParent().getVisibleFiles().size() > 1 && virtualNode.getParent().hasFullEntries() || !virtualNode.getParent().getAttributes().isVisible() && !virtualNode.getParent().isRoot()) {

            // The standalone page is named after the file's URL name with ".html" appended.
            final File generated = Utils.createGenerated(site, virtualNode, virtualNode.getAttributes().getURLName() + ".html");
            if (!site.getCache().isValid(virtualNode.getBackingFile(), generated)) {

                final Document doc = Utils.createDocument(site, virtualNode, virtualNode, virtualNode, 0);
                // No link target is given, and the parent directory acts as the current directory
                // for relative paths.
                final Entry entry = view(site, virtualNode, null, virtualNode.getParent());
                doc.addContent(entry);

                Utils.writeHTML(site, virtualNode, virtualNode.getParent(), new Document[] {doc}, generated);
            }

            return true;
        } else {
            return false;
        }
    }



    public Entry view(Site site, VirtualNode virtualNode, VirtualNode linkTo, VirtualDirectory current) throws Exception {
        if (!virtualNode.getBackingFile().exists()) {
            System.err.println("the file " + virtualNode + " does not exist!!");
            return null;
        }

        String content = "<pre>" + FileUtils.readFileToString(virtualNode.getBackingFile())
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre>";
        content = content.replace("\n", "<br/>");
        // Modulo 1 makes a preview stop when a text file is the first entry counted.
        return new Entry("<div id=\"txt_full\">" + content + "</div>", 1, virtualNode.getBackingFile());
    }

    public List<Document> viewCompiled(Site site, VirtualNode virtualNode, VirtualNode linkTo, VirtualDirectory current) {
        return null;
    }
}
