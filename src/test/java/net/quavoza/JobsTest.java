/*
 * Builds one sample site in a temporary folder before all tests and starts the compiler on it. The
 * tests then poll the output folder for pages holding expected text, because pages may still be
 * missing when start returns. The shared site's content, output and compiler live in static fields
 * set by compileSite and stopped by shutdown. Tests that need a changing or separate site make
 * their own folder under tmp and shut their own compiler down in finally. The expected HTML comes
 * from the default template copied by settings.
 */
package net.quavoza;

import static net.quavoza.TestSites.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job: a config and a content folder, the compiler started on them, and the pages it
 * writes. Jobs 2 to 11 read one site compiled once.
 */
public class JobsTest {

	/**
	 * As a ClassRule it makes one temp folder for the whole class and deletes it after the last
	 * test, so the shared site outlives single tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File content;
	private static File out;
	private static Compiler compiler;

	@BeforeClass
	public static void compileSite() throws Exception {
		File source = new File(tmp.getRoot(), "site");
		content = new File(source, "content");
		out = new File(tmp.getRoot(), "site-out");
		// The first section gives /private/ a password setting, and the second lets /photos/ show
		// files that would otherwise be invisible; job11 checks both.
		settings(source, "<dir=/private/>\nhtdigest_pass=x\n</dir>\n"
				+ "<dir=/photos/>\naccessible_files_visible\n</dir>\n");
		// "design" has no number prefix, so it is invisible: it is copied but gets no menu entry
		// (job9).
		write(new File(content, "design/layout.css"), "body {}");
		// The markup is plain text and must come out escaped (job4).
		write(new File(content, "1 About/1 Intro.txt"), "Hello intro <b>a & b</b>");
		write(new File(content, "1 About/2 More.textile"), "h1. More\n\nSome *bold* text.");
		write(new File(content, "1 About/3 Team/1 Bob.txt"), "Bob");
		// Two shapes, one wide and one tall, so job6 can check that the scaling fits the longer
		// side.
		image(new File(content, "2 Gallery/1 Sunset.jpg"), 1200, 900);
		image(new File(content, "2 Gallery/2 Sea.png"), 400, 1000);
		// A .jpg that holds text, which no image reader can decode.
		write(new File(content, "2 Gallery/3 Broken.jpg"), "no image");
		image(new File(content, "raw/1 Pic.jpg"), 50, 50);
		// Seven posts are two more than a page holds, so the blog index needs a second page.
		String[] posts = { "First", "Second", "Third", "Fourth", "Fifth", "Sixth", "Seventh" };
		for (int i = 0; i < posts.length; i++) {
			// "2024-03-0" plus i + 1 gives the days 01 to 07.
			write(new File(content, "3 Blog/2024-03-0" + (i + 1) + " " + posts[i] + ".txt"),
					"Post " + posts[i]);
		}
		// 3000 zero bytes; the docs page must report exactly this size.
		FileUtils.writeByteArrayToFile(new File(content, "4 Docs/1 Manual.pdf"), new byte[3000]);
		write(new File(content, "5 Private/1 Secret.txt"), "secret");
		// The view takes at most 3 documents, from the blog by a relative path and from the
		// gallery by a path from the root, in preview mode.
		write(new File(content, "7 Overview/1 All.view"), "include_size=3\n"
				+ "<include_dir=../3 Blog>\n</include_dir>\n"
				+ "<include_dir=/2 Gallery>\nmode=preview\n</include_dir>\n");
		// No number prefix, so this file is visible only through the /photos/ setting.
		image(new File(content, "8 Photos/a.jpg"), 50, 50);
		// [asc] reverses this folder's order to oldest first; [url=start] on the next folder
		// changes its URL.
		write(new File(content, "9 Old[asc]/2024-01-01 Early.txt"), "early");
		write(new File(content, "9 Old[asc]/2024-01-02 Late.txt"), "late");
		write(new File(content, "10 Home[url=start]/1 Hi.txt"), "hi");
		compiler = start(tmp.getRoot(), "site");
	}

	@AfterClass
	public static void shutdown() {
		compiler.shutdown();
	}

	@Test
	public void job1StartPrintsUsageAndNeedsTheConfigFile() throws Exception {
		// Stdout is swapped to capture the usage text and restored in finally, so later tests
		// print normally.
		PrintStream stdout = System.out;
		ByteArrayOutputStream usage = new ByteArrayOutputStream();
		System.setOut(new PrintStream(usage));
		try {
			Compiler.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(usage.toString(), usage.toString().contains("-c,--config"));
		try {
			// A config path that does not exist must raise an IOException with exactly this
			// message.
			Compiler.main(new String[] { "-c", new File(tmp.getRoot(), "none.conf").toString() });
			fail();
		} catch (IOException e) {
			assertEquals("quavoza.properties not found", e.getMessage());
		}
	}

	@Test
	public void job2NewSiteGetsTheSkeleton() throws Exception {
		// "new" is empty, so the compiler must create the source folder's skeleton itself.
		Compiler fresh = start(tmp.newFolder("new"), "fresh");
		try {
			File source = new File(tmp.getRoot(), "new/fresh");
			assertTrue(new File(source, "settings/settings.conf").isFile());
			assertTrue(new File(source, "settings/template.html.vm").isFile());
			File css = new File(source, "content/design/layout.css");
			File generated = new File(tmp.getRoot(), "new/fresh-out/design/layout.css");
			// The generated stylesheet must equal the skeleton's and must not be empty, so an
			// empty copy of an empty file cannot pass.
			await("the copied layout.css", () -> read(generated).equals(read(css)) && css.length() > 0);
		} finally {
			fresh.shutdown();
		}
	}

	@Test
	public void job3DirectoryPages() throws Exception {
		// Posts are listed newest first. Waiting for the link to the seventh post finds the first
		// page, which holds 5 of the 7; the other 2 are on index_1.html.
		String blog = waitFor(new File(out, "blog/index.html"), "seventh.txt.html");
		assertEquals(5, count(blog, "class=\"document\""));
		assertTrue(blog.contains("<a href=\"../blog/\">Blog</a>"));
		String blog1 = waitFor(new File(out, "blog/index_1.html"), "first.txt.html");
		assertEquals(2, count(blog1, "class=\"document\""));
		// The second page links back to the first.
		assertTrue(blog1.contains("href=\"index.html\""));
		String about = waitFor(new File(out, "about/index.html"), "Hello intro");
		assertTrue(about.contains("<a href=\"../about/team/\">Team</a>"));
		assertTrue(about.contains("<li><a href=\"../blog/\">Blog</a>"));
		waitFor(new File(out, "index_1.html"), "class=\"document\"");
		// The root's documents span two pages. Waiting for index_1.html first means both files
		// exist before they are searched as one string.
		String root = read(new File(out, "index.html")) + read(new File(out, "index_1.html"));
		assertTrue(root.contains("<h2><a href=\"gallery/\">Gallery</a></h2>"));
		assertTrue(root.contains("<h2><a href=\"about/\">About</a></h2>"));
	}

	@Test
	public void job4DatedTextsGetPagesAndDates() throws Exception {
		String page = waitFor(new File(out, "blog/first.txt.html"), "Post First");
		// The date 2024-03-01 from the file name is shown as day.month.year.
		assertTrue(page.contains("01.03.2024"));
		assertTrue(page.contains("<a href=\"../blog/\">Blog</a>"));
		assertTrue(waitFor(new File(out, "blog/index.html"), "Post Seventh")
				.contains("<a href=\"seventh.txt.html\">Seventh</a>"));
		// Plain text arrives HTML-escaped, so the tags in Intro.txt are shown, not applied.
		waitFor(new File(out, "about/index.html"), "Hello intro &lt;b&gt;a &amp; b&lt;/b&gt;");
	}

	@Test
	public void job5TextileIsRendered() throws Exception {
		// The bold tag proves More.textile went through the Textile parser.
		String about = waitFor(new File(out, "about/index.html"), "<strong>bold</strong>");
		assertFalse(about.contains("h1. More"));
		// A single body tag shows the Textile fragment was embedded rather than written as a
		// document of its own.
		assertEquals(1, count(about, "<body"));
	}

	@Test
	public void job6ImagesGetThreeSizesAndAGalleryEntry() throws Exception {
		// Images are renamed imgN by their position. The t and n sizes fit the longer side into
		// 300 and 800: 1200x900 scaled by 1/4 gives 300x225 and by 2/3 gives 800x600, while
		// 400x1000 scaled by 0.3 and 0.8 gives 120x300 and 320x800.
		assertSize(new File(out, "gallery/img0t.jpg"), 300, 225);
		assertSize(new File(out, "gallery/img0n.jpg"), 800, 600);
		assertSize(new File(out, "gallery/img1t.png"), 120, 300);
		assertSize(new File(out, "gallery/img1n.png"), 320, 800);
		// The plain imgN file keeps the original size.
		assertSize(new File(out, "gallery/img1.png"), 400, 1000);
		await("the original", () -> sameBytes(new File(content, "2 Gallery/1 Sunset.jpg"),
				new File(out, "gallery/img0.jpg")));
		waitFor(new File(out, "gallery/index.html"),
				"<a href=\"img0.jpg\"><img src=\"img0t.jpg\" border=\"0\"/></a><div id=\"caption\">Sunset");
		// In the invisible folder "raw", the image keeps its name and gets no thumbnails.
		await("the invisible folder's image", () -> sameBytes(new File(content, "raw/1 Pic.jpg"),
				new File(out, "raw/1 Pic.jpg")));
		assertFalse(new File(out, "raw/img0t.jpg").exists());
		// An image that cannot be decoded is still copied under its imgN name.
		await("the undecodable image's original", () -> sameBytes(new File(content,
				"2 Gallery/3 Broken.jpg"), new File(out, "gallery/img2.jpg")));
	}

	@Test
	public void job7ViewsGatherSortedDocuments() throws Exception {
		// Dated posts sort before gallery entries because their sortNr is a day in epoch
		// milliseconds, far above 1 to 3. With include_size 3, only the newest three posts,
		// Seventh to Fifth, are kept, and Fourth is dropped.
		String view = waitFor(new File(out, "overview/index.html"), "Post Seventh");
		assertEquals(3, count(view, "class=\"document\""));
		// The view links each post's own page, relative to the view's folder.
		assertTrue(view.contains("href=\"../blog/sixth.txt.html\""));
		assertTrue(view.contains("Post Fifth"));
		assertFalse(view.contains("Post Fourth"));
	}

	@Test
	public void job8DownloadsAreCopiedAndListed() throws Exception {
		// The download's name drops the "1 " prefix.
		waitFor(new File(out, "docs/index.html"),
				"Download: <a href=\"Manual.pdf\">Manual.pdf</a>, Size: 3000 bytes");
		// The copy must be as long as the 3000-byte source.
		await("Manual.pdf", () -> new File(out, "docs/Manual.pdf").length() == 3000);
	}

	@Test
	public void job9InvisibleFilesAreCopiedWithoutMenuEntry() throws Exception {
		waitFor(new File(out, "design/layout.css"), "body {}");
		String root = waitFor(new File(out, "index.html"), "href=\"blog/\"");
		// The template links the stylesheet, but the invisible design folder gets no menu link.
		assertTrue(root.contains("href=\"design/layout.css\""));
		assertFalse(root.contains("href=\"design/\""));
	}

	@Test
	public void job10NamesOrderAndTags() throws Exception {
		String root = waitFor(new File(out, "index.html"), "href=\"about/\"");
		// The root menu follows the number prefix, highest first: 10 Home, 7 Overview, 3 Blog, 1
		// About. Home's URL is "start", taken from its url tag.
		int start = root.indexOf("<li><a href=\"start/\">Home</a>");
		int overview = root.indexOf("<li><a href=\"overview/\">");
		int blog = root.indexOf("<li><a href=\"blog/\">");
		int about = root.indexOf("<li><a href=\"about/\">");
		assertTrue(root, 0 <= start && start < overview && overview < blog && blog < about);
		waitFor(new File(out, "start/index.html"), "hi");
		String old = waitFor(new File(out, "old/index.html"), "late");
		// [asc] puts the 01-01 text before the 01-02 one, against the usual newest-first order.
		assertTrue(old.indexOf("early") < old.indexOf("late"));
	}

	@Test
	public void job11FolderSettings() throws Exception {
		// 8 Photos/a.jpg has no number prefix, yet it gets a thumbnail through
		// accessible_files_visible.
		await("the photo's thumbnail", () -> new File(out, "photos/img0t.jpg").exists());
		// The password-protected folder gets neither a menu link nor a page.
		assertFalse(waitFor(new File(out, "about/index.html"), "Hello").contains("private/"));
		assertFalse(new File(out, "private/index.html").exists());

		File bad = new File(tmp.newFolder("bad"), "bad");
		new File(bad, "content").mkdirs();
		// An unclosed section tag must make start fail with a syntax error.
		settings(bad, "<news>\n");
		try {
			start(bad.getParentFile(), "bad");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("syntax error"));
		}
	}

	@Test
	public void job12WatchingRecompilesChanges() throws Exception {
		File dir = tmp.newFolder("watch");
		// A site of its own, so the edits below leave the shared site alone.
		File news = new File(dir, "w/content/1 News");
		File generated = new File(dir, "w-out/news");
		settings(new File(dir, "w"), "");
		write(new File(news, "2024-01-01 A.txt"), "alpha");
		write(new File(news, "2024-01-02 B.txt"), "beta");
		// This folder is empty for now; a nested folder added later must appear in the menus.
		new File(dir, "w/content/2 Recipes").mkdirs();
		Compiler watching = start(dir, "w");
		try {
			waitFor(new File(generated, "b.txt.html"), "beta");
			// A new, a changed and a deleted file are reported close together; the waits below
			// check each of them.
			write(new File(news, "2024-01-03 C.txt"), "gamma");
			write(new File(news, "2024-01-01 A.txt"), "alpha changed");
			new File(news, "2024-01-02 B.txt").delete();
			waitFor(new File(generated, "index.html"), "gamma");
			waitFor(new File(generated, "a.txt.html"), "alpha changed");
			await("the removed page", () -> !new File(generated, "b.txt.html").exists());
			File template = new File(dir, "w/settings/template.html.vm");
			// A template change must regenerate pages whose sources did not change.
			write(template, read(template).replace("<body>", "<body class=\"new\">"));
			waitFor(new File(generated, "c.txt.html"), "<body class=\"new\">");
			// Writing this creates "1 Soup" inside the empty Recipes folder, so the root index and
			// the menus of other pages must be rewritten.
			write(new File(dir, "w/content/2 Recipes/1 Soup/1 Steps.txt"), "steps");
			waitFor(new File(dir, "w-out/index.html"), "steps");
			waitFor(new File(generated, "c.txt.html"), "soup/");
		} finally {
			watching.shutdown();
		}
	}

	/**
	 * Without the template the pages' writers wait, so the recompile that the template's removal
	 * starts runs until it is back; a change reported meanwhile must be compiled by the next run.
	 */
	@Test
	public void job12ChangeDuringARecompileIsCompiled() throws Exception {
		File dir = tmp.newFolder("during");
		File pdf = write(new File(dir, "d/content/1 Files/1 a.pdf"), "one");
		File copy = new File(dir, "d-out/files/a.pdf");
		File index = new File(dir, "d-out/files/index.html");
		settings(new File(dir, "d"), "");
		Compiler watching = start(dir, "d");
		try {
			waitFor(index, "a.pdf");
			waitFor(copy, "one");
			File template = new File(dir, "d/settings/template.html.vm");
			String text = read(template);
			template.delete();
			// Removing the template removes the pages, and the recompile then waits.
			await("the pages' removal", () -> !index.exists());
			// Gives the recompile started by the removal time to be running, so the pdf change
			// below is reported during it.
			Thread.sleep(4000);
			write(pdf, "two");
			// The changed source's old copy is removed before the recompile.
			await("the changed file's removed copy", () -> !copy.exists());
			write(template, text);
			// Once the template is back, the next run must copy the changed pdf.
			waitFor(copy, "two");
		} finally {
			watching.shutdown();
		}
	}

