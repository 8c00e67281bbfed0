/*
 * Stand-in for com.simsilica.lemur.LayerComparator (not the real library): sorts geometries by the
 * "layer" user data of the geometry or its nearest ancestor (lower layers first), then by the
 * wrapped comparator. Geometries without a layer count as the given default layer.
 */
package com.simsilica.lemur;

import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.GeometryComparator;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;

public class LayerComparator implements GeometryComparator {
    public static final String LAYER = "layer";

    private final GeometryComparator delegate;
    private final int defaultLayer;

    public LayerComparator( GeometryComparator delegate, int defaultLayer ) {
        this.delegate = delegate;
        this.defaultLayer = defaultLayer;
    }

    public static void setLayer( Spatial s, int layer ) {
        s.setUserData(LAYER, layer);
    }

    public int getLayer( Geometry g ) {
        for( Spatial s = g; s != null; s = s.getParent() ) {
            Integer layer = s.getUserData(LAYER);
            if( layer != null ) {
                return layer;
            }
        }
        return defaultLayer;
    }

    @Override
    public void setCamera( Camera cam ) {
        delegate.setCamera(cam);
    }

    @Override
    public int compare( Geometry a, Geometry b ) {
        int diff = Integer.compare(getLayer(a), getLayer(b));
        return diff != 0 ? diff : delegate.compare(a, b);
    }
}
