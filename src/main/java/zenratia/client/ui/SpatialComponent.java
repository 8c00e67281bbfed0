/*
 * A Lemur GUI component that shows a spatial inside a holder node, sizing and scaling it from the
 * spatial's bounding volume. `calculatePreferredSize` recenters and measures the spatial, caches
 * `center`, `extents` and `spatialSize`, and grows the requested size. `reshape` relies on those
 * cached values, so it must follow `calculatePreferredSize` with the same non-null spatial.
 * `reshape` picks one uniform scale that only shrinks the spatial, places the holder by alignment,
 * and for Left, Right, Top and Bottom removes the used space from `pos` and `size` for later
 * layers. The setters call `invalidate()` to force a new layout.
 */
package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A Lemur GuiComponet that wraps an arbitrary
 *  spatial (generally a model) and bounds it according to
 *  its simple geometry and the prescribed dimensions.  Only bounding
 *  boxes and bounding spheres are supported for now.
 */
public class SpatialComponent extends AbstractGuiComponent implements Cloneable {

    static Logger log = LoggerFactory.getLogger(SpatialComponent.class);

    /**
     * Layout scales and moves only this node; the spatial sits under it, so its own transform
     * changes only through `center()`.
     */
    private Node holder = new Node("holder");
    private Spatial spatial;
    private float xMargin;
    private float yMargin;
    private float zMargin;
    private Vector3f maxSize;
    private HAlignment hAlign;
    private VAlignment vAlign;

    // Internal info
    private Vector3f center;
    /**
     * Cached by the last `calculatePreferredSize` and read by `reshape`.
     */
    private Vector3f extents;
    private Vector3f spatialSize;

    public SpatialComponent( Spatial spatial ) {
        this(spatial, 0, 0, 0, HAlignment.Center, VAlignment.Center);
    }

    public SpatialComponent( Spatial spatial, float xMargin, float yMargin, float zMargin, HAlignment hAlign, VAlignment vAlign ) {
        this.spatial = spatial;
        this.xMargin = xMargin;
        this.yMargin = yMargin;
        this.zMargin = zMargin;
        this.hAlign = hAlign;
        this.vAlign = vAlign;
    }

    public void setSpatial( Spatial spatial ) {
        if( this.spatial == spatial ) {
            return;
        }
        if( this.spatial != null ) {
            // The new spatial is not attached here; it joins `holder` on the next
            // `calculatePreferredSize`.
            this.spatial.removeFromParent();
        }
        this.spatial = spatial;
        invalidate();
    }

    public Spatial getSpatial() {
        return spatial;
    }

    public void setMaxSize( double x, double y, double z ) {
        setMaxSize(new Vector3f((float)x, (float)y, (float)z));
    }

    public void setMaxSize( Vector3f maxSize ) {
        this.maxSize = maxSize;
        invalidate();
    }

    public Vector3f getMaxSize() {
        return maxSize;
    }

    public void setHAlignment( HAlignment a ) {
        if( hAlign == a ) {
            return;
        }
        hAlign = a;
        invalidate();
    }

    public HAlignment getHAlignment() {
        return hAlign;
    }

    public void setVAlignment( VAlignment a ) {
        if( vAlign == a ) {
            return;
        }
        vAlign = a;
        invalidate();
    }

    public VAlignment getVAlignment() {
        return vAlign;
    }

    public void setMargin( float x, float y, float z ) {
        xMargin = x;
        yMargin = y;
        zMargin = z;
        invalidate();
    }

    public void setMargin( Vector3f margin ) {
        if( margin == null ) {
            throw new IllegalArgumentException("Margin cannot be null");
        }
        setMargin(margin.x, margin.y, margin.z);
    }

    public Vector3f getMargin() {
        // Returns a new vector, so editing it does not change the margins.
        return new Vector3f(xMargin, yMargin, zMargin);
    }

