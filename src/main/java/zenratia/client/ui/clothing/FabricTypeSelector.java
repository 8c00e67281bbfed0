/*
 * Lets the user pick a fabric type as a name plus a variation, and publishes the matching
 * FabricType through a versioned holder that others watch via createSelectedTypeRef. Selection
 * flows both ways. setSelectedType pushes an index into the selectors. User changes are polled
 * each frame in updateLogicalState and matched back to an index by scanning FabricTypeIndex for
 * that name and variation pair.
 */
package zenratia.client.ui.clothing;

import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.util.Collection;
import java.util.Objects;

import zenratia.fabric.FabricType;
import zenratia.fabric.FabricTypeIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricTypeSelector extends Container {

    static Logger log = LoggerFactory.getLogger(FabricTypeSelector.class);

    private VersionedList<String> names = new VersionedList<>();
    private VersionedList<String> variations = new VersionedList<>();

    private Selector<String> name;
    private VersionedReference<String> nameRef;
    private Selector<String> variant;
    private VersionedReference<String> variantRef;

    /**
     * Index into FabricTypeIndex, which is -1 until the constructor picks linen/natural.
     */
    private int selectedType = -1;

    private VersionedHolder<FabricType> selectedFabricType = new VersionedHolder<>();

    public FabricTypeSelector() {
        // Always true here because the field starts at -1, so every new selector begins at
        // linen/natural.
        if (selectedType == -1) {
            selectedType = FabricTypeIndex.findType("linen", "natural");
        }
        selectedFabricType.updateObject(FabricTypeIndex.get(selectedType));

        ElementId parentId = new ElementId("block.popup");

        Container selectors = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last)));
        selectors.addChild(new Label("Fabric:", parentId.child("label")));
        name = selectors.addChild(new Selector<String>(names, parentId.child("selector")), 1);
        nameRef = name.createSelectedItemReference();

        selectors.addChild(new Label("Style", parentId.child("label")));
        variant = selectors.addChild(new Selector<String>(variations, parentId.child("selector")), 1);
        variantRef = variant.createSelectedItemReference();

        // Names go in once the selectors exist, so resetFields can select the current type's name.
        names.addAll(FabricTypeIndex.getNames());
        resetFields();

        resetSelectedType();
    }

    /**
     * Pushes the index into both selectors and publishes the type they then show.
     */
    public void setSelectedType(int selectedType) {
        if (this.selectedType == selectedType) {
            return;
        }
        this.selectedType = selectedType;
        resetFields();
        resetSelectedType();
    }

    public int getSelectedType() {
        return selectedType;
    }

    public VersionedReference<FabricType> createSelectedTypeRef() {
        return selectedFabricType.createReference();
    }

    /**
     * A new name rebuilds the variation list, and either change re-matches the index and
     * republishes the type.
     */
    @Override
    public void updateLogicalState(float tpf) {
        super.updateLogicalState(tpf);

        boolean changed = false;
        if (nameRef.update()) {
            resetVariations(nameRef.get());
            changed = true;
        }
        if (variantRef.update()) {
            changed = true;
        }

        if (changed) {
            resetSelectedType();
        }
    }

    /**
     * Refills the variations for baseName, then keeps the previous variation if the new list still
     * has it, otherwise prefers natural, otherwise takes the first entry. An empty list leaves the
     * selection alone.
     */
    protected void resetVariations(String baseName) {
        String original = variant.getSelectedItem();

        variations.clear();
        Collection<FabricType> vars = FabricTypeIndex.getVariations(baseName);
        for (FabricType type : vars) {
            variations.add(type.getVariation());
        }

        if (variations.contains(original)) {
            variant.setSelectedItem(original);
        } else if (variations.contains("natural")) {
            variant.setSelectedItem("natural");
        } else if (!variations.isEmpty()) {
            variant.setSelectedItem(variations.get(0));
        }
    }

    protected void resetFields() {
        FabricType selected = FabricTypeIndex.get(selectedType);
        // An index with no type leaves the selectors as they are, and resetSelectedType then
        // matches against what they still show.
        if (selected == null) {
            return;
        }
        name.setSelectedItem(selected.getName());
        // Consumes the name change just made, so the next frame does not rerun resetVariations and
        // override the variation set below.
        nameRef.update();
        resetVariations(selected.getName());
        variant.setSelectedItem(selected.getVariation());
    }

    /**
     * A linear scan picks the first index whose name and variation equal the selectors' items,
     * with Objects.equals tolerating nulls. If nothing matches, selectedType and the published
     * type stay as they were.
     */
    protected void resetSelectedType() {
        String selectedName = name.getSelectedItem();
        String selectedVariation = variant.getSelectedItem();

        for (int i = 0; i < FabricTypeIndex.getTypeCount(); i++) {
            FabricType type = FabricTypeIndex.get(i);
            if (type == null) {
                continue;
            }
            if (Objects.equals(selectedName, type.getName())
                    && Objects.equals(selectedVariation, type.getVariation())) {
                this.selectedType = i;
                selectedFabricType.updateObject(type);
                break;
            }
        }
    }
}
