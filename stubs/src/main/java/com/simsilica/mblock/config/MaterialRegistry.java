/* Stand-in for com.simsilica.mblock.config.MaterialRegistry (not the real library): reads the block material set. */
package com.simsilica.mblock.config;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 *  Loads block materials from a plain text material set: one "name r g b a" line per
 *  material (colour parts 0..1), '#' starts a comment.  Each becomes a
 *  MatDefs/mblock/Blocks.j3md material; alpha below 1 turns on alpha blending.
 */
public class MaterialRegistry {

    public static Map<String, Material> loadCompiledMaterials( AssetManager assets, InputStream in ) throws IOException {
        Map<String, Material> result = new HashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for( String line = reader.readLine(); line != null; line = reader.readLine() ) {
            line = line.trim();
            if( line.isEmpty() || line.startsWith("#") ) {
                continue;
            }
            String[] parts = line.split("\\s+");
            ColorRGBA color = new ColorRGBA(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]),
                                            Float.parseFloat(parts[3]), Float.parseFloat(parts[4]));
            Material mat = new Material(assets, "MatDefs/mblock/Blocks.j3md");
            mat.setColor("Color", color);
            if( color.a < 1 ) {
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            }
            result.put(parts[0], mat);
        }
        return result;
    }
}
