/* Stand-in for com.simsilica.fx.shadow.DropShadowFilter (not the real library): a pass-through filter that draws no shadows. */
package com.simsilica.fx.shadow;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.post.Filter;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;

/**
 *  Passes the scene through unchanged (a white overlay).
 */
public class DropShadowFilter extends Filter {

    public DropShadowFilter() {
        super("DropShadowFilter");
    }

    @Override
    protected void initFilter( AssetManager assets, RenderManager rm, ViewPort vp, int w, int h ) {
        material = new Material(assets, "Common/MatDefs/Post/Overlay.j3md");
        material.setColor("Color", ColorRGBA.White);
    }

    @Override
    protected Material getMaterial() {
        return material;
    }
}
