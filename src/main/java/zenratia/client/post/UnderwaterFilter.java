/*
 * Drives a jME post-processing filter built from the Underwater material definition, which needs
 * the scene depth texture. Each setter stores its value in a field and, once initFilter has
 * created the material, also pushes it to the matching material parameter. Before that, only the
 * fields change, and initFilter later copies every stored value into the new material. So settings
 * may be changed in any order, before or after the filter is initialized.
 */
package zenratia.client.post;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.post.Filter;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A post processor that draws the scene in an underwater-ish 
 *  view.
 *
 */        
public class UnderwaterFilter extends Filter {

    static Logger log = LoggerFactory.getLogger(UnderwaterFilter.class);

    private float blurDistance = 20.0f;
    private float blurScale = 2.0f;  // 1 is full res
    private boolean debugUnfocus;
    private ColorRGBA baseColor = new ColorRGBA(0.75f, 0.8f, 1.0f, 1f);
    private ColorRGBA depthColor = new ColorRGBA(0.1f, 0.1f, 0.5f, 1f);
    private float attenuationDistance = 128;
    private float waterLevel = 0;    
    private boolean debugAttenuation;                              
    private boolean debugBrightness;                              

    /**
     * One pixel's width and height in texture coordinates, set by initFilter; both are zero until
     * then.
     */
    private float xScale;
    private float yScale;
     
    /**
     * Both offsets are rebuilt from the stored pixel sizes, e.g. width 1920 and blurScale 2 give
     * XScale 2/1920, about 0.00104.
     */
    public void setBlurScale( float f ) { 
        blurScale = f;
        // Material is null until initFilter runs, so earlier calls only record the value.
        if( material != null ) {
            material.setFloat("XScale", blurScale * xScale);
            material.setFloat("YScale", blurScale * yScale);
        }
    }
    
    public float getBlurScale() {
        return blurScale;
    }
     
    public void setBlurDistance( float f ) {
        this.blurDistance = f;
        if( material != null ) {
            material.setFloat("BlurDistance", blurDistance);
        }
    }
    
    public float getBlurDistance() {
        return blurDistance;
    }

    public void setAttenuationDistance( float f ) {
        this.attenuationDistance = f;
        if( material != null ) {
            material.setFloat("AttenuationDistance", attenuationDistance);
        }
    }
     
    public float getAttenuationDistance() {
        return attenuationDistance;
    }
     
    public void setWaterLevel( float waterLevel ) {
        this.waterLevel = waterLevel;
        if( material != null ) {
            material.setFloat("WaterLevel", waterLevel);
        }
    }
     
    public float getWaterLevel() {
        return waterLevel;
    }
     
    public void setDebugUnfocus( boolean b ) {
        this.debugUnfocus = b;
        if( material != null ) {
            material.setBoolean("DebugUnfocus", debugUnfocus);
        }
    }
     
    public boolean getDebugUnfocus() {
        return debugUnfocus;
    }
     
    public void setDebugAttenuation( boolean b ) {
        this.debugAttenuation = b;
        if( material != null ) {
            material.setBoolean("DebugAttenuation", debugAttenuation);
        }
    }
     
    public boolean getDebugAttenuation() {
        return debugAttenuation;
    }
     
    public void setDebugBrightness( boolean b ) {
        this.debugBrightness = b;
        if( material != null ) {
            material.setBoolean("DebugBrightness", debugBrightness);
        }
    }
     
    public boolean getDebugBrightness() {
        return debugBrightness;
    }
     
    /**
     * Returning true asks the filter framework to render and supply a depth texture for this
     * filter's pass.
     */
    protected boolean isRequiresDepthTexture() {
        return true;
    }
 
    protected Material getMaterial() {
        return material; 
    } 

    /**
     * Called with the viewport size; the material must exist before the setters can forward values
     * to it.
     */
    protected void initFilter(AssetManager manager, RenderManager renderManager, ViewPort vp, int w, int h) {
        material = new Material(manager, "MatDefs/Post/Underwater.j3md");
        material.setFloat("BlurDistance", blurDistance);
        // Inverting w and h turns a blur step of one unit into exactly one pixel.
        xScale = 1.0f / w;
        yScale = 1.0f / h;
        material.setFloat("XScale", blurScale * xScale);
        material.setFloat("YScale", blurScale * yScale);
        material.setColor("BaseColor", baseColor);
        material.setColor("DepthColor", depthColor);
        material.setFloat("AttenuationDistance", attenuationDistance);
        material.setFloat("WaterLevel", waterLevel);
        material.setBoolean("DebugUnfocus", debugUnfocus);
        material.setBoolean("DebugAttenuation", debugAttenuation);
        material.setBoolean("DebugBrightness", debugBrightness);
    } 

}
