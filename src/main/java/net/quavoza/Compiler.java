/*
 * Reads a configuration file given with -c and, for each "site" tag, builds a site whose content
 * and settings directories are watched as virtual file systems driven by a shared timer. Watch
 * events invalidate cache entries and mark the site changed; a scheduled task then recompiles
 * changed sites from the root. compileDir walks the directory tree and submits a directory task
 * plus one task per file to a fixed pool sized to the processor count plus one, choosing a plain
 * copy or an extension-based handler. Directory settings from "dir" tags decide which directories
 * are protected and which show all files.
 */
package net.quavoza;

import eu.medsea.mimeutil.MimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quavoza.virtualfilesystem.VirtualDirectory;
import net.quavoza.virtualfilesystem.VirtualFS;
import net.quavoza.virtualfilesystem.VirtualFile;
import net.quavoza.virtualfilesystem.VirtualFileListener;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Compiler {
	private static final Logger logger = LoggerFactory
			.getLogger(Compiler.class);
	private final static Options options = new Options();
	private static final String SITE_SKELETON_ROOT = "default-site";

	private static final String[] SITE_SKELETON_FILES = {
			"content/design/layout.css", "settings/settings.conf",
			"settings/template.html.vm" };
	/**
	 * Daemon timer passed to every VirtualFS, so it does not keep the JVM alive by itself.
	 */
	private final Timer timer = new Timer(true);
	private final ExecutorService executor = Executors.newFixedThreadPool(Runtime
			.getRuntime().availableProcessors() + 1);
	private final ScheduledExecutorService executorService = Executors
			.newSingleThreadScheduledExecutor();
	private final Map<String, Site> sites;

	static {
		options.addOption("c", "config", true, "set configuration file");
		
		MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
		try {
			InputStream is = Compiler.class.getResourceAsStream("log.properties");
			if (is == null) {
				is = new FileInputStream("/etc/quavoza/log.properties");
			}
			LogManager.getLogManager().readConfiguration(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void dummy() {
		System.err.println("dummy");
	}

	private static PropertyReader propertyReader;

	/**
	 * Without -c the help text is printed and nothing runs. loadConfiguration must set the static
	 * reader before the constructor is given it.
	 */
	public static void main(String[] args) throws Exception {
		CommandLineParser parser = new PosixParser();
		CommandLine cmd = parser.parse(options, args);
		String file = cmd.getOptionValue("c");
		if (file == null) {
			HelpFormatter hf = new HelpFormatter();
			hf.printHelp("java", options);
			return;
		}
		loadConfiguration(new File(file));
		new Compiler(Compiler.propertyReader);
	}

	private static void loadConfiguration(File config) throws IOException {
		if (!config.exists()) {
			logger.error("quavoza.properties not found");
			throw new IOException("quavoza.properties not found");
		}
		Compiler.propertyReader = new PropertyReader(config);
	}

	/**
	 * For each site, settings are applied with addProperties before the first compileDir so
	 * protection and show-all flags are already set. The futures of the first compile are not
	 * awaited, so the constructor returns while it still runs. The template listener is added
	 * before the compile listener, so a template change reloads the template and also marks the
	 * site for recompiling.
	 */
	public Compiler(PropertyReader propertyReader) throws Exception {
		this.sites = new HashMap<String, Site>();
		List<Properties> props = propertyReader.getTag("site");
		for (Properties p : props) {
			String key = PropertyReader.getKey(p);
			final File siteRoot = new File(p.getProperty("source"));
			File generated = new File(p.getProperty("generated"));
			Site site = createSite(siteRoot, generated);
			this.addTemplateListener(site);
			this.sites.put(key, site);
			VirtualFileListener compileListener = createCompileListener(site);

			site.getTemplateVirtualFS().addVirtualFileListener(compileListener);
			site.getContentVirtualFS().addVirtualFileListener(compileListener);
			addProperties(site, site.getContentVirtualFS().getRoot());
			compileDir(site, site.getContentVirtualFS().getRoot());

			// Every 3 seconds, a changed site is recompiled from the root and the returned futures
			// are awaited. The flag is cleared before, so a change during the compile is compiled by
			// the next run; on an exception it is set again, so the next run retries.
			executorService.scheduleWithFixedDelay(new Runnable() {

				@Override
				public void run() {
					if (site.isChanged()) {
						site.setChanged(false);
						try {
							for (Future<Boolean> future : compileDir(site, site.getContentVirtualFS().getRoot())) {
								future.get();
							}
						} catch (Exception e) {
							site.setChanged(true);
							logger.error("compiler error: " + e);
							e.printStackTrace();
						}
					}
				}
			}, 3, 3, TimeUnit.SECONDS);
		}
	}

	/**
	 * A protected directory skips its own index and files, but its subdirectories are still
	 * visited. The futures of the subdirectories' tasks are returned too.
	 */
	private List<Future<Boolean>> compileDir(Site site, VirtualDirectory directoryToCompile)
			throws Exception {
		List<Future<Boolean>> result = new ArrayList<Future<Boolean>>();
		System.err.println("compile " + directoryToCompile.getRelativeVisibleFile());
		// Only prints a marker for one fixed path; nothing else depends on it.
		if (directoryToCompile.getRelativeVisibleFile().equals("/hallo/weblog/")) {
			System.err.println("compile1 ");
		}
		// checkProtect also marks the directory protected as a side effect.
		if (!checkProtect(site, directoryToCompile)) {
			if (directoryToCompile.getAttributes().isVisible()
					|| directoryToCompile.isRoot()) {
				DirectoryCompiler dc = new DirectoryCompiler(site,
						directoryToCompile, directoryToCompile);
				result.add(executor.submit(dc));
			}

			for (VirtualFile vfile : directoryToCompile.getAccessibleFiles()) {
				// A hidden file in a directory that does not show all files is copied unchanged
				// rather than handled by type.
				if (!vfile.getAttributes().isVisible()
						&& !directoryToCompile.isAllVisible()) {
					ContentCopy cc = new ContentCopy(site, vfile);
					result.add(executor.submit(cc));
				} else {
					ContentCompiler cc = Contents.getFileHandler(site, vfile);
					result.add(executor.submit(cc));
				}
			}
		}
		// Recursion happens in the calling thread; only the per-directory and per-file work goes
		// to the pool.
		for (VirtualDirectory vdir : directoryToCompile.getAccessibleDirectories()) {
			result.addAll(compileDir(site, vdir));
		}
		return result;

	}

	/**
	 * tries to create a full site structure
	 */
	private Site createSite(File sourceFile,	File generated) throws Exception {

		File contentFile = new File(sourceFile, "content");
		File settingsFile = new File(sourceFile, "settings");

		// Uses &=, which does not short-circuit, so every mkdirs call runs. The skeleton files are
		// copied only when the three source directories were newly created.
		boolean allNew = true;
		// The output directory is not counted, since an existing output directory should not stop
		// the skeleton from being copied.
		generated.mkdirs();
		allNew &= sourceFile.mkdirs();
		allNew &= contentFile.mkdirs();
		allNew &= settingsFile.mkdirs();

		// mkdirs returns false when a directory already exists, so one existing source directory
		// skips the skeleton.
		if (allNew) {
			for (String name : SITE_SKELETON_FILES) {
				URL url = Compiler.class.getResource(SITE_SKELETON_ROOT + "/"
						+ name);
				File destination = new File(sourceFile, name);
				FileUtils.copyURLToFile(url, destination);
			}
		}

		// One Cache per site, stored in the output directory; its constructor deletes stale
		// outputs there.
		Cache cache = new Cache(generated);
		VirtualFS templateVirtualFS = new VirtualFS(timer, settingsFile,
				1000);
		VirtualFS contentVirtualFS = new VirtualFS(timer, contentFile, 1000);
		VelocityEngine ve = createVelocityTemplateEngine(settingsFile);
		return new Site(contentVirtualFS, templateVirtualFS, generated, ve,
				new File(settingsFile, Site.SETTINGS_NAME), cache);
	}

	/**
	 * Templates are loaded from the settings directory with resource caching off, so edited
	 * templates are read again on each use.
	 */
	private VelocityEngine createVelocityTemplateEngine(File templateDir)
			throws Exception {
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("runtime.log.logsystem", new Slf4jLogChute());
		ve.setProperty("file.resource.loader.path", templateDir.toString());
		ve.setProperty("file.resource.loader.cache", false);

		ve.init();
		return ve;
	}

	/**
	 * The schedulers and pool are shut down without waiting; each site then shuts down its own
	 * parts.
	 */
	public void shutdown() {
		this.executorService.shutdown();
		this.executor.shutdown();
		for (Site site : sites.values()) {
			site.shutdown();
		}
	}

	private boolean checkProtect(Site site, VirtualDirectory virtualDirectory)
			throws UnsupportedEncodingException {

		return findDirPattern(site, virtualDirectory, "htdigest_pass");
	}

	/**
	 * Changed or removed files and directories drop their cache entry, deleting their outputs, so
	 * the next compile makes them again. An added file only marks the site changed. A change
	 * inside a directory drops only the directory's index outputs.
	 */
	private VirtualFileListener createCompileListener(final Site site) {
		return new VirtualFileListener() {

			@Override
			public void virtualFileRemoved(VirtualFile virtualFile)
					throws Exception {
				site.getCache().removeSource(virtualFile.getBackingFile());
				site.setChanged(true);

			}

			@Override
			public void virtualFileChanged(VirtualFile virtualFile)
					throws Exception {
				site.getCache().removeSource(virtualFile.getBackingFile());
				site.setChanged(true);

			}

			@Override
			public void virtualFileAdded(VirtualFile virtualFile)
					throws Exception {
				site.setChanged(true);
			}

			@Override
			public void virtualDirectoryRemoved(
					VirtualDirectory virtualDirectory) throws Exception {
				site.getCache()
						.removeSource(virtualDirectory.getBackingFile());
				site.setChanged(true);

			}

			@Override
			public void virtualDirectoryAdded(VirtualDirectory virtualDirectory)
					throws Exception {
				site.setChanged(true);
				// A new directory gets the "dir" settings for itself and its subdirectories before
				// it is next compiled.
				addProperties(site, virtualDirectory);

			}

			@Override
			public void virtualDirectoryChanged(
					VirtualDirectory virtualDirectory) throws Exception {
				site.getCache()
						.removeSource(virtualDirectory.getBackingFile());
				site.setChanged(true);

			}

			@Override
			public void virtualFileInDirectoryChanged(
					VirtualDirectory virtualDirectory) throws Exception {
				site.getCache().removeIndexGenerated(
						virtualDirectory.getBackingFile());
				site.setChanged(true);

			}

			@Override
			public void exceptionCaught(Throwable t) {
				logger.error("Error " + t);
				t.printStackTrace();
			}

		};
	}

	/**
	 * The key of each "dir" tag holding the named property is a regex matched against the whole
	 * relative visible path; for example a key "/members/.*" matches "/members/" and
	 * "/members/x/". A match also sets the directory protected, whichever property was asked for.
	 * The root returns false as soon as a tag with the property is found.
	 */
	private boolean findDirPattern(Site site, VirtualDirectory virtualDirectory,
			String name) throws UnsupportedEncodingException {
		List<Properties> p = site.getProperties().getTag("dir");
		if (p != null) {
			for (Properties properties : p) {
				if (properties.containsKey(name)) {
					String pat = PropertyReader.getKey(properties);
					Pattern pattern = Pattern.compile(pat.trim());
					if (virtualDirectory.isRoot()) {
						return false;
					}
					Matcher m = pattern.matcher(virtualDirectory.getRelativeVisibleFile());
					if (m.matches()) {
						virtualDirectory.setProtected(true);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Applies the settings of the "dir" tags to the directory and all directories below it.
	 */
	protected void addProperties(Site site, VirtualDirectory virtualDirectory)
			throws UnsupportedEncodingException {
		checkProtect(site, virtualDirectory);
		if (findDirPattern(site, virtualDirectory, "accessible_files_visible")) {
			virtualDirectory.setAllVisible(true);
		}
		for (VirtualDirectory vdir : virtualDirectory.getAccessibleDirectories()) {
			addProperties(site, vdir);
		}
	}

	public Site getSite(String key) {
		return sites.get(key);
	}

	/**
	 * Only changes to settings files whose names start with "template" reload the template; every
	 * other event is ignored here.
	 */
	private void addTemplateListener(final Site site) {
		site.getTemplateVirtualFS().addVirtualFileListener(
				new VirtualFileListener() {

					@Override
					public void virtualFileRemoved(VirtualFile virtualFile)
							throws Exception {
					}

					@Override
					public void virtualFileInDirectoryChanged(
							VirtualDirectory virtualDirectory) throws Exception {
					}

					@Override
					public void virtualFileChanged(VirtualFile virtualFile)
							throws Exception {
						if (virtualFile.getAttributes().getName()
								.startsWith("template")) {
							site.readTemplate();
						}

					}

					@Override
					public void virtualFileAdded(VirtualFile virtualFile)
							throws Exception {
					}

					@Override
					public void virtualDirectoryRemoved(
							VirtualDirectory virtualDirectory) throws Exception {
					}

					@Override
					public void virtualDirectoryChanged(
							VirtualDirectory virtualDirectory) throws Exception {
					}

					@Override
					public void virtualDirectoryAdded(
							VirtualDirectory virtualDirectory) throws Exception {
					}

					@Override
					public void exceptionCaught(Throwable t) {
					}

				});

	}

}
