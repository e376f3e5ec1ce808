/*
 * Static helpers for a site generator that works over a virtual file system. They build relative
 * web paths and URLs between nodes, split file names into extensions, and scale images into
 * thumbnails. Page rendering starts in the five-argument writeHTML, which splits documents into
 * pages of five and resolves each output file with createGenerated. For each page, the
 * six-argument writeHTML fills a VelocityContext with the relative root path, navigation,
 * breadcrumbs and documents, then merges the site template. Along the way, each helper that reads
 * a directory, template or entry records it in the site cache, so a change to any of them makes
 * the generated page stale.
 */
package net.quavoza;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import net.quavoza.virtualfilesystem.VirtualDirectory;
import net.quavoza.virtualfilesystem.VirtualFile;
import net.quavoza.virtualfilesystem.VirtualNode;

import org.apache.commons.io.FilenameUtils;
import org.apache.velocity.VelocityContext;

public class Utils {
	public static final char				EXTENSION_SEPARATOR = '.';
	public static final char				UNIX_SEPARATOR = '/';
	public static final char				WINDOWS_SEPARATOR = '\\';

	/**
	 * Walks from dir up to the root, prepending each URL name, then joins them with "/" after web
	 * and ends with a slash; for web "../" and directory root/a/b this gives "../a/b/", and for
	 * the root itself just web plus "/".
	 */
	public static String					makeURL(String web, VirtualDirectory dir) {
		StringBuilder sb = new StringBuilder(web);
		List<String> urlNames = new ArrayList<String>();
		while (!dir.isRoot()) {
			urlNames.add(0, dir.getAttributes().getURLName());
			dir = dir.getParent();

		}
		for (Iterator<String> it = urlNames.iterator(); it.hasNext();) {
			String s = it.next();
			sb.append(s);
			if (it.hasNext()) {
				sb.append("/");
			}
		}
		sb.append("/");
		return sb.toString();

	}

	/**
	 * Skips the first comps elements and prefixes each remaining one with "/"; ["x","y","z"] with
	 * comps 1 gives "/y/z", and comps at or past the length gives "".
	 */
	public static String					makeURL(String[] list, int comps) {
		StringBuilder sb = new StringBuilder();
		for (int i = comps; i < list.length; i++) {
			sb.append("/").append(list[i]);
		}
		return sb.toString();
	}

	/**
	 * Gets all extensions of the filename.
	 * @param filename
	 * @return Extensions of filename
	 */
	public static String[] getExtensions(String filename) {
		// A null name gives null, while a name without dots gives an empty array.
		if (filename == null)
			return null;
		List<Integer> lPos = indexOfExtension(filename);
		if (lPos.size() == 0)
			return new String[0];
		// Each extension runs from one dot to the next; for "a/b.tar.gz" the dots at 3 and 7 give
		// ["tar","gz"], and a single dot yields one element from the dot to the end.
		Iterator<Integer> it = lPos.iterator();
		int start = it.next();
		if (!it.hasNext())
			return new String[] { filename.substring(start + 1) };
		String[] ret = new String[lPos.size()];
		int i = 0;
		while (it.hasNext()) {
			int end = it.next();
			ret[i] = filename.substring(start + 1, end);
			start = end;
			if (!it.hasNext()) {
				ret[i + 1] = filename.substring(start + 1);
			}
			i++;
		}
		return ret;
	}
	
    /**
     * Dots are searched only after the last slash or backslash, so dots in directory names are
     * ignored.
     */
    private static List<Integer> indexOfExtension(String filename) {
        List<Integer> positions = new ArrayList<>();
		if (filename == null) {
			return positions;
		}
		int lastSeparator = indexOfLastSeparator(filename);
        int extensionPos = filename.indexOf(EXTENSION_SEPARATOR,lastSeparator + 1);
        int lastExtensionPos = -1;
		while (extensionPos >= 0) {
        	// When two dots are adjacent, only the later one is kept, so "x..y" yields the single
        	// position 2 and the extension "y".
        	if (lastExtensionPos + 1 == extensionPos && lastExtensionPos >= 0) {
        		// The cast makes this remove the matching value rather than the element at that
        		// index.
        		positions.remove((Integer) lastExtensionPos);
        	}

        	positions.add(extensionPos);
			lastExtensionPos = extensionPos;
        	extensionPos = filename.indexOf(EXTENSION_SEPARATOR,extensionPos + 1);
		}

		return positions;

    }

