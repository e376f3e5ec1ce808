/*
 * Static helpers shared by JobsTest and RulesTest. start and settings build a site's config and
 * settings, write and image make content, and read, await and waitFor poll the output, since pages
 * may appear some time after start returns. Each wait gives up after 30 seconds with a failed
 * assertion.
 */
package net.quavoza;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

/**
 * Writes configs and content folders for the tests and waits for what the compiler writes.
 */
public class TestSites {

	/**
	 * Writes a config with one site a key, source KEY and generated KEY-out in dir, and starts
	 * the compiler on it.
	 */
	public static Compiler start(File dir, String... keys) throws Exception {
		StringBuilder config = new StringBuilder();
		for (String key : keys) {
			// One site section per key, so several sites run in one compiler.
			config.append("<site=").append(key).append(">\nsource=")
					.append(new File(dir, key)).append("\ngenerated=")
					.append(new File(dir, key + "-out")).append("\n</site>\n");
		}
		// Overwrites any quavoza.conf already in dir.
		File file = write(new File(dir, "quavoza.conf"), config.toString());
		return new Compiler(new PropertyReader(file));
	}

	/**
	 * Writes the skeleton's settings into an existing source folder.
	 */
	public static void settings(File source, String settingsConf) throws IOException {
		// The template is taken from the resources beside Compiler; settings.conf gets the given
		// text, which may be empty.
		FileUtils.copyURLToFile(Compiler.class.getResource(
				"default-site/settings/template.html.vm"), new File(source,
				"settings/template.html.vm"));
		write(new File(source, "settings/settings.conf"), settingsConf);
	}

	public static File write(File file, String text) throws IOException {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		return file;
	}

	public static File image(File file, int width, int height) throws IOException {
		// The folders are made here before writing. The format follows the extension, so anything
		// but .png becomes jpg, and the image stays all black.
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
				file.getName().endsWith(".png") ? "png" : "jpg", file);
		return file;
	}

	public static String read(File file) {
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing or unreadable file reads as "", so polling treats it as not written yet.
			return "";
		}
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Polls every 100 ms; fail throws, which ends the loop.
			Thread.sleep(100);
		}
	}

	public static String waitFor(File file, String text) throws InterruptedException {
		await(file + " with " + text, () -> read(file).contains(text));
		// Reads the file again, so the returned text may be newer than the text that was checked.
		return read(file);
	}

	public static int count(String text, String part) {
		// Quoting makes the part literal, and limit -1 keeps trailing empty strings: "aXbX" split
		// on "X" gives a, b and "", which counts 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