	@Test
	public void job13CacheSkipsUnchangedAndPrunesAtStart() throws Exception {
		File dir = tmp.newFolder("cache");
		File files = new File(dir, "c/content/1 Files");
		File generated = new File(dir, "c-out");
		settings(new File(dir, "c"), "");
		write(new File(files, "1 keep.pdf"), "keep");
		write(new File(files, "2 gone.pdf"), "gone");
		Compiler first = start(dir, "c");
		File keep = new File(generated, "files/keep.pdf");
		File gone = new File(generated, "files/gone.pdf");
		File index = new File(generated, "files/index.html");
		waitFor(index, "gone.pdf");
		// The cache file must be written after all outputs, or the next start would not count them
		// as cached.
		await("the saved cache", () -> new File(generated, ".cache").lastModified() > Math.max(
				index.lastModified(), Math.max(keep.lastModified(), gone.lastModified())));
		// Stopped before the edits, so the next start sees them all at once.
		first.shutdown();

		// A fixed timestamp, so the test can show that the second run does not rewrite keep.pdf.
		keep.setLastModified(1000000000000L);
		new File(files, "2 gone.pdf").delete();
		write(new File(generated, "stray.txt"), "made by no source");
		write(new File(files, "3 new.pdf"), "new");
		Compiler second = start(dir, "c");
		try {
			// Checked right after start without waiting, so pruning outputs whose sources are gone
			// and files made by no source must happen before start returns.
			assertFalse(gone.exists());
			assertFalse(new File(generated, "stray.txt").exists());
			waitFor(new File(generated, "files/new.pdf"), "new");
			// keep.pdf's source did not change, so it was not written again.
			assertEquals(1000000000000L, keep.lastModified());
		} finally {
			second.shutdown();
		}
	}

