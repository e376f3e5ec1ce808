/*
 * Holds one site's configuration: its content and template virtual filesystems, output directory,
 * Velocity engine, settings file and cache. The constructor reads the settings and loads the
 * template at once, so it fails if either fails; both can be reread later. Equality, ordering and
 * hashing depend only on the generated directory. Navigation, date format and image sizes come
 * from fixed getters, not from the settings.
 */
package net.quavoza;

import java.io.File;
import java.io.IOException;

import net.quavoza.virtualfilesystem.VirtualFS;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;

public class Site implements Comparable<Site> {

    public static final String SETTINGS_NAME = "settings.conf";

    public static final String TEMPLATE_NAME = "template.html.vm";

    private final VirtualFS contentVirtualFS;

    private final VirtualFS templateVirtualFS;

    private final File generated;

    private final VelocityEngine ve;

    private final File settings;

    private final Cache cache;


    private PropertyReader propertyReader;

    private Template template;

    /**
     * Volatile, so a change flag set by one thread is seen by others without locking.
     */
    private volatile boolean changed;


    public Site(VirtualFS contentVirtualFS, VirtualFS templateVirtualFS, File generated, VelocityEngine ve, File settings, Cache cache) throws Exception {
        this.contentVirtualFS = contentVirtualFS;
        this.templateVirtualFS = templateVirtualFS;
        this.generated = generated;
        this.ve = ve;
        this.settings = settings;
        this.cache = cache;

        readSettings();
        readTemplate();
    }


    public VirtualFS getContentVirtualFS() {
        return contentVirtualFS;
    }

    public VirtualFS getTemplateVirtualFS() {
        return templateVirtualFS;
    }

    public File getGenerated() {
        return generated;
    }

    public Template getTemplate() {
        return template;
    }

    public PropertyReader getProperties() {
        return propertyReader;
    }

    public Cache getCache() {
        return cache;
    }

    public void readSettings() throws IOException {
        propertyReader = new PropertyReader(settings);
    }

    public void readTemplate() throws Exception {
        // The template is looked up by its fixed name through the engine's own configured resource
        // loaders.
        template = ve.getTemplate(TEMPLATE_NAME);
    }

    public int getNavigation1Depth() {
        return 1;
    }

    public int getNavigation2Depth() {
        return 2;
    }

    public int getNavigation1From() {
        return 1;
    }

    public int getNavigation2From() {
        return 10;
    }

    public String getDateFormat() {
        return "yyyy-MM-dd";
    }

    /**
     * The width and height getters are the bounds passed to Utils.resize for the normal image, and
     * the thumbnail getters are the bounds for the thumbnail.
     */
    public int getImageWidth() {
        return 800;
    }

    public int getImageHeight() {
        return 800;
    }

    public int getImageThumbWidth() {
        return 300;
    }

    public int getImageThumbHeight() {
        return 300;
    }


    public int compareTo(Site o) {
        // Two sites that write to the same generated directory compare and test as equal.
        return generated.compareTo(o.generated);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Site) {
            return compareTo((Site) obj) == 0;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return generated.hashCode();
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void shutdown() {
        contentVirtualFS.dispose();
        templateVirtualFS.dispose();
        cache.shutdown();
    }
}
