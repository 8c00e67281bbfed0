/*
 * Lists the player's blueprint entities in a window and hands a new, selected or copied blueprint
 * to BlueprintEditorState as BlueprintData. A BlueprintContainer tracks entities that have
 * BlueprintInfo, ShapeInfo and ObjectName and whose parent is the player. It wraps each one in a
 * Blueprint that builds a preview node from its cell array, then inserts it into a name-sorted
 * VersionedList shown by the ListBox. The editing field is the shared switch: resetEditing shows
 * the selector when editing is null, and otherwise passes editing to the editor and hides the
 * window. initialize must run before onEnable, which starts the container.
 */
package zenratia.client.ui.bp;

import com.google.common.collect.Ordering;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.list.DefaultCellRenderer;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.geom.GeomUtils;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Predicate;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.HelpPopup;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.SpatialComponent;
import zenratia.es.BlueprintInfo;
import zenratia.es.ObjectName;
import zenratia.net.BlueprintData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  This is a temporary method for selecting, creating and copying
 *  the player's blueprints and handing them off to the editor.
 *
 */
public class BlueprintSelectorState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(BlueprintSelectorState.class);

    /**
     * Set once in initialize from GameSessionState; player is the avatar id whose blueprints the
     * container filters for.
     */
    private GameSessionState sessionState;
    private EntityData ed;
    private EntityId player;
    private GeometryFactory geomFactory;
    private Predicate<Geometry> carveIncludes;

    private Container window;
    private ActionButton editButton;
    private ActionButton copyButton;

    private BlueprintContainer blueprints;
    /**
     * Backing list for the ListBox, kept in name order by BlueprintContainer.addObject and emptied
     * in onDisable.
     */
    private VersionedList<Blueprint> blueprintModel = new VersionedList<>();
    private ListBox<Blueprint> blueprintList;
    /**
     * Polled in update; it reports a change whenever the list's selection changes, which triggers
     * updateSelection.
     */
    private VersionedReference<Integer> selectionRef;
    private Blueprint selectedBlueprint;
    /**
     * Data currently handed to the editor, or null while the selector window should show.
     */
    private BlueprintData editing = null;

    private HelpPopup help;

    public BlueprintSelectorState() {
        // Disabled by default
        setEnabled(false);
    }

    /**
     * Called after every change to editing and on enable, so the selector window and the editor
     * are switched together.
     */
    protected void resetEditing() {
        if( editing == null ) {

            // Editing done
            getState(PerspectiveGuiState.class, true).getRoot().attachChild(window);
            getState(BlueprintEditorState.class).setEnabled(false);
        } else {

            // We want to do some editing
            getState(BlueprintEditorState.class).editBlueprint(editing);

            // And while we are doing that we can get out of the way
            window.removeFromParent();
        }
    }

    protected void newBlueprint() {

        // The null entity id ties this data to no existing blueprint entity; the name, object
        // name, zero offset and fresh CellArray are its starting values.
        editing = new BlueprintData( null, "New Blueprint", "Object",
                                     0.25, new Vec3i(), new CellArray(20), false );
        resetEditing();
    }

    protected void editBlueprint() {
        if( selectedBlueprint == null ) {
            return;
        }
        // A Blueprint whose shape name lacks the .ca suffix keeps a null cellArray, so the user is
        // told instead of the editor opening empty.
        if( selectedBlueprint.cellArray == null ) {
            log.error("Blueprint array is null:" + selectedBlueprint);
            getState(GuiState.class).showError("Invalid Blueprint", "Selected blueprint has no cell data.");
            return;
        }
        BlueprintInfo info = selectedBlueprint.bpInfo;
        String bpName = info.getName();
        String objectName = selectedBlueprint.objectName.getName(ed);
        // Passes the entity id along with the stored offset, cells and carved flag, so the editor
        // works on the selected blueprint itself.
        editing = new BlueprintData( selectedBlueprint.entity.getId(), bpName, objectName,
                                     0.25, info.getOffset(), selectedBlueprint.cellArray,
                                     selectedBlueprint.carved );
        resetEditing();
    }

    protected void copyBlueprint() {
        if( selectedBlueprint == null ) {
            return;
        }
        if( selectedBlueprint.cellArray == null ) {
            log.error("Blueprint array is null:" + selectedBlueprint);
            getState(GuiState.class).showError("Invalid Blueprint", "Selected blueprint has no cell data.");
            return;
        }
        BlueprintInfo info = selectedBlueprint.bpInfo;
        // A copy differs from an edit only in this suffix and in the null entity id below; for
        // example, "Walls" becomes "Walls Copy".
        String bpName = info.getName() + " Copy";
        String objectName = selectedBlueprint.objectName.getName(ed);

        editing = new BlueprintData( null, bpName, objectName,
                                     0.25, info.getOffset(), selectedBlueprint.cellArray,
                                     selectedBlueprint.carved );
        resetEditing();
    }

    /**
     * Saves through the game session every time; editing is cleared and the selector restored only
     * when close is true, so a save with close false leaves the editor open.
     */
    protected void saveEdit( BlueprintData blueprint, boolean close ) {
        sessionState.getGameSession().saveBlueprintData(blueprint);

        if( close ) {
            editing = null;
            resetEditing();
        }
    }

    protected void cancelEdit() {
        editing = null;
        resetEditing();
    }

    @Override
    protected void initialize( Application app ) {

        sessionState = getState(GameSessionState.class, true);
        ed = sessionState.getEntityData();
        player = sessionState.getGameSession().getAvatar();
        geomFactory = getState(GameSessionState.class, true).getModelGeometryFactory();
        carveIncludes = getState(GameSessionState.class, true).getCarveIncludes();

        // Created here, but it only starts tracking entities in onEnable.
        blueprints = new BlueprintContainer(player, ed);

        // Build the GUI

        window = new Container(new ElementId("window"));
        window.setQueueBucket(RenderQueue.Bucket.Transparent);

        window.addChild(new Label("Temporary Blueprint Selector", new ElementId("window.title")));

        // CallMethodAction finds newBlueprint by name, so renaming that method means changing this
        // string too; the same holds for the Edit and Copy buttons.
        window.addChild(new ActionButton(new CallMethodAction(this, "newBlueprint")));
        window.addChild(new Label( "Your Blueprints:" ));

        blueprintList = window.addChild( new ListBox<Blueprint>(blueprintModel) );
        // Each row shows the blueprint's toString name with its preview model as a right-aligned
        // icon; the cast relies on the default renderer producing a Button.
        blueprintList.setCellRenderer(new DefaultCellRenderer<Blueprint>() {
                @Override
                public Panel getView(Blueprint bp, boolean selected, Panel existing) {
                    existing = super.getView(bp, selected, existing);
                    Button b = (Button)existing;
                    b.setTextVAlignment(VAlignment.Center );
                    // A new SpatialComponent wraps the blueprint's shared model node each time a
                    // cell view is built, capped at 50 units by the max size below.
                    SpatialComponent spatialComponent = new SpatialComponent(bp.model);
                    spatialComponent.setMargin(15f, 5f, 0);
                    spatialComponent.setMaxSize(50.0, 50.0, 50.0);
                    spatialComponent.setHAlignment(HAlignment.Right);
                    b.setIcon(spatialComponent);
                    return b;
                }
            } );
        selectionRef = blueprintList.getSelectionModel().createSelectionReference();

        editButton = window.addChild(new ActionButton(new CallMethodAction(this, "editBlueprint")));
        // Edit and Copy stay disabled until updateSelection sees a selected blueprint.
        editButton.setEnabled(false);

        copyButton = window.addChild(new ActionButton(new CallMethodAction(this, "copyBlueprint")));
        copyButton.setEnabled(false);

        help = new HelpPopup(window, getState(PerspectiveGuiState.class)::getGuiLocation, "Blueprints");
        help.setText("Select 'New Blueprint' to create a new blueprint.", "",
                     "Select an existing blue print and click 'Edit' or", "'Copy' to edit that blueprint or a copy of that",
                     "blueprint.", "", "To use a blueprint in the world, open the player",
                     "inventory (i) and equip the Object Tool.", "With the Object Tool equipped, the mouse wheel will",
                     "select a blueprint for placing in the world. The", "selected blueprint will appear at the bottom center",
                     "of the screen." );

        // Add ourselves to the player menu
        getState( PlayerMenuState.class, true ).addSubmenu("Blueprints", this);
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        // Starting the container fills blueprintModel with the player's current blueprints through
        // addObject.
        blueprints.start();

        updateDialogPosition();

        // Shows the window or, if editing was still set when the state was disabled, reopens the
        // editor on that data.
        resetEditing();

        help.attach();
    }

    @Override
    public void update(float tpf) {
        boolean invalid = false;

        // Applies entity additions, component changes and removals to the list and the previews.
        if( blueprints.update() ) {
            invalid = true;
        }

        if( selectionRef.update() ) {
            updateSelection();
            invalid = true;
        }

        // Repositioned every frame, so the window tracks both the GUI size and its own changing
        // size.
        updateDialogPosition();
    }

    @Override
    protected void onDisable() {
        help.detach();
        getState(BlueprintEditorState.class).setEnabled(false);

        blueprints.stop();

        window.removeFromParent();
        // Cleared after the container stops, so the next onEnable rebuilds the list from start.
        blueprintModel.clear();
    }

    protected void updateDialogPosition() {
        Vector2f screen = getState(PerspectiveGuiState.class, true).getGuiSize();
        Vector3f pref = window.getSize();

        // Lemur panels hang down from their top-left corner, so the window's right edge sits just
        // left of screen center and it is vertically centered; with a 1280x720 GUI and a 300x200
        // window, x = 640-300-0.5 = 339.5 and y = 360+100 = 460.
        window.setLocalTranslation( screen.x * 0.5f - pref.x - 0.5f, screen.y * 0.5f + pref.y * 0.5f, 0 );
    }

    protected void updateSelection() {
        Blueprint bp = blueprintList.getSelectedItem();
        // Identity check: reselecting the same blueprint changes nothing.
        if( bp == selectedBlueprint ) {
            return;
        }
        selectedBlueprint = bp;

        // Regardless of what might have been selected before, if
        // nothing is selected now then none of the edit buttons get
        // to function.
        editButton.setEnabled( selectedBlueprint != null );
        copyButton.setEnabled( selectedBlueprint != null );
    }

    /**
     * Client-side view of one blueprint entity; it holds the latest components and a preview node
     * that is regenerated only when the shape's cell array id changes.
     */
    private class Blueprint {
        private Entity entity;
        private BlueprintInfo bpInfo;
        private ObjectName objectName;
        private ShapeInfo shape;
        private boolean carved;
        private CellArrayId cellArrayId; // Set when the shape is a cell array
        private CellArray cellArray; // Set when the shape is a cell array
        private Node model;

        public Blueprint( Entity entity ) {
            this.entity = entity;
            model = new Node("model:" + entity.getId());
            model.setLocalScale(10);
        }

        /**
         * Run by BlueprintContainer on add and on each component change; it must run before
         * toString, which reads bpInfo.
         */
        public void update() {
            bpInfo = entity.get(BlueprintInfo.class);
            objectName = entity.get(ObjectName.class);
            shape = entity.get(ShapeInfo.class);
            model.setName("model:" + entity.getId() + ", " + bpInfo.getName());

            // See if the shape is a (possibly carved) cell array
            String shapeId = shape.getShapeName(ed);
            // A c_ prefix marks a carved shape; for example, "c_house.ca" sets carved and leaves
            // "house.ca".
            carved = shapeId.startsWith("c_");
            if( carved ) {
                shapeId = shapeId.substring(2);
            }
            log.info("shapeId:" + shapeId);

            CellArrayId id;
            // Only names ending in .ca map to a CellArrayId; any other shape gives null, which
            // keeps cellArray null.
            if( shapeId.endsWith(".ca") ) {
                id = CellArrayId.fromFileName(shapeId);
            } else {
                id = null;
            }

            // See if the shape has changed... and regenerate the
            // looks if so.
            if( Objects.equals( cellArrayId, id ) )
                return;

            // Reached only when the id differs from the last one; on a first update with a non-.ca
            // shape, both ids are null, so the method has already returned and cellArray stays
            // null.
            cellArrayId = id;
            if( cellArrayId != null ) {
                cellArray = sessionState.getGameSession().getCellArray(cellArrayId);
                // Builds block geometry under model with constant direct-sun light, then carves it
                // only when the c_ prefix was present.
                geomFactory.generateBlocks( model, cellArray, new ConstantCellData(LightUtils.DIRECT_SUN), true );
                if( carved ) {
                    GeomUtils.carve( model, 0.25f, carveIncludes );
                }
            } else {
                cellArray = null;
            }
        }

        @Override
        public String toString() {
            return bpInfo.getName();
        }
    }

    /**
     * Maps the player's blueprint entities to Blueprint objects and mirrors them into
     * blueprintModel.
     */
    private class BlueprintContainer extends EntityContainer<Blueprint> {

        /**
         * Sorts by toString, which is the blueprint name.
         */
        private Comparator<? super Blueprint> comparator = Ordering.usingToString();

        public BlueprintContainer( EntityId player, EntityData ed ) {
            super(ed, BlueprintInfo.class, ShapeInfo.class, ObjectName.class);
            // Setup a filter such that we only get the blueprints for
            // the given player.
            ComponentFilter<BlueprintInfo> filter = Filters.fieldEquals(BlueprintInfo.class, "parent", player);
            setFilter(filter);
        }

        @Override
        protected Blueprint addObject( Entity e ) {
            log.info("addObject(" + e + ")");

            Blueprint object = new Blueprint(e);
            // Updated before the search, because the comparator calls toString, which needs
            // bpInfo.
            updateObject(object, e);

            if( comparator != null ) {
                int index = Collections.binarySearch(blueprintModel, object, comparator);
                if( index < 0 ) {
                    // A missing name yields -(insertion point)-1; for example, inserting "Beta"
                    // into [Alpha, Gamma] returns -2, which becomes index 1.
                    index = -(index + 1);
                }
                blueprintModel.add(index, object);
            } else {
                blueprintModel.add(object);
            }

            return object;
        }

        @Override
        protected void updateObject( Blueprint object, Entity e ) {
            object.update();
        }

        @Override
        protected void removeObject( Blueprint object, Entity e ) {
            // Removes the row; the preview node goes with it, since the SpatialComponent icon is
            // its only other holder.
            blueprintModel.remove( object );
        }
    }

}
