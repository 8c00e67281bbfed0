/*
 * Shows map-marker entities near the player's avatar as icons with name labels on a map layer,
 * grouped into per-type layers that can each be switched on or off. `initialize()` builds the
 * entity container, the centered icon quad and the layer-toggle panel, then installs the first
 * entity filter. Each `update()` rebuilds that filter only when the avatar enters another tile or
 * the map radius changes. It then lets the container turn entity changes into `Marker` add, update
 * and release calls. Finally it repositions every marker in map space and, if a marker created a
 * new layer, rebuilds the toggle panel.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultCheckboxModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.client.GameSessionState;
import zenratia.client.ZenratiaConfig;
import zenratia.client.view.AvatarState;
import zenratia.es.MapMarker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 /**
  * Keeps track of the map markers, their types, layers, and states.
  *
  */
 public class MapMarkerState extends BaseAppState {
     static Logger log = LoggerFactory.getLogger(MapMarkerState.class);
 
     private EntityData ed;
     private EntityId avatarId;
     /**
      * Map view state that receives the marker layer and the toggle panel, and whose `isEnabled()`
      * gates per-frame repositioning.
      */
     private MapViewState map;
     /**
      * Tracks the avatar's world position; `update()` polls it for changes and `updatePositions()`
      * uses it as the map center.
      */
     private VersionedReference<Vec3d> posRef;
     private VersionedReference<Double> mapRadiusRef;
     /**
      * Tile holding the avatar when the filter was last built; only a change of tile id, not every
      * movement, rebuilds the filter.
      */
     private TileId centerId;
 
     private Label layersLabel;
     private Container layerToggles;
     /**
      * Set when `getMarkerLayer` creates a layer, so the toggle panel is rebuilt once per frame
      * rather than once per new layer.
      */
     private boolean layersInvalid;
     private Button cheat;
 
     /**
      * Entity container whose current filter decides which marker entities exist as `Marker`
      * objects.
      */
     private MarkerContainer markers;
     private MapRootComponent mapLayer;
     /**
      * Sorted by type name, so the layer checkboxes appear in alphabetical order in the panel.
      */
     private Map<String,MarkerLayer> markerLayers = new TreeMap<String,MarkerLayer>();    
     private ConcurrentLinkedQueue<Marker> dirty = new ConcurrentLinkedQueue<Marker>();
     
     /**
      * Shared quad that every icon mesh is cloned from.
      */
     private Quad iconTemplate;
     
     /**
      * When true the filter keeps every marker in range regardless of owner or type; toggled by
      * the debug button.
      */
     private boolean showAllMarkers;
 
     @SuppressWarnings("unchecked")
     public MapMarkerState() {
     }
 
     @Override
     protected void initialize( Application app ) {
         log.info("initialize()");
 
         this.ed = getState(GameSessionState.class).getEntityData();
         this.map = getState(MapViewState.class);
         log.info( "map:" + map );
 
         GameSessionState sessionState = getState(GameSessionState.class, true);
         avatarId = sessionState.getGameSession().getAvatar();
         
         markers = new MarkerContainer(ed);
         mapLayer = new MapRootComponent("markers");
         map.addLayer(mapLayer);
         
         // Sigh... the map state should just do this
         posRef = getState(AvatarState.class).createPositionReference();
         mapRadiusRef = map.getWorldRadiusRef();
         centerId = TileId.fromWorld(posRef.get());
         
         // Create a square template to use for our icons
         float iconSize = 2;
         float halfSize = iconSize * 0.5f;
         this.iconTemplate = new Quad(iconSize, iconSize);
         // Replaces the quad's default positions, which run from 0 to 2, with positions from -1 to
         // 1, so each icon is centered on its marker point instead of hanging off a corner.
         iconTemplate.setBuffer(VertexBuffer.Type.Position, 3,
                                new float[] {-halfSize, -halfSize, 0, 
                                              halfSize, -halfSize, 0, 
                                              halfSize,  halfSize, 0, 
                                             -halfSize,  halfSize, 0});
         
         this.layersLabel = new Label("Layers:");
         this.layerToggles = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.First));
         map.addRightPanel(layerToggles);
         
         this.cheat = new Button("Debug");
         // Flips the cheat mode and rebuilds the filter immediately, which also relabels this
         // button.
         cheat.addClickCommands((s)->{
                 showAllMarkers = !showAllMarkers;
                 updateFilters();
             });
         // The initial `updateFilters()` call must come after `cheat` is created, because
         // `updateFilters()` sets the button text.
         showAllMarkers = ZenratiaConfig.getInstance().getStartupSetting("markers.cheat", false);
         updateFilters();
     }
 
     @Override
     protected void cleanup( Application app ) {
         log.info( "cleanup()" );
         map.removeRightPanel(layerToggles);
         map.removeLayer(mapLayer);
     }
 
     @Override
     protected void onEnable() {
         log.info( "onEnable()" );
         markers.start();
     }
 
     @Override
     protected void onDisable() {
         log.info( "onDisable()" );
         markers.stop();
     }
     
     @Override
     public void update( float tpf ) {
         
         // Check to see if the player has moved too far away from the area
         // we are displaying        
         boolean viewChanged = false;
         
         // `posRef.update()` is true only when the position changed since the last poll; only a
         // change of tile id then counts as a view change.
         if( posRef.update() ) {
             TileId tileId = TileId.fromWorld(posRef.get());
             if( tileId.getId() != centerId.getId() ) {
                 centerId = tileId;
                 viewChanged = true;
             }
         }
         
         // A new map radius changes how many tiles the filter must cover.
         if( mapRadiusRef.update() ) {
             viewChanged = true;
         }
         
         if( viewChanged ) {
             updateFilters();
         }
         
         // Applies pending entity changes, which may create, update or release `Marker` objects
         // and may create new layers.
         markers.update();
         
         // Markers are only repositioned while the map is showing; they catch up on the first
         // frame after it is enabled again.
         if( map.isEnabled() ) {
             updatePositions();
         }
 
         // Checked after `markers.update()` so that layers created by markers in this same frame
         // are shown at once.
         if( layersInvalid ) {
             layersInvalid = false;
             updateLayers();
         }
     }
     
     protected void updateLayers() {
         // Rebuilds the panel from scratch: the heading first, then one checkbox per layer in type
         // order, then the debug button last.
         layerToggles.clearChildren();        
         layerToggles.addChild(layersLabel);  
         for( MarkerLayer layer : markerLayers.values() ) {
             layerToggles.addChild(layer.checkbox);
         }  
         layerToggles.addChild(cheat);        
     }
     
     protected void updateFilters() {
         log.info( "updateFilters() tile:" + centerId + "  radius:" + mapRadiusRef.get() );
         
         // So, not just the current tile,
         // but the radius too.
         Vec3i center = centerId.getWorld(null);
         
         // One filter per 1024-unit tile within the map radius
         int radius = (int)Math.round(mapRadiusRef.get() / 1024.0);
         // The grid spans the center tile plus `radius` tiles on each side; for example a radius
         // of 3000 gives round(2.93) = 3, so 7 by 7 = 49 tile filters.
         int size = radius * 2 + 1;
         log.info( " filter array size:" + (size*size) );
         ComponentFilter[] filters = new ComponentFilter[size*size];
         int index = 0;
         // Steps in whole tiles around the center tile's world position and converts each offset
         // point back to the tile id that holds it.
         for( int x = -radius; x <= radius; x++ ) {
             for( int z = -radius; z <= radius; z++ ) {
                 Vec3i loc = center.add(x * 1024, 0, z * 1024);
                 TileId id = TileId.fromWorld(loc);
                 
                 ComponentFilter filter = Filters.fieldEquals(MapMarker.class, "tileId", id.getId());                 
                 filters[index++] = filter;
             }
         }
         // A marker passes if its `tileId` equals any of the grid tiles.
         ComponentFilter tileFilter = Filters.or(MapMarker.class, filters);
         
         ComponentFilter finalFilter = tileFilter;
         // Without the cheat, a marker must also be owned by the avatar, have no owner, or have
         // the type whose string id matches "Town".
         if( !showAllMarkers ) {
             cheat.setText("Enable Markers Cheat");
             ComponentFilter<MapMarker> us = Filters.fieldEquals(MapMarker.class, "owner", avatarId);
             ComponentFilter<MapMarker> empty = Filters.fieldEquals(MapMarker.class, "owner", null);
             int townId = ed.getStrings().getStringId("Town", false);
             ComponentFilter<MapMarker> towns = Filters.fieldEquals(MapMarker.class, "typeId", townId);
             
             finalFilter = Filters.and(MapMarker.class, 
                                       tileFilter, 
                                       Filters.or(MapMarker.class, us, empty, towns));
                                 
         } else {
             cheat.setText("Disable Markers Cheat");
         }
         
         // Swapping the filter lets the container add or remove markers on its next update.
         markers.setFilter(finalFilter); 
     }
     
     protected void updatePositions() {
         Vec3d worldCenter = posRef.get();
         double radius = mapRadiusRef.get(); 
         // Converts world distance to map units; for example a 512-unit-wide layer showing a
         // radius of 1024 gives 512 / 2048 = 0.25.
         double scale = mapLayer.getWorldToLocalScale();
         for( Marker m : markers.getArray() ) {
             m.updatePosition(worldCenter, radius, scale);
         }
     }
 
     protected Icon getIcon( String type ) {
         String resource = "Interface/markers/marker-round.png";
         ColorRGBA color = ColorRGBA.Blue;
         float labelScale = 0.075f;
         float iconScale = 1;
         // Unknown types keep the blue default with `labelScale` 0.075 and `iconScale` 1; "spawn"
         // markers get a fourfold icon and a larger label factor.
         if( "spawn".equals(type) ) {
             color = new ColorRGBA(0.8f, 0.8f, 0.2f, 1);
             labelScale = 0.4f;
             iconScale = 4;
         } else if( "claim".equals(type) ) {
             color = new ColorRGBA(0.8f, 0.7f, 0.2f, 1);
             labelScale = 0.1f;
         } else if( "dungeon-entrance".equals(type) ) {
             color = new ColorRGBA(0.8f, 0.2f, 0.2f, 1);
             labelScale = 0.025f;
         } 
         
         // A texture load and a new material are made on every call, so each marker owns its own
         // material.
         Texture texture = getApplication().getAssetManager().loadTexture(resource);
         GuiMaterial material = GuiGlobals.getInstance().createMaterial(color, false);
         material.setTexture(texture);
         
         // Each icon clones the centered template, so changing one icon's mesh leaves the others
         // unchanged.
         Mesh quad = iconTemplate.clone();
         Geometry geom = new Geometry(type, quad);
         
         Material mat = material.getMaterial();
         // Alpha blending lets the transparent parts of the round marker image show the map
         // beneath.
         mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
         geom.setMaterial(mat);
         geom.setLocalScale(iconScale);
         // The holder node is what `updatePosition` rescales, so the per-type geometry scale set
         // just above multiplies with it instead of being overwritten.
         Node node = new Node(type + ":holder");
         node.attachChild(geom);         
         
         return new Icon(node, labelScale);
     }
     
     protected MarkerLayer getMarkerLayer( String type, boolean create ) {
         MarkerLayer result = markerLayers.get(type);
         // Lookups with `create` false never add a layer; a new layer starts visible and flags the
         // panel for rebuilding.
         if( result == null && create ) {
             result = new MarkerLayer(type, true);
             markerLayers.put(type, result);
             layersInvalid = true;
         }
         return result;
     }
     
     private class MarkerContainer extends EntityContainer<Marker> {
     
         @SuppressWarnings("unchecked")
         public MarkerContainer( EntityData ed ) {
             // Zay-ES only delivers entities that carry all three of these components, which
             // `Marker.update` reads unchecked.
             super( ed, MapMarker.class, Name.class, SpawnPosition.class );
         }
 
         @Override
         public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
         }
 
         @Override
         public Marker[] getArray() {
             return super.getArray();
         }
 
         @Override
         protected Marker addObject( Entity e ) {
             // Runs `update` right away, so a new marker has a position, label and layer before
             // its first `updatePosition` call.
             Marker result = new Marker( e );
             updateObject( result, e );
             return result;
         }
  
         @Override
         protected void updateObject( Marker object, Entity e ) {
             object.update(e);
         }
  
         @Override
         protected void removeObject( Marker object, Entity e ) {
             // Detaches the marker's node and removes it from its type layer when its entity
             // leaves the filter.
             object.release();
         }
     }
     
     private class MarkerType {
     }
     
     private class MarkerLayer extends DefaultCheckboxModel {
         private String type;
         private boolean visible;
         private Node root;
         /**
          * Markers currently in this layer; its size is shown in the checkbox text.
          */
         private List<Marker> list = new ArrayList<Marker>();   
         private Checkbox checkbox;
         
         public MarkerLayer( String type, boolean visible ) {
             this.type = type;
             this.visible = visible;
             this.root = new Node("layer:" + type);
             resetVisible();
             // The checkbox takes this object as its model, so clicking it calls the `setChecked`
             // override below.
             this.checkbox = new Checkbox(type + " (0)", this);
             // Calls the superclass so the override does not run during construction;
             // `resetVisible()` has already applied the visibility.
             super.setChecked(visible);
         }
 
         protected void resetLabel() {
             checkbox.setText(type + " (" + list.size() + ")");
         }
         
         @Override
         public void setChecked( boolean checked ) {
             // Attaching or detaching the layer root shows or hides every marker of this type at
             // once.
             super.setChecked(checked); 
             setVisible(checked);
         }
         
         public void setVisible( boolean visible ) {
             // The early return keeps an unchanged state from re-attaching or detaching the root.
             if( this.visible == visible ) {
                 return;
             }
             this.visible = visible;
             resetVisible();
         }
         
         protected void resetVisible() {
             if( visible ) {
                 // The layer root goes under the marker map layer's root, so hidden layers are
                 // simply absent from the scene.
                 mapLayer.getLayerRoot().attachChild(root);
             } else {
                 root.removeFromParent();
             }
         }
         
         public void addMarker( Marker marker ) {
             list.add(marker);
             root.attachChild(marker.node);
             resetLabel();
         }
         
         public void removeMarker( Marker marker ) {
             // Only a marker actually in the list is detached and recounted, so removing one twice
             // has no effect.
             if( list.remove(marker) ) {
                 root.detachChild(marker.node);
                 resetLabel();
             }
         }
      }
    
     private class Marker {
         private Entity entity;
         private MapMarker info;
         private String type;
         private Node node;
         private Label label;
         private Icon icon;
         private Vec3d pos;
         private Quatd orientation;
         
         public Marker( Entity entity ) {
             this.entity = entity;
             this.node = new Node("marker:" + entity.getId());
             this.label = new Label("NA", new ElementId("map.marker.label"));
             node.attachChild(label);
         }
 
         public void update( Entity e ) {       
             // The position is stored here and applied to the node only in `updatePosition`, which
             // runs each frame while the map is enabled.
             this.pos = e.get(SpawnPosition.class).getLocation();
             this.orientation = e.get(SpawnPosition.class).getOrientation();
             String name = e.get(Name.class).getName();
             // The label is only re-measured when the name actually changes.
             if( !Objects.equals(name, label.getText()) ) {
                 label.setText(name);
                 Vector3f size = label.getSize();
                 
                 // Put the origin at center of things
                 label.setLocalTranslation(-size.x * 0.5f, 0, 0);    
             }       
             
             this.info = e.get(MapMarker.class);
             // The type name comes from the marker's `typeId` string, resolved through the entity
             // data's string table.
             updateType(info.getTypeName(ed));        
         }
         
         protected void updateType( String type ) {
             if( Objects.equals(this.type, type) ) {
                 // Nothing to do
                 return;
             }
             
             // Drop the old spatial if needed
             if( icon != null ) {
                 icon.spatial.removeFromParent();
             }
             
             // Detach from any current layer if needed
             if( this.type != null ) {
                 // The old layer must be looked up before `this.type` is overwritten, or the
                 // marker would stay listed in its old layer.
                 MarkerLayer layer = getMarkerLayer(this.type, false);
                 if( layer != null ) {                
                     layer.removeMarker(this);
                 }
             }
             this.type = type;
             
             // Each change of type builds a fresh icon and moves the marker to that type's layer,
             // creating the layer on first use.
             this.icon = getIcon(type);
             node.attachChild(icon.spatial);
             getMarkerLayer(type, true).addMarker(this);
         }
         
         public void updatePosition( Vec3d worldCenter, double radius, double worldToLocalScale ) {
             if( pos == null ) {
                 return;
             }
             
             // position the label within the world layer
             double guiScale = worldToLocalScale;
             // Converts to map units around the avatar; for example an offset of (400, 0, -200) at
             // scale 0.25 gives x 100 and y 50, since world z is negated to become map y; z 10
             // keeps markers in front.
             Vec3d local = pos.subtract(worldCenter);
             local.multLocal(worldToLocalScale);
             node.setLocalTranslation((float)local.x, (float)-local.z, 10);
 
             // Update the scale
             double labelScale = info.getSize() * guiScale * icon.labelScale;
             double iconScale = info.getSize() * guiScale;
             if( labelScale > 2 ) {
                 // Don't get too large
                 labelScale = 2;
             }
             
             // Center the label horizontally on the marker at its
             // current scale
             Vector3f size = label.getSize();
             float labelExtent;
             if( icon != null ) {
                 // Center the label on the icon itself
                 labelExtent = (float)(size.x * labelScale * 0.5);
             } else {
                 labelExtent = (float)(size.x * guiScale * 0.5);
             }
             label.setLocalTranslation(-labelExtent, 0, 0); 
             if( icon != null ) {            
                 label.setLocalScale((float)labelScale);
                 icon.spatial.setLocalScale((float)iconScale);
             } else {
                 label.setLocalScale((float)guiScale);
             }
             
             // Check for visibility
             Vector3f v = node.getLocalTranslation();
             boolean labelVisible = true;
             boolean iconVisible = true;
             // Half the layer width is used as the limit for both x and y, measured from the layer
             // root centered by `MapRootComponent.reshape`.
             float viewRadius = mapLayer.getLayerSize().x * 0.5f;
             
             // We have two things we want to check:
             // Whether our label would go off the edge of the map
             // and whether our icon would go off the edge.
             // They're not the same thing.
             if( v.x-labelExtent < -viewRadius ) {
                 // Our label would go off the left side
                 labelVisible = false;
             }
             // The icon is hidden only when its center leaves the area, while the label is hidden
             // as soon as either of its ends would cross the edge.
             if( v.x < -viewRadius ) {
                 // Center of icon off left
                 iconVisible = false;
             }
             if( v.x+labelExtent > viewRadius ) {
                 // Our label would go off the right side
                 labelVisible = false;
             }
             if( v.x > viewRadius ) {
                 // Center of icon off the right
                 iconVisible = false;
             }
             // Beyond the top or bottom edge both parts are hidden, since the label sits on the
             // icon's row.
             if( v.y < -viewRadius ) {
                 // Center of icon is off, things are off
                 labelVisible = false;
                 iconVisible = false;
             }
             if( v.y > viewRadius ) {
                 labelVisible = false;
                 iconVisible = false;                
             }
             
             if( labelVisible ) {
                 label.setCullHint(Spatial.CullHint.Inherit);
             } else {
                 label.setCullHint(Spatial.CullHint.Always);
             }
             
             if( iconVisible ) {
                 icon.spatial.setCullHint(Spatial.CullHint.Inherit);
             } else {
                 icon.spatial.setCullHint(Spatial.CullHint.Always);
             }
         }
         
         public void release() {    
             // Detaching the node removes it from its layer's scene graph even when no layer is
             // found below.
             node.removeFromParent();
             if( type != null ) {
                 MarkerLayer layer = getMarkerLayer(type, false);
                 if( layer != null ) {                
                     layer.removeMarker(this);
                 }
             }            
         }
     }
     
     private class Icon {
         /**
          * Holder node that `updatePosition` scales and culls, paired with the type's label scale
          * factor.
          */
         Spatial spatial;
         float labelScale;
         
         public Icon( Spatial spatial, float labelScale ) {
             this.spatial = spatial;
             this.labelScale = labelScale;
         }
     }
 }
