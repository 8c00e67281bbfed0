/*
 * Popup palette that picks a block type by base name, shape name and rotation. The constructor
 * indexes every registered type into a sorted base-to-shapes multimap and fills the base selector;
 * each frame updateLogicalState polls both selector references and recomputes the type.
 * resetRotations collects, in index order, all type indices sharing the selected base and shape,
 * and rotation picks one of them, so rotating cycles through variants of one block. The result is
 * published through a VersionedHolder that callers poll via createSelectedTypeRef.
 */
package zenratia.client.ui.bp;

import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Temporary rudimentary block type selector.
 *
 */
public class BlockTypeSelector extends Container {

    static Logger log = LoggerFactory.getLogger(BlockTypeSelector.class);

    /**
     * Tree keys and tree values keep bases and shapes sorted, and rotated variants with the same
     * name collapse into one entry.
     */
    private SetMultimap<String, String> baseShapes
            = MultimapBuilder.treeKeys().treeSetValues().build();
    private VersionedList<String> baseNames = new VersionedList<>();
    private VersionedList<String> shapeNames = new VersionedList<>();
    private Selector<String> base;
    private VersionedReference<String> baseRef;
    private Selector<String> shape;
    private VersionedReference<String> shapeRef;

    /**
     * Type indices matching the current base and shape; lastName records which pair the list was
     * built for.
     */
    private List<Integer> rotations = new ArrayList<>();

    private BlockName lastName = null;

    /**
     * Index into BlockTypeIndex; it becomes 0 when no type matches the selected base and shape.
     */
    private int selectedType = -1;
    private int rotation = 0;
    private VersionedHolder<BlockType> selectedBlockType = new VersionedHolder<>();

    public BlockTypeSelector() {
        super(new ElementId("block.popup"));

        if( selectedType == -1 ) {
            // Start out with dirt if this is the first load.
            selectedType = BlockTypeIndex.findType(new BlockName("dirt", "cube"));
        }
        selectedBlockType.updateObject(BlockTypeIndex.get(selectedType));

        addChild(new Label("Temporary Block Palette", getElementId().child("window.title")));

        Container selectors = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        selectors.addChild(new Label("Base:", getElementId().child("label")));
        base = selectors.addChild(new Selector<String>(baseNames, getElementId().child("selector")));
        // Versioned references let updateLogicalState detect selection changes by polling rather
        // than listening.
        baseRef = base.createSelectedItemReference();

        selectors.addChild(new Label("Shape:", getElementId().child("label")));
        shape = selectors.addChild(new Selector<String>(shapeNames, getElementId().child("selector")));
        shapeRef = shape.createSelectedItemReference();

        selectors.addChild(new Label(""));

        // Load all of the types and their base-shape combinations.
        for( BlockType type : BlockTypeIndex.getTypes() ) {
            if( type == null ) {
                continue;
            }
            BlockName name = type.getName();
            baseShapes.put(name.getBase(), name.getShape());
        }

        baseNames.addAll(baseShapes.keySet());
        // Selects dirt's base and shape, then resolves rotation 0 of that pair, which replaces the
        // type found above.
        resetFields();
        resetSelectedType();
    }

    public void setSelectedType( int selectedType ) {
        if( this.selectedType == selectedType ) {
            return;
        }
        // Later steps derive the selection from the selectors, so the selectors must be moved to
        // this type before the rotation list is rebuilt.
        this.selectedType = selectedType;

        // Just in case
        resetFields();
        resetRotations();
        rotation = 0;
        for( int i = 0; i < rotations.size(); i++ ) {
            // Unboxes the Integer, so this compares index values; if the type is not found,
            // rotation 0 and the pair's first variant are used.
            if( rotations.get(i) == selectedType ) {
                log.info("Found rotation:" + i);
                rotation = i;
                break;
            }
        }
        resetSelectedType();
        // resetSelectedType may have replaced selectedType, so the selectors are synced again to
        // whatever it chose.
        resetFields();
    }

    public int getSelectedType() {
        return selectedType;
    }

    public VersionedReference<BlockType> createSelectedTypeRef() {
        return selectedBlockType.createReference();
    }

    public void adjustRotation( int delta ) {
        log.info("adjustRotation(" + delta + ")");
        rotation += delta;

        if( rotation < 0 ) {
            // Wraps one step below zero to the end: with four variants, rotation 0 and delta -1
            // give 3.
            if( !rotations.isEmpty() ) {
                rotation += rotations.size();
            } else {
                rotation = 0;
            }
        }
        // Wrap the rotation into range when there are rotations to pick from
        if( !rotations.isEmpty() ) {
            rotation %= rotations.size();
        }
        resetSelectedType();
    }

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);

        boolean changed = false;
        // A base change must repopulate the shape list before recomputing; a shape change only
        // needs the recompute.
        if( baseRef.update() ) {
            resetShapes(baseRef.get());
            changed = true;
        }
        if( shapeRef.update() ) {
            changed = true;
        }
        if( changed ) {
            resetSelectedType();
        }
    }

    protected void resetShapes( String baseName ) {
        // The previous shape is kept if the new base offers it, otherwise "cube", otherwise the
        // first shape.
        String original = shape.getSelectedItem();

        shapeNames.clear();
        Set<String> set = baseShapes.get(baseName);

        // We'll reset the shape selection after
        if( set == null || set.isEmpty() ) {
            return;
        }

        for( String s : set ) {
            shapeNames.add(s);
        }

        if( shapeNames.contains(original) ) {
            shape.setSelectedItem(original);
        } else if( shapeNames.contains("cube") ) {
            shape.setSelectedItem("cube");
        } else if( !shapeNames.isEmpty() ) {
            shape.setSelectedItem(shapeNames.get(0));
        }
    }

    protected void resetFields() {
        BlockType selected = BlockTypeIndex.get(selectedType);
        if( selected == null ) {
            return;
        }
        BlockName name = selected.getName();
        base.setSelectedItem(name.getBase());
        // Consumes the version change from the programmatic selection, so updateLogicalState does
        // not treat it as a user edit.
        baseRef.update();
        resetShapes(name.getBase());
        shape.setSelectedItem(name.getShape());
    }

    protected void resetRotations() {

        BlockType[] types = BlockTypeIndex.getTypes();
        String baseName = base.getSelectedItem();
        String shapeName = shape.getSelectedItem();

        // Rebuilds only when the base/shape pair changed; Objects.equals tolerates null
        // selections.
        if( lastName == null || !Objects.equals(lastName.getBase(), baseName)
                || !Objects.equals(lastName.getShape(), shapeName) ) {
            rotations.clear();
            for( int i = 0; i < types.length; i++ ) {
                BlockType type = types[i];
                if( type == null ) {
                    continue;
                }
                BlockName name = type.getName();
                if( Objects.equals(name.getBase(), baseName)
                        && Objects.equals(name.getShape(), shapeName) ) {
                    rotations.add(i);
                }
            }
            lastName = new BlockName(baseName, shapeName);
        }
    }

    protected void resetSelectedType() {
        resetRotations();

        if( rotations.isEmpty() ) {
            selectedType = 0;
        } else {
            // The modulo keeps the index in range after the list shrinks: rotation 3 with two
            // variants picks index 1.
            selectedType = rotations.get(rotation % rotations.size());
        }

        selectedBlockType.updateObject(BlockTypeIndex.get(selectedType));
    }
}
