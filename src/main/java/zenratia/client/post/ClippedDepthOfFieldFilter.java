package zenratia.client.post;

import com.jme3.asset.AssetManager;
import com.jme3.material.MatParam;
import com.jme3.material.Material;
import com.jme3.post.filters.DepthOfFieldFilter;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;

/**
 *  A depth of field filter that only blurs the parts of the scene
 *  below a world Y clip height, for example below the water level.
 *  Focus, range, blur scale and threshold work as in jME's DepthOfFieldFilter.
 */
public class ClippedDepthOfFieldFilter extends DepthOfFieldFilter {

    private float yClip;
    private ViewPort viewPort;

    public void setYClip( float yClip ) {
        this.yClip = yClip;
        // Before initFilter() there is no material; the value is kept and applied at init.
        if( material != null ) {
            material.setFloat("YClip", yClip);
        }
    }

    public float getYClip() {
        return yClip;
    }

    @Override
    protected void initFilter( AssetManager manager, RenderManager renderManager, ViewPort vp, int w, int h ) {
        super.initFilter(manager, renderManager, vp, w, h);
        this.viewPort = vp;
        // Same parameters as the parent's material plus the clip
        Material parent = material;
        material = new Material(manager, "MatDefs/Post/ClippedDepthOfField.j3md");
        for( MatParam p : parent.getParams() ) {
            material.setParam(p.getName(), p.getVarType(), p.getValue());
        }
        material.setFloat("YClip", yClip);
    }

    @Override
    protected void preFrame( float tpf ) {
        // The filter pass renders with an ortho camera, so the scene camera's
        // inverse view projection is passed in by hand.
        material.setMatrix4("ViewProjectionMatrixInverse", viewPort.getCamera().getViewProjectionMatrix().invert());
    }

    @Override
    protected Material getMaterial() {
        // Returning the clipped material makes the filter pass render with it instead of the
        // parent's.
        return material;
    }
}