    @Override
    public SpatialComponent clone() {
        SpatialComponent result = (SpatialComponent)super.clone();

        // The clone gets its own holder and spatial, so attaching it leaves the original's in place
        result.holder = new Node("holder");
        if( spatial != null ) {
            result.spatial = spatial.clone();
        }
        return result;
    }

    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);

        // Attaches the holder, and with it the spatial, under the component's node.
        getNode().attachChild(holder);
    }

    @Override
    public void detach( GuiControl parent ) {
        getNode().detachChild(holder);

        super.detach(parent);
    }

    /**
     * Converts a bound into half-sizes per axis; a sphere uses its radius on all three axes, and
     * any other bound type throws.
     */
    protected Vector3f toExtents( BoundingVolume vol ) {
        if( vol == null ) {
            throw new IllegalArgumentException("BoundingVolume cannot be null");
        }
        if( vol instanceof BoundingBox ) {
            BoundingBox b = (BoundingBox)vol;
            return new Vector3f(b.getXExtent(), b.getYExtent(), b.getZExtent());
        }
        if( vol instanceof BoundingSphere ) {
            BoundingSphere b = (BoundingSphere)vol;
            float r = b.getRadius();
            return new Vector3f(r, r, r);
        }
        throw new IllegalArgumentException("Unsupported bounding box type:" + vol);
    }

    public void calculatePreferredSize( Vector3f size ) {
        if( spatial == null ) {
            return;
        }

        // Detached before centering and measuring, so the world bound excludes the holder's
        // current scale and translation; the spatial is then reattached.
        this.spatial.removeFromParent();
        this.spatial.center();
        BoundingVolume bounds = spatial.getWorldBound();
        holder.attachChild(spatial);

        center = bounds.getCenter();
        extents = toExtents(bounds);
        spatialSize = extents.mult(2);

        // With `maxSize` set, each axis is clamped to it; for example, width 4 with max 2 requests
        // 2.
        float x = maxSize == null ? spatialSize.x : Math.min(maxSize.x, spatialSize.x);
        float y = maxSize == null ? spatialSize.y : Math.min(maxSize.y, spatialSize.y);

        switch( vAlign ) {
            case Top:
            case Bottom:
                // Top and Bottom stack the spatial beside other content, so its height plus both
                // margins is added; Center only needs the size to be at least that large. With y =
                // 2, yMargin = 1 and an incoming 10, Top gives 14 and Center keeps 10.
                size.y += y + yMargin * 2;
                break;
            case Center:
                size.y = Math.max(y + yMargin * 2, size.y);
                break;
        }
        switch( hAlign ) {
            case Left:
            case Right:
                size.x += x + xMargin * 2;
                break;
            case Center:
                size.x = Math.max(x + xMargin * 2, size.x);
                break;
        }
    }

    public void reshape( Vector3f pos, Vector3f size ) {
        if( spatial == null ) {
            return;
        }

        // Without `maxSize` the spatial must fit the given layout size; with it, `maxSize`
        // replaces that limit.
        float x = Math.min(spatialSize.x, size.x);
        float y = Math.min(spatialSize.y, size.y);
        float scale = 1;
        if( maxSize != null ) {
            x = Math.min(maxSize.x, spatialSize.x);
            y = Math.min(maxSize.y, spatialSize.y);
        }

        // Takes the smaller axis ratio, so the scale only ever shrinks and non-positive limits are
        // ignored. With `spatialSize` (4, 2) and limits (2, 2), the scale is 0.5 from x, and y
        // stays at 1.
        if( spatialSize.x > x && x > 0 ) {
            scale = x/spatialSize.x;
        }
        if( spatialSize.y > y && y > 0 ) {
            float yScale = y/spatialSize.y;
            if( yScale < scale ) {
                scale = yScale;
            }
        }
        x = spatialSize.x * scale;
        y = spatialSize.y * scale;
        holder.setLocalScale(scale);

        // Margins are added after scaling, once on each side.
        x += xMargin * 2;
        y += yMargin * 2;
        
        float cx = 0, cy = 0, cz = 0;

        switch( hAlign ) {
            case Left:
                // The center sits one scaled half-width plus the margin in from the left edge, and
                // the remaining area starts after the used width.
                cx = pos.x + extents.x * scale + xMargin;
                pos.x += x;
                size.x -= x;
                break;
            case Right:
                // Measured in from the right edge; only the width shrinks, because the remaining
                // area still starts at `pos.x`.
                cx = pos.x + size.x - extents.x * scale - xMargin;
                size.x -= x;
                break;
            case Center:
                cx = pos.x + size.x * 0.5f;
                break;
        }
        switch( vAlign ) {
            case Top:
                // Layout y runs downward from `pos.y` at the top, so Top subtracts and moves the
                // remaining area below the spatial.
                cy = pos.y - extents.y * scale - yMargin;
                pos.y -= y;
                size.y -= y;
                break;
            case Bottom:
                cy = pos.y - size.y + extents.y * scale + yMargin;
                size.y -= y;
                break;
            case Center:
                cy = pos.y - size.y * 0.5f;
                break;
        }
        // The Z always gets placed in the center.  Offset to get
        // the center of the sandwich instead of the center of the facing
        // edge.  That's why we use 'size' and not 'extents'
        cz = pos.z + size.z * 0.5f;

        // Subtracting the bound's center places the middle of the bounds, not the spatial's
        // origin, at the computed point.
        cx -= center.x;
        cy -= center.y;
        cz -= center.z;
        holder.setLocalTranslation(cx, cy, cz);
    }
}
