package zenratia.client.ui;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 /**
  *  A GUI component that hosts the root node of a map layer,
  *  centered within the area it is given.
  *
  */
 public class MapRootComponent extends AbstractGuiComponent implements MapLayer {
     static Logger log = LoggerFactory.getLogger(MapRootComponent.class);
     
     private Node layerRoot;
     private Vector3f layerSize = new Vector3f(1,1,1);
     private Vec3d worldCenter = new Vec3d();
     /**
      * The default radius holds until the map view calls setWorldRadius.
      */
     private double worldRadius = 7680.0; 
     
     public MapRootComponent() {
         this("mapRoot");
     }
     
     public MapRootComponent( String name ) {
         this.layerRoot = new Node(name);
     }    
     
     public Node getLayerRoot() {
         return layerRoot;
     }
     
     public Vector3f getLayerSize() {
         return layerSize;
     }
     
     @Override
     public void setWorldCenter( Vec3d worldCenter ) {
         // The center is copied into the existing vector, so callers can reuse their own Vec3d
         // without changing this one.
         this.worldCenter.set(worldCenter);
     }
     
     public Vec3d getWorldCenter() {
         return worldCenter; 
     }
     
     @Override
     public void setWorldRadius( double worldRadius ) {
         this.worldRadius = worldRadius;
     }
     
     public double getWorldRadius() {
         return worldRadius;
     }
     
     public double getWorldToLocalScale() {
 
         // We scale things in world units to local map units
         // based on how much of the world is visible in the local
         // map space.
         double screenWidth = layerSize.x;
         // For a layer 512 wide and a radius of 7680 the scale is 512 / 15360, about 0.033 local
         // units per world unit.
         double worldWidth = worldRadius * 2;
 
         return screenWidth / worldWidth;
     }     
     
     @Override
     public void attach( GuiControl parent ) {
         super.attach(parent);
         
         if( layerRoot != null ) {
             // The layer root hangs off the component's node only while it is attached, and it is
             // detached before super.detach runs.
             getNode().attachChild( layerRoot );
         }
     }
     
     @Override
     public void detach( GuiControl parent ) {
         if( layerRoot != null ) {
             getNode().detachChild( layerRoot );
         }
         super.detach(parent);
     }    
     
     
     @Override
     public void calculatePreferredSize( Vector3f size ) {
     }
     
     @Override
     public void reshape( Vector3f pos, Vector3f size ) {
         // Basically passthrough to allow us to get the size
         // of the parent gui element.
         
         // Also, our containers end up being positioned based
         // on their top, left, front... and we really want
         // to be centered.
 
         layerRoot.setLocalTranslation( pos.x + size.x * 0.5f, pos.y - size.y * 0.5f, pos.z );
         layerSize.set(size);
     }
 }