	@Test
	public void job14SeveralSites() throws Exception {
		File dir = tmp.newFolder("sites");
		for (String key : new String[] { "one", "two" }) {
			settings(new File(dir, key), "");
			write(new File(dir, key + "/content/1 Page/1 Text.txt"), "text of " + key);
		}
		// One config with a section per key; each site gets its own KEY-out folder.
		Compiler sites = start(dir, "one", "two");
		try {
			assertEquals(new File(dir, "two-out"), sites.getSite("two").getGenerated());
			waitFor(new File(dir, "one-out/page/index.html"), "text of one");
			waitFor(new File(dir, "two-out/page/index.html"), "text of two");
		} finally {
			sites.shutdown();
		}
	}

	private static void assertSize(File image, int width, int height) throws Exception {
		// Polls because the image may be absent or half written; ImageIO.read returns null when no
		// reader can decode the file.
		await(image + " of " + width + "x" + height, () -> {
			try {
				BufferedImage read = ImageIO.read(image);
				return read != null && read.getWidth() == width && read.getHeight() == height;
			} catch (IOException e) {
				return false;
			}
		});
	}

	private static boolean sameBytes(File a, File b) {
		try {
			// An IOException counts as not equal, so await keeps polling instead of failing.
			return b.exists() && FileUtils.contentEquals(a, b);
		} catch (IOException e) {
			return false;
		}
	}
}
