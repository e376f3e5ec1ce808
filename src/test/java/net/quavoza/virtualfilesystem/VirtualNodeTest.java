/*
 * Checks how VirtualFS turns raw directory and file names into attributes, orders visible nodes,
 * and resolves find paths. The before method builds a fixed tree in a temporary folder with
 * numbered, dated, tagged and unnumbered names and builds a VirtualFS over it. Each test then
 * queries that VirtualFS, and the after method disposes it.
 */
package net.quavoza.virtualfilesystem;

import static net.quavoza.TestSites.write;
import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The content naming rule and the paths of include_dir.
 */
public class VirtualNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VirtualFS vfs;

    @Before
    public void tree() throws Exception {
        File root = tmp.getRoot();
        // Both files share sort number 1, so the name decides their order.
        write(new File(root, "10 About/1 x.txt"), "x");
        write(new File(root, "10 About/1 w.txt"), "w");
        // A date prefix makes the sort number the date's milliseconds, which is far above 1.
        write(new File(root, "10 About/2024-03-01 First post.txt"), "post");
        write(new File(root, "2 News[asc, highlight]/1 a.txt"), "a");
        write(new File(root, "2 News[asc, highlight]/2 b.txt"), "b");
        // No number prefix, so this file is expected to be invisible with sort number 0.
        write(new File(root, "7 Home[url=start]/layout.css"), "css");
        vfs = new VirtualFS(root);
    }

    @After
    public void dispose() {
        vfs.dispose();
    }

    @Test
    public void namingRule() throws Exception {
        Attributes about = vfs.findDirectory("10 About").getAttributes();
        assertTrue(about.isVisible());
        assertEquals(10, about.getSortNr());
        assertEquals("About", about.getVisibleName());
        assertEquals("10 About", about.getName());

        Attributes post = vfs.findFile("10 About/2024-03-01 First post.txt").getAttributes();
        assertTrue(post.isDate() && post.isVisible());
        // The date is parsed in the default time zone, so the expected value is that day's
        // midnight in epoch milliseconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01").getTime(), post.getSortNr());
        assertEquals("First post.txt", post.getVisibleName());
        // The URL name is lowercased and its space becomes an underscore: "First post.txt" gives
        // "first_post.txt".
        assertEquals("first_post.txt", post.getURLName());

        VirtualDirectory news = vfs.findDirectory("2 News[asc, highlight]");
        assertEquals("News", news.getAttributes().getVisibleName());
        assertEquals(Arrays.asList("asc", "highlight"), Arrays.asList(news.getAttributes().getTags().toArray()));
        assertEquals("/news/", news.getRelativeVisibleFile());
        // A url= tag replaces the URL name derived from the visible name.
        assertEquals("start", vfs.findDirectory("7 Home[url=start]").getAttributes().getURLName());

        Attributes css = vfs.findFile("7 Home[url=start]/layout.css").getAttributes();
        assertFalse(css.isVisible());
        assertEquals(0, css.getSortNr());
        assertEquals("layout.css", css.getVisibleName());
    }

    @Test
    public void orderIsHigherFirstThenByNameAndAscReverses() {
        // Higher sort numbers come first: 10, then 7, then 2.
        assertEquals(Arrays.asList("10 About", "7 Home[url=start]", "2 News[asc, highlight]"),
                names(vfs.getRoot().getVisibleDirectories()));
        // Date-sorted files come first; the tie between "1 w" and "1 x" falls back to name order.
        assertEquals(Arrays.asList("2024-03-01 First post.txt", "1 w.txt", "1 x.txt"),
                names(vfs.findDirectory("10 About").getVisibleFiles()));
        // The asc tag reverses the order to ascending.
        assertEquals(Arrays.asList("1 a.txt", "2 b.txt"),
                names(vfs.findDirectory("2 News[asc, highlight]").getVisibleFiles()));
        // The index is zero-based within the sorted visible files.
        assertEquals(1, VirtualNode.getIndex(vfs.findFile("2 News[asc, highlight]/2 b.txt")));
    }

    @Test
    public void findResolvesRelativeRootedAndPatternPaths() {
        VirtualFile a = vfs.findFile("2 News[asc, highlight]/1 a.txt");
        assertEquals(Arrays.asList("10 About"), names(a.find("../10 About")));
        // A plain segment is a regex matched against names in the file's own directory.
        assertEquals(Arrays.asList("1 a.txt", "2 b.txt"), names(a.find("[0-9] .*")));
        assertEquals(Arrays.asList("1 w.txt", "1 x.txt"), names(a.find("/10 .*/1 .*")));
        // From a file, ".." reaches the root, not the file's directory.
        assertSame(vfs.getRoot(), a.find("..").get(0));
        // No match gives null, not an empty list.
        assertNull(a.find("../none"));
    }

    /**
     * Uses the raw name, with prefix and tags, so the expected lists match the names on disk.
     */
    private static List<String> names(List<? extends VirtualNode> nodes) {
        String[] names = new String[nodes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = nodes.get(i).getAttributes().getName();
        }
        return Arrays.asList(names);
    }
}
