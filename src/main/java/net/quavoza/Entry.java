/*
 * An immutable piece of rendered HTML plus its source file and a modulo value. DirectoryCompiler's
 * preview loop stops listing when its entry count equals the modulo.
 */
package net.quavoza;

import java.io.File;

public class Entry {

    private final String content;
    private final int modulo;
    private final File source;

    public Entry(String content, int modulo, File source) {
        this.content = content;
        this.modulo = modulo;
        this.source = source;
    }

    public int getModulo() {
        return modulo;
    }

    public String getContent() {
        return content;
    }

    public File getSource() {
        return source;
    }
}
