/*
 * Tracks, per source file, the output files made from it, the source's last-modified time and the
 * times of its dependencies, and stores this map with Java serialization in ".cache" inside the
 * output directory. On construction the map is loaded, entries whose source is gone are dropped
 * with their outputs, and every file under the output directory not listed for a surviving source
 * is deleted. A background task then writes the map every two seconds when it was marked changed.
 * Builders call isValid before producing an output and addGenerated after it; file watchers call
 * removeSource or removeIndexGenerated; shutdown flushes the last changes.
 */
package net.quavoza;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Cache {

	/**
	 * Keyed by source file; lookups rely on File.equals, which compares path strings, so callers
	 * must build the same paths each time. All access except getSources locks on this instance.
	 */
	private final Map<File, CacheItem> cache;
	private final File cacheFile;
	/**
	 * Volatile because it is set by caller threads and read and cleared by the saver thread.
	 */
	private volatile boolean changed = false;
	private final ScheduledExecutorService executorService = Executors
			.newSingleThreadScheduledExecutor();
	private final File generatedPath;

	public Cache(File generated) {
		this.generatedPath = generated;
		this.cacheFile = new File(generated, ".cache");
		// Loading may already set the changed flag when stale entries are pruned, so the first
		// scheduled run writes the pruned map.
		this.cache = this.createOrGetCache(this.cacheFile);

		executorService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				saveIfChanged();
			}
		}, 2, 2, TimeUnit.SECONDS);
	}

	/**
	 * Stops the periodic saver and writes the changes it has not written yet.
	 */
	public void shutdown() {
		executorService.shutdown();
		saveIfChanged();
	}

	/**
	 * The flag is cleared before the write, so a change made during it is written next time; a
	 * failed write sets it again.
	 */
	private void saveIfChanged() {
		if (changed) {
			changed = false;
			try {
				writeCache();
			} catch (IOException e) {
				changed = true;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the entry on first use and resets its source time to the current one, so an older
	 * time recorded before is replaced and isValid can succeed again. Must run before
	 * addDependency, which ignores sources with no entry.
	 */
	public void addGenerated(File source, File generated) throws IOException {
		synchronized (this) {
			CacheItem cacheItem = this.cache.get(source);
			if (cacheItem == null) {
				cacheItem = new CacheItem();
				this.cache.put(source, cacheItem);
			}
			cacheItem.setSourceLastModified(source);
			cacheItem.addGenerated(generated);
			markChanged();
		}

	}

	/**
	 * Returns a copy, so the caller may iterate it while other threads change the cache; empty
	 * when the source is unknown.
	 */
	public List<File> getGenerated(File backingFile) {
		List<File> result = new ArrayList<File>();
		synchronized (this) {
			CacheItem cacheItem = this.cache.get(backingFile);
			if (cacheItem != null) {
				for (File file : cacheItem.getGenerated()) {
					result.add(file);
				}
			}
		}
		return result;
	}

	/**
	 * Deletes the outputs whose names start with "index.dir.html" but keeps them in the entry, so
	 * the next isValid for this source finds them missing, prunes them and returns false.
	 */
	public void removeIndexGenerated(File source) throws IOException {
		synchronized (this) {
			CacheItem cacheItem = cache.get(source);
			if (cacheItem == null) {
				return;
			}
			for (File generated : cacheItem.getGenerated()) {
				if (generated.getName().startsWith("index.dir.html")) {
					generated.delete();
					System.err.println("removed generated file " + generated);
					markChanged();
				}

			}
		}

	}

	/**
	 * Drops the whole entry and deletes all its outputs; a later isValid for this source returns
	 * false until addGenerated records it again.
	 */
	public void removeSource(File source) throws IOException {
		synchronized (this) {
			CacheItem cacheItem = cache.get(source);
			if (cacheItem == null) {
				return;
			}
			cache.remove(source);
			for (File generated : new ArrayList<File>(
					cacheItem.getGenerated())) {
				generated.delete();
				System.err
						.println("removed generated2 file " + generated
								+ " from source " + source);

			}
			markChanged();
		}
	}

	/**
	 * Reverse lookup by scanning every entry; a file produced from several sources yields several
	 * of them.
	 */
	public List<File> getSources(File generated) {
		List<File> result = new ArrayList<File>();
		for (Map.Entry<File, CacheItem> entry : this.cache.entrySet()) {
			if (entry.getValue().contains(generated)) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	public boolean isValid(File source) {
		return isValid(source, new ArrayList<File>());
	}

	public boolean isValid(File source, File shouldBeGenerated) {
		List<File> expected = new ArrayList<File>();
		expected.add(shouldBeGenerated);
		return isValid(source, expected);
	}

	/**
	 * The caller's list is changed: each recorded output is removed from it. Missing outputs and
	 * missing dependencies are pruned from the entry while checking, and the loop keeps going
	 * after a failure so all of them are pruned. Example: expected [a.html], recorded {a.html,
	 * b.html} with b.html deleted gives false and leaves {a.html}.
	 */
	public boolean isValid(File source, List<File> shouldBeGenerated) {
		synchronized (this) {
			CacheItem cacheItem = this.cache.get(source);
			if (cacheItem == null) {
				return false;
			}
			if (cacheItem.getSourceLastModified() != source.lastModified()) {
				return false;
			}
			boolean retVal = true;
			for (Iterator<File> iterator = cacheItem.getGenerated().iterator(); iterator
					.hasNext();) {
				File generated = iterator.next();
				shouldBeGenerated.remove(generated);
				if (!generated.exists()) {
					iterator.remove();
					retVal = false;
				}
			}
			// An expected file that was never recorded means the output must be made; the
			// dependency check is then skipped.
			if (shouldBeGenerated.size() > 0) {
				return false;
			}
			for (Iterator<Map.Entry<File, Long>> iterator2 = cacheItem
					.getDependencies().entrySet().iterator(); iterator2
					.hasNext();) {
				Map.Entry<File, Long> entry = iterator2.next();
				if (!entry.getKey().exists()) {
					iterator2.remove();
					retVal = false;
				} else {
					// Any differing time, older or newer, counts as changed.
					if (entry.getValue() != entry.getKey().lastModified()) {
						retVal = false;
					}
				}
			}
			return retVal;
		}

	}

	// only marks the cache as dirty, the scheduled task writes it to disk
	private void markChanged() throws IOException {
		changed = true;
	}

	/**
	 * Locks so the map is not changed while it is serialized; the file is overwritten as a whole.
	 */
	private void writeCache() throws IOException {
		synchronized (this) {
			try (FileOutputStream fos = new FileOutputStream(cacheFile);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(cache);
			}
		}
	}

	/**
	 * On any failure to read or cast, the stored data is ignored and an empty map is used, so
	 * everything is rebuilt.
	 */
	@SuppressWarnings("unchecked")
	private Map<File, CacheItem> createOrGetCache(File cacheFile) {
		if (cacheFile.exists()) {
			try (FileInputStream fis = new FileInputStream(cacheFile);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				Object o = ois.readObject();
				Map<File, CacheItem> cache = (Map<File, CacheItem>) o;
				System.err.println("loaded cache ");
				Set<File> sourceValidGenerated = this.removeUnusedGenerated(cache);
				// Runs only after a successful load, using the outputs of surviving sources as the
				// set to keep.
				this.removeUnusedGenerated(sourceValidGenerated);
				return cache;
			} catch (Exception e) {
				e.printStackTrace();
				return new HashMap<File, CacheItem>();
			}

		} else {
			System.err.println("no cached file");
			return new HashMap<File, CacheItem>();
		}
	}

	/**
	 * Entries whose source no longer exists are removed through the iterator with their outputs
	 * deleted; the returned set holds the outputs of the remaining sources.
	 */
	private Set<File> removeUnusedGenerated(Map<File, CacheItem> cache) throws IOException {
		Set<File> generated = new HashSet<File>();
		for (Iterator<Map.Entry<File, CacheItem>> iterator = cache.entrySet()
				.iterator(); iterator.hasNext();) {
			Map.Entry<File, CacheItem> entry = iterator.next();
			File source = entry.getKey();
			System.err.println("check " + source);
			CacheItem cacheItem = entry.getValue();
			if (!source.exists()) {
				for (File generatedFile : cacheItem.getGenerated()) {
					generatedFile.delete();
					System.err.println("removed generated file " + generatedFile);
				}
				iterator.remove();
				markChanged();
			} else {
				generated.addAll(cacheItem.getGenerated());
			}
		}
		return generated;
	}

	private void removeUnusedGenerated(final Set<File> sourceValidGenerated) {
		removeUnusedGeneratedRec(sourceValidGenerated, this.generatedPath);
	}
	
		
	/**
	 * The filter is used only for its side effects: it recurses into directories and deletes
	 * unlisted files, and returns false so listFiles builds an empty array. Directories are never
	 * deleted, and the cache file itself is spared.
	 */
	private void removeUnusedGeneratedRec(final Set<File> sourceValidGenerated, File path) {
		path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory())  {
					removeUnusedGeneratedRec(sourceValidGenerated, pathname);
				} else {
					if (!sourceValidGenerated.contains(pathname)) 
						if (!pathname.equals(cacheFile))
							pathname.delete();
				} 
				return false;
			}
		});
	}
	
	

	public int generatedCount(File backingFile) {
		synchronized (this) {
			CacheItem cacheItem = this.cache.get(backingFile);
			if (cacheItem != null) {
				return cacheItem.generatedCount();
			}
			return 0;
		}
		
	}

	/**
	 * Records the dependency's current time; ignored when the source has no entry yet.
	 */
	public void addDependency(File source, File dependecy) {
		synchronized (this) {
			CacheItem cacheItem = this.cache.get(source);
			if (cacheItem != null) {
				cacheItem.addDependency(dependecy);
			}
		}
	}

}
