/*
 * Turns a .textile file into one page entry. view reads the whole backing file, parses it with the
 * Textile dialect into an in-memory HTML fragment, and wraps that fragment in a div as the Entry's
 * content.
 */
package net.quavoza;

import java.io.StringWriter;

import net.java.textilej.parser.MarkupParser;
import net.java.textilej.parser.builder.HtmlDocumentBuilder;
import net.java.textilej.parser.markup.textile.TextileDialect;
import net.quavoza.virtualfilesystem.VirtualDirectory;
import net.quavoza.virtualfilesystem.VirtualFile;
import net.quavoza.virtualfilesystem.VirtualNode;

import org.apache.commons.io.FileUtils;

/**
 * Handles .textile files as TextHandler handles .txt files, but the entry holds the Textile
 * rendered to HTML.
 */
public class TextileHandler extends TextHandler {

    public TextileHandler(Site site, VirtualFile virtualNode) {
        super(site, virtualNode);
    }

    @Override
    public Entry view(Site site, VirtualNode virtualNode, VirtualNode linkTo, VirtualDirectory current) throws Exception {
        // A missing file yields null with a message on stderr instead of an exception, so callers
        // must accept a null Entry.
        if (!virtualNode.getBackingFile().exists()) {
            System.err.println("the file " + virtualNode + " does not exist!!");
            return null;
        }

        StringWriter html = new StringWriter();
        HtmlDocumentBuilder builder = new HtmlDocumentBuilder(html);
        // only the body fragment, not a whole <html> document
        builder.setEmitAsDocument(false);
        // readFileToString without a charset uses the platform's default encoding.
        new MarkupParser(new TextileDialect(), builder).parse(FileUtils.readFileToString(virtualNode.getBackingFile()));
        // The builder has written the whole fragment into html, and its toString gives it inside
        // the textile_full div.
        return new Entry("<div id=\"textile_full\">" + html + "</div>", 1, virtualNode.getBackingFile());
    }
}
