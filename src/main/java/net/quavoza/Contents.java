/*
 * Chooses the handler for a content file from its last extension, compared case-insensitively, so
 * a last extension of "JPG" gives an ImageHandler. Files without an extension or with an unknown
 * one are copied unchanged.
 */
package net.quavoza;

import net.quavoza.virtualfilesystem.VirtualFile;

public class Contents {

	public static ContentCompiler getFileHandler(Site site, VirtualFile virtualFile) {
		String[] exts = virtualFile.getExtensions();
		if (exts.length == 0) {
			return new ContentCopy(site, virtualFile);
		} 
		String suffix = exts[exts.length - 1];
		if (suffix.toLowerCase().equals("textile")) {
			return new TextileHandler(site, virtualFile);
		}
		if (suffix.toLowerCase().equals("txt")) {
			return new TextHandler(site, virtualFile);
		}
		if (suffix.toLowerCase().equals("jpg") 
				|| suffix.toLowerCase().equals("jpeg") 
				|| suffix.toLowerCase().equals("png")) {
			return new ImageHandler(site, virtualFile);
		}
		if (suffix.toLowerCase().equals("view")) {
			return new ViewHandler(site, virtualFile);
		}
		return new ContentCopy(site, virtualFile);

	}

}
