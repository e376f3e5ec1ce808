/*
 * Parses a settings file line by line into global properties and into named tag sections. A line
 * such as <menu=Home> opens a section: a new Properties stored under "menu", with "Home" kept
 * under the reserved key. A line such as </menu> closes the section. Other lines go into the open
 * section, or into the globals when none is open. Sections that share a name collect into one list
 * in file order.
 */
package net.quavoza;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PropertyReader {

    /**
     * A reserved key that holds a section's header value; a settings line that uses it as a key is
     * rejected.
     */
    private static final String KEY = "key_tag_header";

    /**
     * LinkedHashMap keeps tag names in the order they first appear.
     */
    private final Map<String, List<Properties>> tags = new LinkedHashMap<String, List<Properties>>();

    private final Properties globalProperties = new Properties();

    public PropertyReader(File property) throws IOException {
        FileInputStream fileStream = new FileInputStream(property);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fileStream));
        try {
            String line = null;

            boolean tagMode = false;
            Properties properties = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first; comment lines and blank lines are skipped.
                if (!line.startsWith("#") && !line.equals("")) {
                    final int startTag = line.indexOf("<");
                    final int endTag = line.lastIndexOf(">");
                    // A line counts as a tag only when '<' is its first character and a '>'
                    // follows. For example, "a=<b>" has '<' at index 2 and is read as an ordinary
                    // key.
                    if (startTag != 0 || endTag <= 0) {
                        final Properties target = tagMode ? properties : globalProperties;

                        final int split = line.indexOf("=");
                        if (split > 0) {
                            final String key = line.substring(0, split);
                            if (key.equals(KEY)) {
                                throw new IOException("Key " + key + " is reserved");
                            } else {

                                // The value is everything after the first '=', including further
                                // '=' signs; the key is not trimmed, so "a = b" stores key "a "
                                // with value " b".
                                final String value = line.substring(split + 1);
                                target.setProperty(key, value);
                            }
                        } else {
                            // A line without '=' at position 1 or later becomes a flag: "debug" is
                            // stored as debug=true.
                            target.setProperty(line, "true");
                        }
                    } else {

                        final int endTagName = line.indexOf("/");

                        final int startKey = line.indexOf("=");
                        // A closing tag has a slash inside the brackets and no '='; it returns to
                        // global mode, and properties added afterwards go to the globals.
                        if (endTagName > startTag && endTagName < endTag && startKey < 0) {
                            tagMode = false;
                            properties = null;
                        } else if (startKey > startTag && startKey < endTag) {

                            tagMode = true;

                            // For "<menu=Home>", startTag is 0 and startKey is 5, so the key is
                            // "menu" and the value is "Home".
                            final String key = line.substring(startTag + 1, startKey);
                            final String value = line.substring(startKey + 1, endTag);

                            properties = new Properties();
                            properties.setProperty(KEY, value);

                            addTags(key, properties);
                        } else {
                            // A bracketed line with neither a slash nor an '=', such as "<menu>",
                            // is a syntax error.
                            throw new IOException("syntax error in property file in line [" + line + "]");
                        }
                    }
                }
            }

        } finally {
            reader.close();
            fileStream.close();
        }
    }

    private void addTags(String key, Properties properties) {
        List<Properties> propertyList = tags.get(key);
        if (propertyList == null) {
            propertyList = new ArrayList<Properties>();
            tags.put(key, propertyList);
        }
        propertyList.add(properties);
    }

    public String get(String key) {
        return globalProperties.getProperty(key);
    }

    public List<Properties> getTag(String key) {
        // Returns null for a tag name that never appeared.
        return tags.get(key);
    }

    public static String getKey(Properties properties) {
        return properties.getProperty(KEY);
    }
}
