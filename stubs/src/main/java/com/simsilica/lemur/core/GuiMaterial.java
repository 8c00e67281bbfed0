/* Stand-in for com.simsilica.lemur.core.GuiMaterial (not the real library): an unshaded or lit jME material with a colour and texture. */
package com.simsilica.lemur.core;

import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.texture.Texture;

public class GuiMaterial {
    private final Material material;
    private final boolean lit;

    public GuiMaterial( Material material, boolean lit ) {
        this.material = material;
        this.lit = lit;
    }

    public Material getMaterial() {
        return material;
    }

    public void setColor( ColorRGBA color ) {
        if( lit ) {
            material.setBoolean("UseMaterialColors", true);
            material.setColor("Diffuse", color);
            material.setColor("Ambient", color);
        } else {
            material.setColor("Color", color);
        }
    }

    public void setTexture( Texture texture ) {
        material.setTexture(lit ? "DiffuseMap" : "ColorMap", texture);
    }
}
