/*
 * Lets the user pick a swatch shape by base type, orientation and a set of hard-edge checkboxes,
 * and shows a shaded preview of the chosen shape. Each frame, updateLogicalState polls the two
 * selectors and the four edge checkboxes, refills the orientation list when the type changes, and
 * recomputes which edges exist for that type and orientation. It then looks up the shape whose
 * type, orientation and edge bits all match and publishes it through a versioned holder. The
 * preview is repainted into a one-cell painter's texture when the selection or the fabric
 * reference changes. selectedShapeIndex and edgeMask are shared by the widget code and the Mask
 * inner class.
 */
package zenratia.client.ui.clothing;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.image.ImageRaster;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.DynamicInsetsComponent;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.Direction;

import java.nio.ByteBuffer;
import java.util.Objects;

import zenratia.fabric.ClothingPainter;
import zenratia.fabric.FabricType;
import zenratia.fabric.SwatchShape;
import zenratia.fabric.SwatchShapeIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwatchShapeSelector extends Container {
    
    static Logger log = LoggerFactory.getLogger(SwatchShapeSelector.class);
 
    /**
     * types holds every base type once the constructor fills it; variations holds the orientations
     * of the current type and is refilled by resetVariations.
     */
    private VersionedList<String> types = new VersionedList<>();
    private VersionedList<String> variations = new VersionedList<>();
    private Selector<String> type;
    private VersionedReference<String> typeRef;
    private Selector<String> variant;
    private VersionedReference<String> variantRef;
 
    // The index of the selected shape that matched
    private int selectedShapeIndex = -1;
    /**
     * Consumers watch this holder through createSelectedTypeRef; it is updated only when the
     * selected index moves to a different shape.
     */
    private VersionedHolder<SwatchShape> selectedSwatchShape = new VersionedHolder<>();    
    
    /**
     * availableEdges is the union of the edge bits of every shape with the current type and
     * orientation; edgeMask is the set of checked edges, with unavailable edges cleared, and is
     * what resetSelectedType matches against.
     */
    private int availableEdges = 0; 
    private int edgeMask = 0;
    /**
     * Ordered North, East, South, West; the constructor places the checkboxes by these indices.
     */
    private Mask[] masks;
    private Label example;
    private VersionedReference<FabricType> fabricTypeRef; 
    /**
     * The painter holds one design cell, the size that the clear loop in updateExample() and the y
     * flip in PackedNormalsTarget also use.
     */
    private ClothingPainter oneCell = new PackedNormalsTarget(ClothingPainter.CELL_SIZE, ClothingPainter.CELL_SIZE, true);
    /**
     * The raster writes straight into the painter's diffuse image, so clearing and painting show
     * up in the preview icon that uses this texture.
     */
    private Texture shapeTexture;
    private Image shapeImage;
    private ImageRaster shapeRaster;
    
    public SwatchShapeSelector( VersionedReference<FabricType> fabricTypeRef ) {
        this.fabricTypeRef = fabricTypeRef; 
        // The field initializer has just set the index to -1, so this check always passes here and
        // starts the selection on the "square"/"full" shape.
        if( selectedShapeIndex == -1 ) 
            selectedShapeIndex = SwatchShapeIndex.findBaseShape("square", "full");
        selectedSwatchShape.updateObject(SwatchShapeIndex.get(selectedShapeIndex));
        
        ElementId parentId = new ElementId("block.popup");

        Container selectors = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, 
                                                                                     FillMode.Last, FillMode.Last)));
        selectors.addChild( new Label("Shape:", parentId.child("label")) );
        type = selectors.addChild(new Selector<String>(types, parentId.child("selector")), 1);
        typeRef = type.createSelectedItemReference();
        selectors.addChild( new Label("Orient.", parentId.child("label")) );
        variant = selectors.addChild(new Selector<String>(variations, parentId.child("selector")), 1);
        variantRef = variant.createSelectedItemReference();
            
        shapeTexture = oneCell.getDiffuseTexture();
        shapeImage = shapeTexture.getImage();
        shapeRaster = ImageRaster.create(shapeImage);
        updateExample();
        
        // The masks must exist before resetFields() runs at the end of the constructor, because it
        // iterates over them.
        masks = new Mask[] {
            new Mask(Direction.North),
            new Mask(Direction.East),
            new Mask(Direction.South),
            new Mask(Direction.West)
        };
 
        Container toggles = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y, 
                                                                                  FillMode.Last, FillMode.Last)));
        toggles.setInsetsComponent(new DynamicInsetsComponent(0.5f, 0.5f, 0.5f, 0.5f));
        // The first index steps along X and the second along Y, which forms a cross: the label and
        // the West box on the middle row, North above the preview, South below it, and East to the
        // right.
        int column = 0;
        Label label = toggles.addChild(new Label("Hard\nEdges ", parentId.child("label")), column, 1);
        label.setTextVAlignment(VAlignment.Center);
        column++;
        toggles.addChild( masks[3].check, column, 1 );
        column++;
        toggles.addChild( masks[0].check, column, 0 );
        example = toggles.addChild(new Label(""), column, 1);
        toggles.addChild( masks[2].check, column, 2 );
        column++;
        toggles.addChild( masks[1].check, column, 1 );
            
        example.setBackground(new QuadBackgroundComponent(new ColorRGBA(0,0,0,0.25f)));
        // The preview texture is drawn at twice its size with small margins, unlit, over a
        // translucent dark background.
        example.setIcon(new IconComponent(shapeTexture, new Vector2f(2, 2), 4, 4, 0.01f, false));

        // The type list is filled after the selectors exist. resetFields then syncs the selectors
        // and checkboxes to the starting shape, and resetSelectedType rebuilds the match.
        types.addAll(SwatchShapeIndex.getTypes());
        resetFields();
        resetSelectedType();
    }

    public static Image createImage( int width, int height ) {
        int size = width * height * 4;
        ByteBuffer data = BufferUtils.createByteBuffer(size);
        Image result = new Image(Image.Format.BGRA8, width, height, data, ColorSpace.Linear);
        return result;
    }
    
    public void setSelectedShapeIndex( int i ) {
        if( selectedShapeIndex == i )
            return;
        selectedShapeIndex = i;
        // The shape is published here, as resetSelectedType() later finds the index already set.
        selectedSwatchShape.updateObject(SwatchShapeIndex.get(i));
        // resetFields forces typeRef to catch up, but orientation and checkbox changes it makes
        // are still reported on the next updateLogicalState pass, which re-runs the match and
        // repaints the preview.
        resetFields();
    }
    
    public int getSelectedShapeIndex() {
        return selectedShapeIndex;
    }
    
    /**
     * Each call returns a new reference that the caller polls with update().
     */
    public VersionedReference<SwatchShape> createSelectedTypeRef() {
        return selectedSwatchShape.createReference();
    }  
 
    @Override
    public void updateLogicalState(float tpf) {
        super.updateLogicalState(tpf);
        
        boolean changed = false;
        // The variant reference is checked after resetVariations, so an orientation that a type
        // change resets is consumed in the same pass.
        if( typeRef.update() ) {
            resetVariations(typeRef.get());
            changed = true;
        }
        if( variantRef.update() ) {
            changed = true;
        }
        if( changed ) {
            // Recalculate the available masks
            resetAvailableMasks();
        }
        
        // Check all of the masks, even if nothing else changed,
        // so that changes to the edge mask are picked up.
        for( Mask mask : masks ) {
            if( mask.update() )
                changed = true;
        }
        if( changed ) {
            resetSelectedType();
        }
        
        // When changed is true, the short circuit skips fabricTypeRef.update(), so a fabric change
        // in the same frame stays pending and causes one more repaint on the next frame.
        if( changed || fabricTypeRef.update() ) {
            updateExample();
        } 
    }
    
    /**
     * Sets or clears the bits of dirMask in edgeMask, for example 0101 with 0010 turned on gives
     * 0111, and 0101 with 0100 turned off gives 0001.
     */
    protected void toggleMask( int dirMask, boolean on ) {
        int newMask;
        if( on ) {
            newMask = edgeMask | dirMask;
        } else {
            newMask = edgeMask & (~dirMask); 
        }
        
        if( edgeMask != newMask ) {
            log.info("Mask has changed from:" + Integer.toBinaryString(edgeMask) + " to:" + Integer.toBinaryString(newMask));
            edgeMask = newMask;
        }
    }
    
    protected void updateExample() {
        SwatchShape selected = SwatchShapeIndex.get(selectedShapeIndex);
        FabricType fabric = fabricTypeRef.get();
        
        // Clear the shape texture
        ColorRGBA clear = new ColorRGBA(0,0,0,0);
        // Every pixel of the one cell is reset to transparent, so pixels from the previous shape
        // can't remain wherever the new one leaves the cell unpainted.
        for( int i = 0; i < ClothingPainter.CELL_SIZE; i++ ) {
            for( int j = 0; j < ClothingPainter.CELL_SIZE; j++ ) {
                shapeRaster.setPixel(i, j, clear);
            }
        }
        
        // Paint the shape over it           
        fabric.paint(oneCell, 0,0, selected);
    }
    
    /**
     * Keeps the previous orientation when the new type offers it, and otherwise picks the first
     * one; an empty list leaves the selector's selection as it was.
     */
    protected void resetVariations( String baseType ) {
        String original = variant.getSelectedItem();
        variations.clear();
        variations.addAll( SwatchShapeIndex.getVariations(baseType) );
        if( variations.contains(original) ) {
            variant.setSelectedItem(original);
        } else if( !variations.isEmpty() ) {
            // Just make sure we have a selected variation
            variant.setSelectedItem(variations.get(0));
        }
    }
    
    /**
     * Pushes a shape's type, orientation and edges into the controls. An index with no shape
     * leaves every control unchanged.
     */
    protected void resetFields() {
        SwatchShape selected = SwatchShapeIndex.get(selectedShapeIndex);
        if( selected == null ) 
            return;
        
        type.setSelectedItem(selected.getType());
        typeRef.update(); // force the reference to catch up with the new selection
        resetVariations(selected.getType());
        // Set after resetVariations, which may have picked a different default orientation.
        variant.setSelectedItem(selected.getVariation());
        
        // This local shadows the field. The checkboxes are set from the shape, and the field
        // edgeMask only follows later, when resetAvailableMasks reads each checkbox state through
        // toggleMask.
        int edgeMask = selected.getEdgeMask();
        for( Mask mask : masks ) {
            mask.resetChecked(edgeMask);
        }
        resetAvailableMasks();
    }
    
    /**
     * ORs the edge masks of every shape with this type and orientation; shapes with masks 0001 and
     * 0100 give 0101, so only those two edges' checkboxes stay visible.
     */
    protected int calculateAvailableMasks() {
        String t = type.getSelectedItem();
        String v = variant.getSelectedItem();
        int mask = 0;        
        for( SwatchShape shape : SwatchShapeIndex.getEdgeMasks(t, v) ) {        
            mask |= shape.getEdgeMask();
        }
        return mask;
    }
    
    /**
     * Besides showing or hiding the checkboxes, this clears edgeMask bits for edges that no longer
     * exist.
     */
    protected void resetAvailableMasks() {
        availableEdges = calculateAvailableMasks();
        for( Mask mask : masks ) {
            mask.resetAvailable(availableEdges);
        }
    }

    /**
     * Scans every index in order, skipping nulls, and takes the first shape whose type,
     * orientation and edge mask all equal the current controls. With no match the old selection
     * stays, and when the match is the current index nothing is published again.
     */
    protected void resetSelectedType() {
        log.info("resetSelectedType()");
        String t = type.getSelectedItem();
        String v = variant.getSelectedItem();
        
        int foundType = -1;
        SwatchShape foundShape = null;
        for( int i = 0; i < SwatchShapeIndex.getShapeCount(); i++ ) {
            SwatchShape shape = SwatchShapeIndex.get(i);
            if( shape == null )
                continue;
            if( Objects.equals(t, shape.getType()) 
                && Objects.equals(v, shape.getVariation()) ) {            
                
                log.info("    checking:" + Integer.toBinaryString(shape.getEdgeMask()) 
                             + " against:" + Integer.toBinaryString(edgeMask));   
                if( shape.getEdgeMask() == edgeMask ) {
                    foundType = i;
                    foundShape = shape;
                    break;
                }
            }
        }
        if( foundType == -1 ) {
            log.warn("  No type found for:" + t + ", " + v + ", " + Integer.toBinaryString(edgeMask));   
            return;
        }
        if( foundType == selectedShapeIndex ) {
            log.info("  Type already set to:" + foundType);
            return;
        }
        log.info("  New selected shape index:" + foundType);
        selectedShapeIndex = foundType;
        selectedSwatchShape.updateObject(foundShape);
    }

    private class PackedNormalsTarget extends ClothingPainter {
        private Vector3f lightDir = new Vector3f(1, -1, -0.25f).normalizeLocal();
        
        public PackedNormalsTarget( int width, int height, boolean supportAlpha ) {
            super( width, height, supportAlpha );
        }
 
        @Override
        public void paint(int x, int y, ColorRGBA diffuse, ColorRGBA normal, ColorRGBA specular, float alpha) {
 
            // Shade the diffuse color by the dot product of the unpacked normal with the light direction
            Vector3f norm = new Vector3f(normal.r*2 - 1, normal.g*2 - 1, normal.b*2 - 1);
            float dot = norm.dot(lightDir);
            // scale is 1 minus the dot product: 2 for a normal facing against the light, 1 when
            // perpendicular, and 0 when aligned with it. The flat normal (0, 0, 1) gives a dot of
            // about -0.174 with the normalized light, so scale is about 1.17.
            float scale = -dot + 1;
            diffuse.r *= scale;
            diffuse.g *= scale;
            diffuse.b *= scale;
                        
            // Flips rows so that row 0 of the painter ends up at the top of the texture. This
            // assumes a height of one cell.
            y = ClothingPainter.CELL_SIZE - 1 - y;         
            super.paint(x, y, diffuse, normal, specular, alpha);
        }
    }

    /**
     * One edge checkbox, whose direction bits come from Direction.getBitMask.
     */
    private class Mask {
        private int dirMask;
        private Checkbox check;
        private VersionedReference<Boolean> checkRef;
        
        public Mask( Direction dir ) {
            this.dirMask = dir.getBitMask();
            check = new Checkbox("");
            checkRef = check.getModel().createReference();
            check.setInsetsComponent(new DynamicInsetsComponent(0.5f, 0.5f, 0.5f, 0.5f));
        }
        
        public void resetChecked( int mask ) {
            // The box is checked only when every bit of dirMask is set in mask.
            check.setChecked((mask & dirMask) == dirMask);
        }
        
        /**
         * Returns true when the checkbox changed since the last poll, after folding the new state
         * into edgeMask.
         */
        public boolean update() {
            if( checkRef.update() ) {
                toggleMask(dirMask, checkRef.get());
                return true;
            }
            return false;
        }
 
        /**
         * An edge that shapes of this type and orientation don't offer is disabled, hidden and
         * cleared from edgeMask. An offered edge is shown again and its current checkbox state is
         * reapplied, so a box that is still checked after being hidden rejoins edgeMask.
         */
        public void resetAvailable( int available ) {
            if( (available & dirMask) == dirMask ) {
                // Contained
                check.setEnabled(true);
                check.setCullHint(Spatial.CullHint.Inherit);                
                toggleMask(dirMask, checkRef.get());
            } else {
                check.setEnabled(false);            
                check.setCullHint(Spatial.CullHint.Always);
                toggleMask(dirMask, false);
            }
        }
    }
}
