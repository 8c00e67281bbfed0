package zenratia.client.ui;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.component.ColoredComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A GUI component for rendering a tiling map that uses an arbitrary
 *  map texture.  This map will stretch the terrain into a square map.
 *
 */
public class MapComponent extends AbstractGuiComponent implements ColoredComponent, MapLayer {

    static Logger log = LoggerFactory.getLogger(MapComponent.class);
    
    private Geometry geometry;
    private Quad mapQuad;
    private Material material;
    private ColorRGBA color = new ColorRGBA( 1, 1, 1, 1 );
    private float alpha = 1f;    
    private Texture mapTexture;
    private Texture fluidTexture;
    private Vector2f textureOffset = new Vector2f();
    /**
     * The expected range follows from the texture math below, where the tile fraction is 1024 *
     * tileSize.
     */
    private double tileSize; // the width of of a fractal tile in normalized coordinates
    private Vec3d worldCenter = new Vec3d();
    private double worldRadius = 7680.0; 
    
    private AssetManager assets;
    
    public MapComponent( AssetManager assets, Texture mapTexture, Texture fluidTexture, double tileSize ) {
        this.assets = assets;
        this.mapTexture = mapTexture;
        this.fluidTexture = fluidTexture;
        this.tileSize = tileSize;
    }
                             
    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);   
        if( geometry != null ) {
            getNode().attachChild( geometry );
        }
    }
    
    @Override
    public void detach( GuiControl parent ) {
        if( geometry != null ) {
            getNode().detachChild( geometry );
        }
        super.detach(parent);   
    }
    
    @Override
    public void setColor( ColorRGBA c ) {
        this.color = c;
        resetColor();
    }
    
    protected void resetColor() {
    
        if( material == null )
            return;
    
        // Combine the color and alpha
        if( alpha >= 1 ) {
            material.setColor( "Color", color );
        } else {
            // With no color set, white is used so that alpha alone can still fade the map.
            ColorRGBA temp = color != null ? color.clone() : ColorRGBA.White.clone();
            temp.a *= alpha;
            material.setColor( "Color", temp );
        }
    }
    
    @Override   
    public ColorRGBA getColor() {
        return color;
    }
    
    @Override
    public void setAlpha( float f ) {
        if( alpha == f )
            return;
        alpha = f;
        resetColor();
    }
    
    @Override       
    public float getAlpha() {
        return alpha;
    }
    
    public void setMapTexture( Texture t ) {
        if( mapTexture == t )
            return;
            
        mapTexture = t;
        if( material != null ) {
            material.setTexture( "TerrainMap", mapTexture );
        }
    }
    
    public Texture getMapTexture() {
        return mapTexture;
    }
    
    public void setFluidTexture( Texture t ) {
        if( this.fluidTexture == t )
            return;
            
        this.fluidTexture = t;
        if( material != null ) {
            material.setTexture( "FluidMap", fluidTexture );
        }
    }
    
    public Texture getFluidTexture() {
        return fluidTexture;
    }

    @Override    
    public void setWorldCenter( Vec3d worldCenter ) {
        this.worldCenter.set(worldCenter);
        resetTextureOffset();
    }
    
    public Vec3d getWorldCenter() {
        return worldCenter;
    }        
    
    @Override                
    public void setWorldRadius( double worldRadius ) {
        this.worldRadius = worldRadius;
        resetTextureCoordinates();
    }
    
    public double getWorldRadius() {
        return worldRadius;
    }
    
    protected void resetTextureCoordinates() {
        // In normalized coords, our little tile represents
        // worldRadius * 2 / 1024
        double tileRadius = worldRadius / 1024;
        
        // Now we take that and multiply it into our tileSize
        // so that our mesh only shows the correct tile size
        double textureRadius = tileRadius * tileSize;
        
        // Then we just make sure it's centered in the right way
        double xCenter = 0.5;
        double yCenter = 0.5;
        
        float x1 = (float)(xCenter - textureRadius);
        float y1 = (float)(yCenter - textureRadius);
        float x2 = (float)(xCenter + textureRadius);
        float y2 = (float)(yCenter + textureRadius);
        
        if( mapQuad != null ) {
            // Corner order matches Quad's vertex order: bottom-left, bottom-right, top-right,
            // top-left.
            mapQuad.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[] { x1,y1, x2,y1, x2,y2, x1,y2 });
        }
    }
        
    protected void resetTextureOffset() {
        // Each tile is 1024 normalized units in size... convert the world center
        // to that coordinate space
        TileId tile = TileId.fromWorld(worldCenter);
        
        // Now we subtract that out to get the within-tile offset
        Vec3d offset = worldCenter.subtract(tile.getWorld(null).toVec3d());
        float xOffset = (float)(offset.x / 1024 * tileSize);
        float zOffset = (float)(offset.z / 1024 * tileSize);
        // The same Vector2f instance is given to the material, so changing it here reaches the
        // shader without another set call.
        textureOffset.set( xOffset, zOffset );
    }    
    
    @Override
    public void calculatePreferredSize( Vector3f result ) {
        // At the moment don't have a preferred size and will
        // be more closely tied to the texture scale/offset than
        // anything we could do here anyway.
    }        

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        refreshBackground( size.y );
        // Lemur places a component's top edge at pos.y and lays it out downward, while Quad grows
        // upward from its origin.
        geometry.setLocalTranslation( pos.x, pos.y - size.y, pos.z );
    }

    protected void createMaterial() {
        material = new Material( assets, "MatDefs/Map.j3md" );
        if( mapTexture != null ) {
            material.setTexture( "TerrainMap", mapTexture );
        }
        if( fluidTexture != null ) {
            material.setTexture( "FluidMap", fluidTexture );
        }
        material.setVector2( "TextureOffset", textureOffset );        
        material.getAdditionalRenderState().setBlendMode( RenderState.BlendMode.Alpha );
        material.setFloat( "AlphaDiscardThreshold", 0.1f );
        material.setFloat( "GridSpacing", (float)(1024 * tileSize) );
        resetColor();
    }   
    
    protected void refreshBackground( float size ) {
        
        if( log.isTraceEnabled() ) {
            log.trace("refreshBackground(" + size + ")");
        }
        
        if( geometry == null ) {
        
            // The map is always square.
            mapQuad = new Quad( size, size );
            resetTextureCoordinates();
            geometry = new Geometry( "map", mapQuad );
            
            if( material == null ) {
                createMaterial();
            } 
            geometry.setMaterial( material );
            
            getNode().attachChild( geometry );
            
        } else {
        
            // Resize the geometry
            Quad q = (Quad)geometry.getMesh();
            // Float equality only avoids rebuilding the mesh when the size is exactly the same.
            if( size != q.getWidth() || size != q.getHeight() ) {
                q.updateGeometry( size, size );
                // updateGeometry also resets the texture coordinates to 0..1
                resetTextureCoordinates();
                // Changed vertices would make the old collision tree wrong for picking.
                q.clearCollisionData();
            }            
        }
    }
}
