/*
 * Handles image files for the site. call either produces three outputs or copies the picture when
 * the parent is hidden; the three outputs are a thumbnail, a normal-size resize and the original
 * copy. Each written file is recorded in the cache. view returns an HTML entry whose thumbnail
 * links to the original, with modulo 3. viewCompiled returns null, so DirectoryCompiler always
 * uses view's entry. view and generate must agree on names built from "img" plus the file's index,
 * with suffix "t" for thumbnail, "n" for normal and none for original.
 */
package net.quavoza;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.quavoza.virtualfilesystem.VirtualDirectory;
import net.quavoza.virtualfilesystem.VirtualFile;
import net.quavoza.virtualfilesystem.VirtualNode;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ImageHandler implements ContentCompiler {

    private final Site site;
    private final VirtualNode virtualNode;

    public ImageHandler(Site site, VirtualNode virtualNode) {
        this.site = site;
        this.virtualNode = virtualNode;
    }

    public Boolean call() throws Exception {
        // A missing backing file fails before the cache is consulted.
        if(!virtualNode.getBackingFile().exists()) {
            System.err.println("the file " + virtualNode + " does not exist!!");
            return false;
        }

        if (!site.getCache().isValid(virtualNode.getBackingFile())) {
            final File picture = virtualNode.getBackingFile();
            // The cast requires that this handler was built for a file node.
            final VirtualFile virtualFile = (VirtualFile)virtualNode;
            if(virtualNode.getParent().getAttributes().isVisible()) {
                generate(site, virtualFile);
            } else {
                final File parentDir = new File(site.getGenerated(), virtualFile.getRelativeVisiblePath());
                final File dst = new File(parentDir, picture.getName());
                FileUtils.copyFile(picture, dst);
                site.getCache().addGenerated(virtualFile.getBackingFile(), dst);
            }
        } else {
            // A cached image still counts as success.
            System.err.println("file " + virtualNode.getBackingFile() + " is cached");
        }

        return true;
    }

    public Entry view(Site site, VirtualNode virtualNode, VirtualNode linkTo, VirtualDirectory current) throws Exception {
        final File picture = virtualNode.getBackingFile();
        // For index 4 and photo.jpg, this gives img4t.jpg for the thumbnail and img4.jpg for the
        // original.
        final String baseName = "img" + VirtualNode.getIndex((VirtualFile)virtualNode);
        final String thumbName = baseName + "t." + FilenameUtils.getExtension(picture.getName());
        final String origName = baseName + "." + FilenameUtils.getExtension(picture.getName());

        // The prefix from Utils is joined directly to the file name, so it must carry any trailing
        // separator itself.
        final String thumbURL = Utils.createRelativePathWeb(virtualNode, current) + thumbName;
        final String origURL = Utils.createRelativePathWeb(virtualNode, current) + origName;

        return new Entry("<div id=\"image\">" +
                "<a href=\"" + origURL + "\">" +
                "<img src=\"" + thumbURL + "\" border=\"0\"/>" +
                "</a>" +
                "<div id=\"caption\">" + FilenameUtils.getBaseName(virtualNode.getAttributes().getVisibleName()) + "</div>" +
                "</div>", 3, picture);
    }

    public List<Document> viewCompiled(Site site, VirtualNode virtualNode, VirtualNode linkTo, VirtualDirectory current) {
        return null;
    }

    static String[] generate(Site site, VirtualFile virtualFile) throws IOException {
        System.err.println("process Image" + virtualFile);

        final String baseName = "img" + VirtualNode.getIndex(virtualFile);

        final File picture = virtualFile.getBackingFile();
        final String ext = FilenameUtils.getExtension(picture.getName());

        String path = virtualFile.getRelativeVisiblePath();
        // An empty relative path means the root, so no slash is added and names stay bare.
        if(path.length() > 0) {
            path += "/";
        }

        final String thumbName = path + baseName + "t." + ext;
        final String normName = path + baseName + "n." + ext;
        final String origName = path + baseName + "." + ext;

        // When the cache holds four generated files for this source and still calls it valid, the
        // names are returned without regenerating anything.
        if(site.getCache().generatedCount(virtualFile.getBackingFile()) == 4 && site.getCache().isValid(virtualFile.getBackingFile())){
            return new String[] {thumbName, normName, origName};
        }

        final File thumb = new File(site.getGenerated(), thumbName);
        final File norm = new File(site.getGenerated(), normName);
        final File orig = new File(site.getGenerated(), origName);

        // All three outputs share one path prefix, so creating the thumbnail's and normal image's
        // parent directories is enough for the original too.
        thumb.getParentFile().mkdirs();
        norm.getParentFile().mkdirs();

        final int width = site.getImageWidth();
        final int height = site.getImageHeight();
        final int thumbWidth = site.getImageThumbWidth();
        final int thumbHeight = site.getImageThumbHeight();

        Utils.resize(picture, thumb, thumbWidth, thumbHeight);
        // Each output is registered in the cache right after it is written, so a failure partway
        // leaves only the finished ones recorded.
        site.getCache().addGenerated(virtualFile.getBackingFile(), thumb);

        Utils.resize(picture, norm, width, height);
        site.getCache().addGenerated(virtualFile.getBackingFile(), norm);

        FileUtils.copyFile(picture, orig);
        site.getCache().addGenerated(virtualFile.getBackingFile(), orig);

        // The returned names are relative to the generated root, in the order thumbnail, normal,
        // original.
        return new String[] {thumbName, normName, origName};
    }
}