    private static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        return Math.max(lastUnixPos, lastWindowsPos);
    }

	/**
	 * contentRoot must be a prefix of fileBase; "/site/content/a.txt" under "/site/content" gives
	 * "/a.txt", and any other match position throws.
	 */
	public static String makeRelativePath(String fileBase, String contentRoot) {
		int res = fileBase.indexOf(contentRoot);
		if (res != 0) {
			throw new RuntimeException("Not a relative path??");
		} else {
			return fileBase.substring(contentRoot.length());
		}
	}

	public static boolean resize(File picture, File thumb, int w, int h) {
		BufferedImage bufferedImage;
		try {
			bufferedImage = ImageIO.read(picture);
			// null when no reader can decode the file
			if (bufferedImage == null) {
				return false;
			}
			// Uses the smaller of the two scale factors so the image fits inside w by h with its
			// aspect ratio kept; 800x600 into 200x200 uses 0.25 and gives 200x150.
			float factor = (float) h / bufferedImage.getHeight();
			final float factor2 = (float) w / bufferedImage.getWidth();
			factor = Math.min(factor, factor2);
			w = Math.round(bufferedImage.getWidth() * factor);
			h = Math.round(bufferedImage.getHeight() * factor);
			final BufferedImage scaleImage = getScaledInstance(bufferedImage, w, h, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// Opaque images are written as JPEG; images with transparency are written as PNG so
			// the alpha survives.
			ImageIO.write(scaleImage, bufferedImage.getTransparency() == Transparency.OPAQUE ? "jpg" : "png", thumb);
			return true;
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	public static BufferedImage getScaledInstance(BufferedImage img, int targetWidth, int targetHeight, Object hint) {
		// Non-opaque sources get an ARGB target so transparency is kept; the image is scaled in
		// one draw using the given interpolation hint.
		final int type = (img.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, type);
		Graphics2D g2 = scaled.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
		g2.drawImage(img, 0, 0, targetWidth, targetHeight, null);
		g2.dispose();
		return scaled;
	}

	/**
	 * counts the levels between root and current.
	 * @param root
	 * @param current
	 * @return
	 */
	public static int countLevels(VirtualNode root, VirtualNode current) {
		if (root.equals(current))
			return 0;
		// A file is measured from its parent directory; root/a/b/file gives 2, and a file directly
		// in root gives 0. If root is not an ancestor, the walk stops at null and returns the full
		// number of steps.
		int i = 0;
		VirtualDirectory dir;
		if (current instanceof VirtualFile)
			dir = ((VirtualFile) current).getParent();
		else
			dir = (VirtualDirectory) current;
		while (dir != null && !root.equals(dir)) {
			i++;
			dir = dir.getParent();
		}
		return i;

	}

	public static void writeHTML(Site site, VirtualNode virtualNode, VirtualDirectory current, Document[] document, File generated) throws Exception {
		int paging = 5;
		// Integer division gives the page count: 12 documents give (11/5)+1 = 3 pages, and 0
		// documents give 1 empty page.
		int max = ((document.length - 1) / paging) + 1;
		Link[] pages = new Link[max];
		String base = FilenameUtils.getBaseName(generated.getName());
		String ext = FilenameUtils.getExtension(generated.getName());
		for (int i = 0; i < max; i++) {
			final String name;
			if (i > 0) {
				// The first page keeps the original file name and later pages become base_1.ext,
				// base_2.ext; each link text is the 1-based page number.
				name = base + "_" + i + "." + ext;
			} else {
				name = generated.getName();
			}
			pages[i] = new Link(name, Integer.toString(i + 1), null);
		}
		for (int i = 0; i < max; i++) {
			List<Document> pageDocuments = new ArrayList<Document>();
			for (int j = 0; (j < paging) && (((paging * i) + j) < document.length); j++) {
				pageDocuments.add(document[(paging * i) + j]);
			}
			// The page link's URL is used as a file name placed next to the generated page.
			File generatedPage = createGenerated(site, virtualNode, pages[i].getURL());
			writeHTML(site, virtualNode, current, pageDocuments.toArray(new Document[] {}), generatedPage, pages);
		}
	}

	public static void writeHTML(Site site, VirtualNode virtualNode, VirtualDirectory current, Document[] document, File generated, Link[] pages) throws Exception {
		// A missing template or content root throws before anything is written or recorded.
		VirtualFile indexTemplate = site.getTemplateVirtualFS().waitFor(Site.TEMPLATE_NAME);
		if(indexTemplate == null) throw new FileNotFoundException("template.html.vm not found");
		VirtualDirectory root = site.getContentVirtualFS().getRoot();
		if (root == null) throw new FileNotFoundException("contentQuickNavDir not found");
		System.err.println("write " + generated);
		String webRoot = createRelativePathWeb(site, current);
		VelocityContext context = new VelocityContext();
		context.put("path", webRoot);
		// The number of directory levels shown in the navigation trees.
		int depth = 2;
		// The page's entry must exist before the navigation records its folders under the source.
		site.getCache().addGenerated(virtualNode.getBackingFile(), generated);
		context.put("quicknav_links", doNav(site, webRoot, root, depth, virtualNode.getBackingFile()));
		context.put("breandcrumb_links", doBreadcrumbs(site, webRoot, virtualNode, virtualNode.getBackingFile()));
		if (current.getVisibleFiles().size() > 0) {
			// Detailed navigation only appears when the directory has visible files and lies at
			// least one level below the root.
			context.put("detailednav_links", doNav(site, webRoot, root, virtualNode, depth, 1, virtualNode.getBackingFile()));
		} else {
			context.put("detailednav_links", new Link[] {});
		}
		context.put("documents", document);
		// Page links are passed only when there is more than one page, so single-page output gets
		// no pager.
		if (pages.length > 1)
			context.put("page_links", pages);

		StringWriter sw = new StringWriter();
		// Merge input and context into the writer sw.
		site.getTemplate().merge(context, sw);
		try (FileWriter fw = new FileWriter(generated)) {
			fw.write(sw.getBuffer().toString());
		}
		// After the write, the source is recorded as depending on the template, and the template
		// as producing this output.
		site.getCache().addDependency(virtualNode.getBackingFile(), indexTemplate.getBackingFile());
		site.getCache().addGenerated(indexTemplate.getBackingFile(), generated);
		// any file that was included in other pages is a dependency
		for (Document doc : document) {
			for (Entry en : doc.getEntries()) {
				site.getCache().addDependency(virtualNode.getBackingFile(), en.getSource());
			}
		}
	}

	/**
	 * very convenient method that transforms a VirtualNode into a file and makes sure the parents will be created.
	 * @param site
	 * @param virtualNode
	 * @param filename
	 */
	public static File createGenerated(Site site, VirtualNode virtualNode, String filename) {
		// Both branches create the node's relative visible path under the generated directory as a
		// directory and place filename inside it.
		File generated;
		if (virtualNode instanceof VirtualDirectory) {
			VirtualDirectory vdir = (VirtualDirectory) virtualNode;
			generated = new File(site.getGenerated(), vdir.getRelativeVisiblePath());
			generated.mkdirs(); // in case the folder does not exist, create it
			generated = new File(generated, filename);
		} else {
			VirtualFile vfile = (VirtualFile) virtualNode;
			generated = new File(site.getGenerated(), vfile.getRelativeVisiblePath());
			generated.mkdirs(); // in case the folder does not exist, create it
			generated = new File(generated, filename);
		}
		return generated;

	}

	/**
	 * Emits one "../" for each level between current and the content root; root/a/b gives
	 * "../../", and the walk stops early at null.
	 */
	public static String createRelativePathWeb(Site site, VirtualDirectory current) {
		VirtualDirectory root = site.getContentVirtualFS().getRoot();
		StringBuilder sb = new StringBuilder();
		while (!root.equals(current) && current != null) {
			sb.append("../");
			current = current.getParent();
		}
		return sb.toString();
	}

	private static String encode(String url) {
		try {
			// Form encoding turns spaces into "+"; if the charset lookup fails, the unencoded name
			// is returned.
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return url;
		}
	}

	/**
	 * returns a relative link between virtualNode and current
	 * @param virtualNode
	 * @param current
	 */
	public static String createRelativePathWeb(VirtualNode virtualNode, VirtualNode current) {
		if (virtualNode instanceof VirtualDirectory) {
			return createRelativePathWeb((VirtualDirectory) virtualNode, current);
		} else {
			// File targets link to their parent directory; createDocument appends the file's own
			// page name.
			return createRelativePathWeb(((VirtualFile) virtualNode).getParent(), current);
		}
	}

	public static String createRelativePathWeb(VirtualDirectory virtualDirectory, VirtualNode current) {
		if (virtualDirectory.equals(current)) {
			return "";
		}
		// Holds current and all its ancestors, with current at index 0, so an index equals the
		// number of steps up.
		List<VirtualNode> currentParents = new ArrayList<VirtualNode>();
		currentParents.add(current);
		while (current.getParent() != null) {
			current = current.getParent();
			currentParents.add(current);
		}

		List<VirtualNode> path = new ArrayList<VirtualNode>();
		int min = Integer.MAX_VALUE;
		// Climbs from the target until it reaches one of current's ancestors, collecting the
		// directories passed in top-down order; for current root/a/x and target root/b/c, root is
		// found at index 2, giving "../../b/c/".
		while (virtualDirectory != null) {
			int index = currentParents.indexOf(virtualDirectory);
			if (index >= 0 && index < min) {
				min = index;
				break;
			}
			path.add(0, virtualDirectory);
			virtualDirectory = virtualDirectory.getParent();
		}
		StringBuilder p = new StringBuilder();
		// If no common ancestor is found, no "../" is written and only the collected names are
		// used.
		if (min != Integer.MAX_VALUE) {
			for (int i = 0; i < min; i++) {
				p.append("../");
			}
		}
		for (VirtualNode v : path) {
			p.append(encode(v.getAttributes().getURLName())).append("/");
		}
		return p.toString();
	}

	private static Link[] doNav(Site site, String webRoot, VirtualDirectory root, VirtualNode current, int depth, int from, File source) throws IOException {
		VirtualDirectory currentDir;
		if (current instanceof VirtualFile) {
			currentDir = ((VirtualFile) current).getParent();
		} else {
			currentDir = (VirtualDirectory) current;
		}
		int level = countLevels(root, currentDir);
		// Navigation is returned only when the node's directory is at least from levels below
		// root; otherwise it is empty.
		if (level >= from) {
			return doNav(site, webRoot, currentDir, depth, source);
		} else {
			return new Link[] {};
		}
	}

	private static Link[] doNav(Site site, String webRoot, VirtualDirectory vdir, int depth, File source) throws IOException {
		// Depth counts the remaining levels, and reaching zero ends the recursion with no
		// children.
		if (depth == 0)
			return new Link[] {};
		List<Link> links = new ArrayList<Link>();

		for (VirtualDirectory subDirectory : vdir.getVisibleDirectories()) {
			if (subDirectory.isProtected()) {
				continue;
			}
			// Child links are built before the date check, so subdirectories of a date directory
			// still record their cache dependencies.
			Link[] childLinks = doNav(site, webRoot, subDirectory, depth - 1, source);
			Link link = new Link(makeURL(webRoot, subDirectory), subDirectory.getAttributes().getVisibleName(), childLinks);
			if (subDirectory.getAttributes().isDate()) {
				// date directories are not part of the navigation
			} else {
				// Each listed directory becomes a dependency of the page, so a change there makes
				// the page stale.
				site.getCache().addDependency(source, subDirectory.getBackingFile());
				links.add(link);
			}
		}
		return links.toArray(new Link[] {});

	}

	private static Link[] doBreadcrumbs(Site site, String webRoot, VirtualNode virtualNode, File source) throws IOException {
		ArrayList<Link> links = new ArrayList<Link>();
		if (virtualNode == null) {
			return new Link[] {};
		}
		VirtualDirectory parent;
		if (virtualNode instanceof VirtualFile) {
			parent = ((VirtualFile) virtualNode).getParent();
		} else {
			parent = (VirtualDirectory) virtualNode;
		}
		// Prepending keeps the crumbs in root-to-node order; the root itself is excluded, and each
		// directory passed becomes a dependency.
		while (parent != null && !parent.isRoot()) {
			links.add(0, new Link(makeURL(webRoot, parent), parent.getAttributes().getVisibleName(), new Link[] {}));
			site.getCache().addDependency(source, parent.getBackingFile());
			parent = parent.getParent();
		}

		return links.toArray(new Link[] {});
	}

	/**
	 * 
	 * @param virtualDirectory
	 * @param linkTo
	 * @param current
	 * @param depth
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static Document createDocument(Site site,VirtualNode virtualDirectory,VirtualNode linkTo, VirtualNode current, int depth) throws UnsupportedEncodingException {
		String name = null;
		// Files are named by their visible name without the extension; the root directory gets no
		// name, which also skips the ancestor loop.
		if(linkTo instanceof VirtualFile){
			name = FilenameUtils.getBaseName(linkTo.getAttributes().getVisibleName());
		}else if(!((VirtualDirectory) linkTo).isRoot()){
			name = linkTo.getAttributes().getVisibleName();	
		}
		int i = 1;
		int level = Utils.countLevels(current, linkTo);
		VirtualNode ancestor = linkTo;
		// When linkTo sits more than one level below current, ancestor names are appended; a file
		// two levels down in sub/sub2 becomes "file / sub2".
		while(i<level && name != null){
			level = Utils.countLevels(current, linkTo);
			ancestor = ancestor.getParent();
			name = name + " / " + FilenameUtils.getBaseName(ancestor.getAttributes().getVisibleName());
			i++;				
		}
		
		
		System.err.println("NAAMEE: " + name+ " current: "+virtualDirectory);
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		// Only date directories get a date, formatted from their sort number as epoch
		// milliseconds.
		String date = virtualDirectory.getAttributes().isDate() ? sdf.format(new Date(virtualDirectory.getAttributes().getSortNr())) : null;
		// A link to the page itself, or no target at all, produces a document without a link.
		if (linkTo == null || linkTo.equals(current)) {
			return new Document(name, null, date,virtualDirectory.getAttributes().getSortNr());
		} else {
			String link = createLink(site,linkTo, current);
			// File links end in the URL name plus ".html", matching the name ViewHandler passes to
			// createGenerated.
			if(linkTo instanceof VirtualFile) link += (linkTo.getAttributes().getURLName() +".html");
			return new Document(name, link, date,virtualDirectory.getAttributes().getSortNr());
		}
	}

	/**
	 * a relative link from current to linkTo.
	 * @param site
	 * @param linkTo
	 * @param current
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String createLink(Site site, VirtualNode linkTo, VirtualNode current) throws UnsupportedEncodingException {
		// No target gives a null link.
		if (linkTo == null) {
			return null;
		} else {
			return createRelativePathWeb(linkTo, current);
		}
	}

	public static byte[] makeHash(String contentPartial) {
		try {
			// The JDK maps "SHA" to SHA-1, so the result is 20 bytes over the string's
			// default-charset bytes; a missing algorithm is rethrown unchecked.
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(contentPartial.getBytes());

			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("couldn't make digest of partial content");
		}
	}


}
