/* Stand-in for com.simsilica.mod.ModManager (not the real library): loads the named mod packs as JSON text, keeps global bindings, runs no scripts. */
package com.simsilica.mod;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps the loaded mod packs and the global bindings their scripts
 *  would see.  No script is run.
 */
public class ModManager {

    static Logger log = LoggerFactory.getLogger(ModManager.class);

    private final List<String> resources = new ArrayList<>();
    private final List<FileModPack> filePacks = new ArrayList<>();
    private final Map<String, Object> bindings = new ConcurrentHashMap<>();

    /**
     *  Reads the classpath JSON resource of a mod pack.
     */
    public void loadFromResource( String path ) {
        try( InputStream in = ModManager.class.getResourceAsStream(path) ) {
            if( in == null ) {
                throw new IllegalArgumentException("Mod pack resource not found:" + path);
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            log.info("Loaded mod pack resource:" + path + " (" + json.length() + " chars)");
            resources.add(path);
        } catch( IOException e ) {
            throw new RuntimeException("Error reading mod pack:" + path, e);
        }
    }

    /**
     *  Reads a mod pack file; the returned pack can tell when the file changed.
     */
    public FileModPack loadModPack( File file ) {
        FileModPack pack = new FileModPack(file);
        filePacks.add(pack);
        return pack;
    }

    public void setGlobalBinding( String name, Object value ) {
        bindings.put(name, value);
    }

    public void initialize() {
        log.info("initialize() packs:" + resources + " files:" + filePacks + " bindings:" + bindings.keySet());
    }

    public void terminate() {
        log.info("terminate()");
    }
}
