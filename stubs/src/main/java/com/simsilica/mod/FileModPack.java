/* Stand-in for com.simsilica.mod.FileModPack (not the real library): a mod pack read from a JSON file that can be reread when it changes. */
package com.simsilica.mod;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 *  A mod pack file, read as JSON text and reread by reload().
 */
public class FileModPack {

    private final File file;
    private long lastModified;
    private String json;

    public FileModPack( File file ) {
        this.file = file;
        reload();
    }

    public boolean hasChanged() {
        return file.lastModified() != lastModified;
    }

    public void reload() {
        try {
            lastModified = file.lastModified();
            json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch( IOException e ) {
            throw new RuntimeException("Error reading mod pack:" + file, e);
        }
    }

    @Override
    public String toString() {
        return "FileModPack[" + file + "]";
    }
}
