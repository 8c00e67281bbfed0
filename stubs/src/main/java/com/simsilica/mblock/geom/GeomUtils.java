/* Stand-in for com.simsilica.mblock.geom.GeomUtils (not the real library): geometry post-processing. */
package com.simsilica.mblock.geom;

import com.jme3.scene.Geometry;
import com.jme3.scene.Node;

import java.util.function.Predicate;

/**
 *  Helpers that work on generated block geometry.
 */
public class GeomUtils {

    /**
     *  Would round off ("carve") the block edges by the given scale.  This stand-in
     *  leaves the geometry as plain cubes.
     */
    public static void carve( Node node, float scale ) {
        carve(node, scale, geom -> true);
    }

    public static void carve( Node node, float scale, Predicate<Geometry> includes ) {
    }
}
