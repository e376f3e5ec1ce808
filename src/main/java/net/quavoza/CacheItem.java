/*
 * Serializable record kept by Cache for one source: its last-modified time, the set of outputs
 * made from it and each dependency with the time seen when it was added. Cache serializes whole
 * instances, so fields must stay serializable.
 */
package net.quavoza;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1414616664616686693L;
	/**
	 * Zero until setSourceLastModified is called.
	 */
	private long sourceLastModified;
	private final Set<File> generatedFiles;
	private final Map<File, Long> dependecies;

	public CacheItem() {
		this.generatedFiles = new HashSet<File>();
		this.dependecies = new HashMap<File, Long>();
	}

	public long getSourceLastModified() {
		return sourceLastModified;
	}

	public void addGenerated(File generatedFile) {
		generatedFiles.add(generatedFile);
	}

	/**
	 * Returns the live set, not a copy; Cache.isValid removes missing outputs through its
	 * iterator.
	 */
	public Set<File> getGenerated() {
		return generatedFiles;
	}

	public boolean contains(File search) {
		return generatedFiles.contains(search);
	}

	public void setSourceLastModified(File source) {
		this.sourceLastModified = source.lastModified();
	}

	public int generatedCount() {
		return generatedFiles.size();
	}

	public void removeGenerated(File generated) {
		this.generatedFiles.remove(generated);
	}

	public void addDependency(File dependecy) {
		this.dependecies.put(dependecy, dependecy.lastModified());
	}

	/**
	 * Live map; Cache.isValid removes missing dependencies from it.
	 */
	public Map<File, Long> getDependencies() {
		return dependecies;
	}

}
