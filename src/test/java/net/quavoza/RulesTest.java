/*
 * Starts one small site once and checks single parts against it. PropertyReader and Utils are
 * called directly, DirectoryCompiler and ViewHandler work on the site's virtual file system, and
 * Cache works on files of its own. The folders made in startSite each feed one test: tags in names
 * choose previews, views read the dated folder, and the empty folder receives paging output.
 */
package net.quavoza;

import static net.quavoza.TestSites.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.quavoza.virtualfilesystem.VirtualDirectory;
import net.quavoza.virtualfilesystem.VirtualFS;
import net.quavoza.virtualfilesystem.VirtualFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the jobs rest on: settings files, extensions, links, paging, previews, views,
 * document order and the cache.
 */
public class RulesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Compiler compiler;
	private static Site site;
	private static VirtualFS vfs;

	@BeforeClass
	public static void startSite() throws Exception {
		File content = new File(tmp.getRoot(), "r/content");
		settings(new File(tmp.getRoot(), "r"), "");
		write(new File(content, "1 Plain/2 z.txt"), "z-text");
		// [highlight] on one of the two texts makes the folder's preview show only that one.
		write(new File(content, "1 Plain/1 y[highlight].txt"), "y-text");
		// [all] puts every file in the preview.
		write(new File(content, "2 Every[all]/1 p.txt"), "p-text");
		write(new File(content, "2 Every[all]/2 q.txt"), "q-text");
		// Four images, of which the preview shows three.
		for (String name : new String[] { "1 a", "2 b", "3 c", "4 d" }) {
			image(new File(content, "3 Pics/" + name + ".jpg"), 10, 10);
		}
		// The highlight tag on a subfolder makes its text the parent's preview.
		write(new File(content, "4 Nest/1 Sub[highlight]/1 s.txt"), "s-text");
		write(new File(content, "4 Nest/2 Other/1 o.txt"), "o-text");
		// This view is limited to 2 and addressed from the root; the next one uses a relative path
		// and no limit.
		write(new File(content, "5 Views/1 v.view"), "include_size=2\n<include_dir=/6 Dated>\n</include_dir>\n");
		write(new File(content, "5 Views/2 w.view"), "<include_dir=../6 Dated>\n</include_dir>\n");
		for (int i = 1; i <= 3; i++) {
			write(new File(content, "6 Dated/2024-01-0" + i + " d" + i + ".txt"), "d" + i);
		}
		// An empty folder, used only as a place to write paging output.
		new File(content, "7 Empty").mkdirs();
		compiler = start(tmp.getRoot(), "r");
		site = compiler.getSite("r");
		vfs = site.getContentVirtualFS();
	}

	@AfterClass
	public static void shutdown() {
		compiler.shutdown();
	}

	@Test
	public void propertyReaderSectionsFlagsAndClosingTags() throws Exception {
		// "flag" has no value and reads as "true". x and y sit in dir sections and are not global,
		// while "after" follows a closed section and is global.
		PropertyReader pr = new PropertyReader(write(tmp.newFile(), "# comment\nname=global\nflag\n"
				+ "<dir=/a/>\nx=1\n</dir>\nafter=yes\n<dir=/b/>\ny=2\n</dir>\n"));
		assertEquals("global", pr.get("name"));
		assertEquals("true", pr.get("flag"));
		assertEquals("yes", pr.get("after"));
		assertNull(pr.get("x"));
		List<Properties> dirs = pr.getTag("dir");
		assertEquals(2, dirs.size());
		// getKey returns the value written in the tag, "/a/" here.
		assertEquals("/a/", PropertyReader.getKey(dirs.get(0)));
		assertEquals("1", dirs.get(0).getProperty("x"));
		assertEquals("2", dirs.get(1).getProperty("y"));
		// An absent tag gives null, not an empty list.
		assertNull(pr.getTag("none"));
	}

	@Test(expected = IOException.class)
	public void propertyReaderRejectsTheReservedKey() throws Exception {
		// key_tag_header inside a section is refused with an IOException.
		new PropertyReader(write(tmp.newFile(), "<dir=/a/>\nkey_tag_header=x\n</dir>\n"));
	}

	@Test
	public void extensions() {
		assertArrayEquals(new String[] { "tar", "gz" }, Utils.getExtensions("a.tar.gz"));
		assertArrayEquals(new String[] { "txt" }, Utils.getExtensions("x.txt"));
		// A dot in a folder name does not count, and "a..b" drops the empty part between the two
		// dots.
		assertArrayEquals(new String[0], Utils.getExtensions("dir.d/none"));
		assertArrayEquals(new String[] { "b" }, Utils.getExtensions("a..b"));
	}

	@Test
	public void relativeLinks() {
		VirtualDirectory root = vfs.getRoot();
		VirtualDirectory plain = vfs.findDirectory("1 Plain");
		VirtualDirectory sub = vfs.findDirectory("4 Nest/1 Sub[highlight]");
		// URLs use the lowercased visible name without its number prefix or tags. A folder linked
		// to itself gives "", and each level up adds "../".
		assertEquals("plain/", Utils.createRelativePathWeb(plain, root));
		assertEquals("", Utils.createRelativePathWeb(plain, plain));
		assertEquals("nest/sub/", Utils.createRelativePathWeb(sub, root));
		assertEquals("../dated/", Utils.createRelativePathWeb(vfs.findDirectory("6 Dated"), plain));
		assertEquals("../../plain/", Utils.createRelativePathWeb(plain, sub));
		assertEquals("../../", Utils.createRelativePathWeb(root, sub));
	}

	@Test
	public void pagingWritesFiveDocumentsAPage() throws Exception {
		VirtualDirectory empty = vfs.findDirectory("7 Empty");
		// Six documents at five per page: p.html holds doc0 to doc4 and links p_1.html as page 2,
		// which holds one.
		Utils.writeHTML(site, empty, empty, documents(6), Utils.createGenerated(site, empty, "p.html"));
		File generated = new File(site.getGenerated(), "empty");
		String first = read(new File(generated, "p.html"));
		assertEquals(5, count(first, "class=\"document\""));
		assertTrue(first.contains("<a href=\"p_1.html\">2</a>"));
		assertEquals(1, count(read(new File(generated, "p_1.html")), "class=\"document\""));

		// Exactly 5 documents fit one page, so there is no page list and no second file.
		Utils.writeHTML(site, empty, empty, documents(5), Utils.createGenerated(site, empty, "q.html"));
		assertFalse(read(new File(generated, "q.html")).contains("id=\"pages\""));
		assertFalse(new File(generated, "q_1.html").exists());
	}

	@Test
	public void previewsFollowHighlightAllAndTheModuloCap() throws Exception {
		// The root's documents, one for each child folder, hold the previews.
		List<Document> documents = new DirectoryCompiler(site, vfs.getRoot(), vfs.getRoot()).view();
		Entry[] plain = find(documents, "Plain").getEntries();
		assertEquals(1, plain.length);
		assertTrue(plain[0].getContent().contains("y-text"));
		assertEquals(2, find(documents, "Every").getEntries().length);
		assertEquals(3, find(documents, "Pics").getEntries().length);
		Entry[] nest = find(documents, "Nest").getEntries();
		assertEquals(1, nest.length);
		assertTrue(nest[0].getContent().contains("s-text"));
	}

	@Test
	public void viewsKeepAtMostIncludeSizeDocuments() throws Exception {
		VirtualFile limited = vfs.findFile("5 Views/1 v.view");
		List<Document> two = new ViewHandler(site, limited).viewCompiled(site, limited, limited, limited.getParent());
		// Newest first, cut at include_size=2; each name joins the file's visible name and its
		// folder's.
		assertEquals(Arrays.asList("d3 / Dated", "d2 / Dated"), names(two));
		VirtualFile unlimited = vfs.findFile("5 Views/2 w.view");
		// Without include_size, all 3 dated files are kept.
		assertEquals(3, new ViewHandler(site, unlimited).viewCompiled(site, unlimited, unlimited,
				unlimited.getParent()).size());
	}

	@Test
	public void documentsSortHigherFirstThenByName() {
		List<Document> documents = new ArrayList<Document>(Arrays.asList(new Document("b", null, null, 3),
				new Document("c", null, null, 5), new Document("a", null, null, 5)));
		Collections.sort(documents);
		// sortNr 5, 5, 3 sorts to a, c, b: higher first, ties broken by name.
		assertEquals(Arrays.asList("a", "c", "b"), names(documents));
	}

	@Test
	public void cacheIsValid() throws Exception {
		File source = write(tmp.newFile(), "source");
		File generated = write(tmp.newFile(), "generated");
		File dependency = write(tmp.newFile(), "dependency");
		Cache cache = new Cache(tmp.newFolder());
		try {
			// Nothing has been recorded yet, so the entry is invalid.
			assertFalse("missing entry", cache.isValid(source));
			cache.addGenerated(source, generated);
			cache.addDependency(source, dependency);
			assertTrue(cache.isValid(source, generated));
			// An output never recorded for the source makes it invalid.
			assertFalse("output never made", cache.isValid(source, tmp.newFile()));

			// Moving a timestamp by 10 seconds makes the change visible whatever the file system's
			// time resolution; re-adding the dependency records the new time.
			dependency.setLastModified(dependency.lastModified() - 10000);
			assertFalse("changed dependency", cache.isValid(source));
			cache.addDependency(source, dependency);
			assertTrue(cache.isValid(source));

			generated.delete();
			// A deleted output invalidates the entry until it is written and added again.
			assertFalse("missing output", cache.isValid(source));
			write(generated, "generated");
			cache.addGenerated(source, generated);
			assertTrue(cache.isValid(source));

			source.setLastModified(source.lastModified() - 10000);
			assertFalse("changed source", cache.isValid(source));
		} finally {
			// Shut down in finally, so this runs even when an assertion fails.
			cache.shutdown();
		}
	}

	private static Document[] documents(int count) {
		Document[] documents = new Document[count];
		for (int i = 0; i < count; i++) {
			// Names are doc0 onward, and each sortNr equals its index.
			documents[i] = new Document("doc" + i, null, null, i);
		}
		return documents;
	}

	private static Document find(List<Document> documents, String name) {
		for (Document document : documents) {
			if (name.equals(document.getName())) {
				return document;
			}
		}
		// Lists the names found, so a failing test shows what was there.
		throw new AssertionError("no document " + name + " in " + names(documents));
	}

	private static List<String> names(List<Document> documents) {
		List<String> names = new ArrayList<String>();
		for (Document document : documents) {
			names.add(document.getName());
		}
		return names;
	}
}
