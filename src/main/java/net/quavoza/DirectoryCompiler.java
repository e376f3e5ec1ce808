/*
 * Builds a directory's index page by collecting Documents from a recursive walk over the virtual
 * tree and writing them as HTML. call first checks the cache for the generated index.html, then
 * runs view, then writes the page only when at least one Document came back. viewRec shares one
 * list across the whole walk. A directory with visible files becomes Documents built from its file
 * entries, either complete or as a preview. A directory with only subdirectories is descended
 * into: every child at the top level, but a single chosen child at deeper levels.
 */
package net.quavoza;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.quavoza.virtualfilesystem.VirtualDirectory;
import net.quavoza.virtualfilesystem.VirtualFile;
import net.quavoza.virtualfilesystem.VirtualNode;

public class DirectoryCompiler implements Callable<Boolean> {

    private final VirtualDirectory virtualDirectory;

    private final Site site;

    private final VirtualDirectory current;

    public DirectoryCompiler(Site site, VirtualDirectory virtualDirectory, VirtualDirectory current) {
        this.virtualDirectory = virtualDirectory;
        this.site = site;
        this.current = current;
    }

    public Boolean call() throws Exception {

        // The output path is computed before the cache check because the cache compares the
        // backing directory against this generated file.
        final File generated = Utils.createGenerated(site, virtualDirectory, "index.html");
        if (!site.getCache().isValid(virtualDirectory.getBackingFile(), generated)) {

            try {
                final List<Document> documents = view();

                // An empty result writes no page, yet call still returns true.
                if (documents.size() > 0) {
                    Utils.writeHTML(site, virtualDirectory, virtualDirectory, documents.toArray(new Document[0]), generated);
                }
            } catch (Exception e) {
                // Any failure while viewing or writing is printed and reported as false rather
                // than propagated to the executor.
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public List<Document> view() throws Exception {
        return view(virtualDirectory, false, false);
    }

    public List<Document> view(VirtualDirectory linkTo, boolean forceNotseamless, boolean preview) throws Exception {
        // A fresh list is made here and the same instance is filled and returned by every
        // recursive call, starting at depth 0.
        return viewRec(site, virtualDirectory, new ArrayList<Document>(), 0, linkTo, current, forceNotseamless, preview);
    }

    /**
     * Walks the tree recursively, appending into documents and returning that same list. Depth 0 is
     * the directory this compiler was built for.
     */
    private List<Document> viewRec(Site site, VirtualDirectory virtualDirectory, List<Document> documents, int depth, VirtualNode linkTo, VirtualDirectory current, boolean forceNotseamless, boolean preview) throws Exception {

        // Visible files take precedence: a directory that has any never descends into its
        // subdirectories, even when it has some.
        if (virtualDirectory.getVisibleFiles().size() > 0) {



            // Every level below the starting directory is forced into preview mode, so only depth
            // 0 can be shown in full without the "all" tag.
            preview = preview || depth != 0;

            final List<VirtualFile> highlighted = new ArrayList<VirtualFile>();
            for(VirtualFile virtualFile : virtualDirectory.getVisibleFiles()) {
                if(virtualFile.getAttributes().getTags().contains("highlight")) {
                    highlighted.add(virtualFile);
                }
            }

            // Full mode lists every visible file; it applies when the directory is tagged "all" or
            // when the caller did not ask for a preview.
            if(virtualDirectory.getAttributes().getTags().contains("all") || !preview) {

                final Document doc = Utils.createDocument(site, virtualDirectory, linkTo, current, depth);


                for (VirtualFile virtualFile : virtualDirectory.getVisibleFiles()) {
                    final ContentCompiler handler = Contents.getFileHandler(site, virtualFile);

                    Entry entry = handler.view(site, virtualFile, linkTo, current);

                    // A null entry means the handler builds its own Documents; these and any dated
                    // Documents are added to the list before the directory's own Document, which
                    // is appended only after the loop.
                    if (entry == null) {
                        final List<Document> compiled = handler.viewCompiled(site, virtualFile, linkTo, current);
                        if (compiled != null) {
                            documents.addAll(compiled);
                        }
                    } else {
                        // Files with a date attribute get a Document of their own that links to
                        // the file itself, instead of being merged into the directory Document.
                        if(!virtualFile.getAttributes().isDate()) {
                            doc.addContent(entry);
                        } else {
                            final Document fileDoc = Utils.createDocument(site, virtualFile, virtualFile, current, depth);
                            fileDoc.addContent(entry);
                            if (fileDoc.hasEntry()) {
                                documents.add(fileDoc);
                            }
                        }
                    }
                }

                if (doc.hasEntry()) {
                    documents.add(doc);
                }

            } else {

                // preview: highlighted files come first, then the remaining ones
                final List<VirtualFile> allFiles = new ArrayList<VirtualFile>(virtualDirectory.getVisibleFiles());
                for(VirtualFile highlightedFile : highlighted) {
                    allFiles.remove(highlightedFile);
                }
                // Reorders the files for preview: with files A, B, C and only B tagged
                // "highlight", the list becomes B, A, C.
                highlighted.addAll(allFiles);

                final Document doc = Utils.createDocument(site, virtualDirectory, linkTo, current, depth);


                int count = 0;
                for (VirtualFile virtualFile : highlighted) {
                    final ContentCompiler handler = Contents.getFileHandler(site, virtualFile);

                    Entry entry = handler.view(site, virtualFile, linkTo, current);

                    if (entry == null) {
                        final List<Document> compiled = handler.viewCompiled(site, virtualFile, linkTo, current);
                        if (compiled != null) {
                            documents.addAll(compiled);
                        }
                    } else {
                        doc.addContent(entry);
                        ++count;
                        // The loop stops when the running count equals the current entry's modulo.
                        // For example, an image entry (modulo 3) that arrives third stops it. A
                        // text entry (modulo 1) at count 2 does not match, so the loop goes on.
                        if(entry.getModulo() == count) {
                            break;
                        }
                    }
                }

                if(doc.hasEntry()) {
                    documents.add(doc);
                }
            }

        } else if (virtualDirectory.getVisibleDirectories().size() > 0) {
            // Below the top level, only one subdirectory is followed: the first one tagged
            // "highlight", or else the first visible one. The same linkTo is kept.
            if(depth != 0) {
                VirtualDirectory chosen = virtualDirectory.getVisibleDirectories().get(0);

                for(VirtualDirectory dir : virtualDirectory.getVisibleDirectories()) {
                    if(dir.getAttributes().getTags().contains("highlight")) {
                        chosen = dir;
                        break;
                    }
                }

                viewRec(site, chosen, documents, depth + 1, linkTo, current, forceNotseamless, preview);
            } else {
                // At the top level each child is walked, and each child becomes its own link
                // target.
                for (VirtualDirectory child : virtualDirectory.getVisibleDirectories()) {
                    viewRec(site, child, documents, depth + 1, child, current, forceNotseamless, preview);
                }
            }
        }

        return documents;
    }

}
