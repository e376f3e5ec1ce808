/*
 * Copies one content file unchanged to the same relative place under the output directory, using
 * its visible name, and skips the copy while the cache shows it up to date. When shown in a
 * listing it becomes a download link with the file size.
 */
package net.quavoza;

import java.io.File;
import java.util.List;

import net.quavoza.virtualfilesystem.VirtualDirectory;
import net.quavoza.virtualfilesystem.VirtualFile;
import net.quavoza.virtualfilesystem.VirtualNode;

import org.apache.commons.io.FileUtils;

public class ContentCopy implements ContentCompiler {
	private final Site site;
	private final VirtualFile virtualFile;

	public ContentCopy(Site site, VirtualFile virtualFile) {
		this.site = site;
		this.virtualFile = virtualFile;
	}

	@Override
	public Boolean call() throws Exception {
		if (!virtualFile.getBackingFile().exists()) {
			System.err.println("the file " + virtualFile + " does not exist!!");
			return false;
		}
		File genDir = new File(site.getGenerated(),
				virtualFile.getRelativeVisiblePath());
		// The target directory is created before the cache check, so it exists even when no copy
		// is made.
		genDir.mkdirs();
		File dst = new File(genDir, virtualFile.getAttributes()
				.getVisibleName());
		// Valid only when the source time is unchanged and this exact target is recorded and
		// present.
		if (!site.getCache().isValid(virtualFile.getBackingFile(), dst)) {
			FileUtils.copyFile(virtualFile.getBackingFile(), dst);
			System.err.println("copy " + virtualFile.getBackingFile() + " to "
					+ dst);
			// Recorded after the copy so the stored source time matches the file just copied.
			site.getCache().addGenerated(virtualFile.getBackingFile(), dst);
		}
		return true;
	}

	@Override
	public Entry view(Site site, VirtualNode virtualNode,
			VirtualNode linkTo, VirtualDirectory current) throws Exception {
		if (!virtualFile.getBackingFile().exists()) {
			System.err.println("the file " + virtualFile + " does not exist!!");
			return null;
		}
		// Hidden nodes get an entry with empty text.
		if (virtualNode.getAttributes().isVisible()) {
			String url = Utils.createRelativePathWeb(virtualNode, current)
					+ virtualNode.getAttributes().getVisibleName();
			return new Entry("Download: <a href=\"" + url + "\">"
					+ virtualNode.getAttributes().getVisibleName()
					+ "</a>, Size: " + virtualNode.getBackingFile().length()
					+ " bytes", 1, virtualFile.getBackingFile());
		}
		return new Entry("", 1, virtualFile.getBackingFile());
	}

	@Override
	public List<Document> viewCompiled(Site site, VirtualNode virtualNode,
			VirtualNode linkTo, VirtualDirectory current) {

		return null;
	}

}
