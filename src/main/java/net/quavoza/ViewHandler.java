package net.quavoza;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.quavoza.virtualfilesystem.VirtualDirectory;
import net.quavoza.virtualfilesystem.VirtualFile;
import net.quavoza.virtualfilesystem.VirtualNode;

public class ViewHandler implements ContentCompiler {
	private final Site site;
	private final VirtualFile virtualNode;

	public ViewHandler(Site site, VirtualFile virtualNode) {
		this.site = site;
		this.virtualNode = virtualNode;
	}

	@Override
	public Boolean call() throws Exception {
		if(!virtualNode.getBackingFile().exists()) {
			System.err.println("the file " + virtualNode + " does not exist!!");
			return false;
		}
		
		// A page is generated only if the parent directory has several visible files with full
		// entries, or if the parent is hidden and is not the root. Otherwise nothing is written
		// and false is returned.
		if((virtualNode.getParent().getVisibleFiles().size() > 1 && virtualNode.getParent().hasFullEntries()) || (!virtualNode.getParent().getAttributes().isVisible() && !virtualNode.getParent().isRoot())) {
			// write a document for this file based on the entries and visibility of its directory
			File generated = Utils.createGenerated(site,virtualNode,virtualNode.getAttributes().getURLName() + ".html");
			// A generated file that is still valid is not rewritten, but the call still returns
			// true.
			if(!site.getCache().isValid(virtualNode.getBackingFile(), generated)) {
				List<Document> documents = viewCompiled(site,virtualNode,virtualNode,virtualNode.getParent());
				Utils.writeHTML(site, virtualNode,virtualNode.getParent(), documents.toArray(new Document[]{}), generated);				
			}
			return true;
		}
		
		return false;
	}

	


	/**
	 * A virtualNode can include the directories it wants/needs via include_dir tags. The documents of those
	 * directories are collected, sorted and limited to include_size.
	 * @param virtualNode
	 * @param current
	 * @throws Exception
	 */
	public List<Document> viewCompiled(Site site,VirtualNode virtualNode,VirtualNode linkTo, VirtualDirectory current) throws Exception {
		PropertyReader pr = new PropertyReader(virtualNode.getBackingFile());
		int size;
		try {
			size = Integer.parseInt(pr.get("include_size"));
			// Clears the sign bit, so a negative value becomes large. For example, -1 becomes
			// Integer.MAX_VALUE. A missing or non-numeric value means no limit, because parseInt
			// throws on null as well.
			size &= Integer.MAX_VALUE;
		} catch (NumberFormatException nfe) {
			size = Integer.MAX_VALUE;
		}
		List<Properties> list = pr.getTag("include_dir");
		List<Document> documents = new ArrayList<>();
		for (Properties p : list) {
			String dir = PropertyReader.getKey(p);
			String mode = p.getProperty("mode");
			Collection<? extends VirtualNode> vdirs = virtualNode.find(dir);
			if (vdirs == null)
				continue;
			for (VirtualNode vNode : vdirs) {
				// Only directories found by include_dir contribute. Any other matches are ignored.
				if (vNode instanceof VirtualDirectory) {
					DirectoryCompiler dc = new DirectoryCompiler(site,(VirtualDirectory) vNode,current);
					documents.addAll(dc.view((VirtualDirectory) vNode,true,"preview".equals(mode)));
				}
			}
		}
		Collections.sort(documents);
		// Sorts all collected documents before truncating, so the limit keeps the first documents
		// in their natural order. The result is a view backed by documents.
		return documents.subList(0, Math.min(size,documents.size()));
	}

	@Override
	public Entry view(Site site, VirtualNode virtualNode, VirtualNode linkTo, VirtualDirectory current) throws Exception {
		return null;
	}



}
