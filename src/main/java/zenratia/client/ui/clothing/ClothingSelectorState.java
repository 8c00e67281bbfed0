/*
 * Runs the clothing selection window. It lists the player's clothing designs, each with a small 3D
 * preview, and starts the clothing editor for a new, existing or copied design. A
 * ClothingContainer watches the entities whose ClothingInfo parent is the player and keeps the
 * name-sorted VersionedList behind the list box in step, with one Clothing view per entity. The
 * editing field decides whether the window or the editor is shown. Each frame, update applies
 * entity changes, follows the list selection and recentres the window.
 */
package zenratia.client.ui.clothing;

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
import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;
import zenratia.net.ClothingData;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays a dialog for selecting clothing.
 *
 */
public class ClothingSelectorState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClothingSelectorState.class);

    private GameSessionState sessionState;
    private EntityData ed;
    private EntityId player;
    private GeometryFactory geomFactory;
    private Predicate<Geometry> carveIncludes;

    private Container window;
    private ActionButton editButton;
    private ActionButton copyButton;

    private ClothingContainer clothes;
    private VersionedList<Clothing> clothingModel = new VersionedList<>();
    private ListBox<Clothing> clothingList;

    /**
     * Reports changes of the selected index, so update reacts only when the selection moves.
     */
    private VersionedReference<Integer> selectionRef;
    private Clothing selectedClothing;

    /**
     * The design currently handed to the editor. It is null while the selection window is shown
     * instead.
     */
    private ClothingData editing = null;

    private HelpPopup help;

    /**
     * The state starts disabled, so the window appears only once something enables it.
     */
    public ClothingSelectorState() {
        setEnabled(false);
    }

    /**
     * Called from onEnable and after every change of editing, so the window and the editor are
     * never shown together. When editing is null the window returns and the editor is switched
     * off. Otherwise the editor gets the data and the window is detached.
     */
    protected void resetEditing() {
        if( editing == null ) {
            // Return to the main dialog
            getState(PerspectiveGuiState.class, true).getRoot().attachChild(window);
            getState(ClothingEditorState.class).setEnabled(false);
            return;
        }

        // Hide ourself and enable the editor
        getState(ClothingEditorState.class).editClothing(editing);
        window.removeFromParent();
    }

    protected void newClothing() {
        // A null entity id is used here and in copyClothing, while editClothing passes the
        // selected entity's id. The design starts with a fresh CellArray(32) and default names.
        editing = new ClothingData(null, "New Clothing", "Object", new CellArray(32));
        resetEditing();
    }

    protected void editClothing() {
        if( selectedClothing == null ) {
            return;
        }

        // Make a fresh clothing data object for editing.
        // Note that this may reference the same underlying cell array.
        if( selectedClothing.cellArray == null ) {
            // A design whose shape did not resolve to a fab cell array has no cells to edit, so an
            // error dialog is shown instead of opening the editor.
            log.error("Clothing array is null:" + selectedClothing);
            getState(GuiState.class).showError("Invalid Clothing",
                    "Selected clothing has no cell data.");
            return;
        }

        ClothingInfo info = selectedClothing.info;
        String clothingName = info.getName();
        String objectName = selectedClothing.objectName.getName(ed);

        // The selected entity's id is kept here.
        editing = new ClothingData( selectedClothing.entity.getId(),
                                           clothingName, objectName, selectedClothing.cellArray );
        resetEditing();
    }

    protected void copyClothing() {
        if( selectedClothing == null ) {
            return;
        }

        if( selectedClothing.cellArray == null ) {
            log.error("Clothing array is null:" + selectedClothing);
            getState(GuiState.class).showError("Invalid Clothing",
                    "Selected clothing has no cell data.");
            return;
        }

        // Make a fresh clothing data object for editing.
        // Note that this may reference the same underlying cell array.
        ClothingInfo info = selectedClothing.info;
        // For example, a design named Hat is offered as Hat Copy.
        String clothingName = info.getName() + " Copy";
        String objectName = selectedClothing.objectName.getName(ed);

        editing = new ClothingData( null, clothingName, objectName, selectedClothing.cellArray );
        resetEditing();
    }

    /**
     * Saving goes through the game session on every call. Only when close is set does the editor
     * give way to the selection window. Otherwise editing still refers to the same data.
     */
    protected void saveEdit( ClothingData clothing, boolean close ) {
        sessionState.getGameSession().saveClothingData(clothing);
        if( close ) {
            editing = null;
            resetEditing();
        }
        // else we just stay where we are
    }

    /**
     * Drops the editing data without saving and returns to the selection window.
     */
    protected void cancelEdit() {
        editing = null;
        resetEditing();
    }

    @Override
    protected void initialize( Application app ) {
        // BaseAppState runs initialize before the first onEnable, so the container, window and
        // help popup exist by the time onEnable uses them.
        this.sessionState = getState(GameSessionState.class, true);
        this.ed = sessionState.getEntityData();
        this.player = sessionState.getGameSession().getAvatar();
        this.geomFactory = getState(GameSessionState.class, true).getModelGeometryFactory();
        this.carveIncludes = getState(GameSessionState.class, true).getCarveIncludes();

        // Only entities that have ClothingInfo, ShapeInfo and ObjectName, and whose ClothingInfo
        // parent equals the avatar id, enter the list.
        this.clothes = new ClothingContainer(player, ed);

        this.window = new Container(new ElementId("window"));
        this.window.setQueueBucket(RenderQueue.Bucket.Transparent);

        this.window.addChild(new Label("Temporary Clothing Selector", new ElementId("window.title")));
        this.window.addChild(new ActionButton(new CallMethodAction(this, "newClothing")));

        this.window.addChild(new Label("Your Clothings:"));
        this.clothingList = this.window.addChild(new ListBox<>(clothingModel));
        // Each row reuses the default button view and adds the clothing's preview node as a
        // right-aligned icon, capped at 50 units on each axis.
        this.clothingList.setCellRenderer(new DefaultCellRenderer<Clothing>() {
                @Override
                public Panel getView( Clothing clothing, boolean selected, Panel existing ) {
                    existing = super.getView(clothing, selected, existing);
                    Button b = (Button)existing;
                    b.setTextVAlignment(VAlignment.Center);

                    SpatialComponent spatialComponent = new SpatialComponent(clothing.model);
                    spatialComponent.setMargin(15, 5, 0);
                    spatialComponent.setMaxSize(50, 50, 50);
                    spatialComponent.setHAlignment(HAlignment.Right);

                    b.setIcon(spatialComponent);
                    return b;
                }
            });

        this.selectionRef = this.clothingList.getSelectionModel().createSelectionReference();

        // Edit and Copy start disabled, and updateSelection enables them only while a row is
        // selected.
        this.editButton = this.window.addChild(new ActionButton(new CallMethodAction(this, "editClothing")));
        this.editButton.setEnabled(false);
        this.copyButton = this.window.addChild(new ActionButton(new CallMethodAction(this, "copyClothing")));
        this.copyButton.setEnabled(false);

        this.help = new HelpPopup(window, getState(PerspectiveGuiState.class)::getGuiLocation, "Clothing");
        help.setText("Select 'New Clothing' to create a new clothing.", "",
                "Select an existing clothing design and click 'Edit'",
                "or 'Copy' to edit that clothing or a copy of that", "clothing.", "",
                "To use clothing in the world, open the 'Character'",
                "menu and select an item of clothing from the 'Clothing",
                "Selector' list and click 'Wear'.",
                "To remove clothing, select it in the lower 'Weairing'",
                "list and click 'Remove'.", "",
                "Clothing is layered in the order that it is worn.");

        // Register a submenu for us
        getState(PlayerMenuState.class, true).addSubmenu("Clothing", this);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Starting the container lets later update calls feed entities into the list. resetEditing
        // then shows either the window or the editor, depending on whether editing is set.
        this.clothes.start();
        updateDialogPosition();
        resetEditing(); // adds the dialog back to the scene
        help.attach();
    }

    @Override
    public void update( float tpf ) {
        boolean invalid = false;

        // clothes.update applies pending entity changes through addObject, updateObject and
        // removeObject. These edit clothingModel, which refreshes the list box.
        if( clothes.update() ) {
            invalid = true;
        }

        if( selectionRef.update() ) {
            updateSelection();
            invalid = true;
        }

        // Recentring every frame follows changes in both the window size and the screen size.
        updateDialogPosition();
    }

    @Override
    protected void onDisable() {
        // Disabling also closes the editor and stops entity tracking. Clearing the model drops the
        // Clothing views along with their preview nodes.
        help.detach();
        getState(ClothingEditorState.class).setEnabled(false);
        this.clothes.stop();
        window.removeFromParent();
        clothingModel.clear(); // remove all references
    }

    protected void updateDialogPosition() {
        // Always keep the dialog centered on the screen
        Vector2f screen = getState(PerspectiveGuiState.class, true).getGuiSize();
        Vector3f pref = window.getSize();
        // Lemur places a panel by its top-left corner with y growing upward, so y adds half the
        // window height. For example, a 1280x720 screen and a 400x300 window give (440, 510).
        window.setLocalTranslation( screen.x * 0.5f - pref.x * 0.5f,
                                    screen.y * 0.5f + pref.y * 0.5f,
                                    0 );
    }

    protected void updateSelection() {
        Clothing clothing = clothingList.getSelectedItem();
        // The comparison is by identity, so a repeated report of the same row leaves the buttons
        // as they are.
        if( clothing == selectedClothing ) {
            return;
        }

        this.selectedClothing = clothing;
        editButton.setEnabled(selectedClothing != null);
        copyButton.setEnabled(selectedClothing != null);
    }

    private class Clothing {
        private Entity entity;
        private ClothingInfo info;
        private ObjectName objectName;
        private ShapeInfo shape;
        private boolean carved;
        private CellArrayId cellArrayId;
        private CellArray cellArray;
        private Node model;

        /**
         * The preview node is scaled tenfold and is filled by update once a fab cell array
         * resolves.
         */
        public Clothing( Entity entity ) {
            this.entity = entity;
            this.model = new Node("model:" + entity.getId());
            model.setLocalScale(10);
        }

        /**
         * Runs when an entity is added and on every change to it. Older ids starting with f_ are
         * turned into fab names after dropping that prefix and a trailing .ca, so f_hat.ca becomes
         * fab name hat. Cells are fetched and the preview regenerated only when the resolved
         * CellArrayId differs from the cached one. A non-fab shape clears cellArray, and
         * editClothing and copyClothing then refuse that design.
         */
        public void update() {
            // We just fetch the various objects we want to track
            this.info = entity.get(ClothingInfo.class);
            this.objectName = entity.get(ObjectName.class);
            this.shape = entity.get(ShapeInfo.class);

            model.setName("model:" + entity.getId() + ", " + info.getName());
            String shapeId = shape.getShapeName(ed);
            log.info("shapeId:" + shapeId);
            ShapeName shapeName = ShapeName.parse(shapeId);
            log.info("shapeName:" + shapeName);
            // Older "f_" style shape ids are converted to fab shape names
            if( shapeId.startsWith("f_") ) {
                shapeId = shapeId.substring(2);
                if( shapeId.endsWith(".ca") ) {
                    shapeId = shapeId.substring(0, shapeId.length() - 3);
                }

                shapeName = new ShapeName("fab", shapeId);
                log.info("backwards compat: shapeName:" + shapeName);
            }
            CellArrayId id;
            if( "fab".equals(shapeName.getType()) ) {
                id = CellArrayId.fromString(shapeName.getName());
            } else {
                id = null;
            }

            log.info("id:" + id);
            if( !Objects.equals(cellArrayId, id) ) {
                cellArrayId = id;
                if( cellArrayId != null ) {
                    cellArray = sessionState.getGameSession().getCellArray(cellArrayId);
                    log.info("cellArray:" + cellArray);
                    // Geometry is generated into the preview node with the constant DIRECT_SUN
                    // light value for every cell.
                    geomFactory.generateBlocks(model, cellArray, new ConstantCellData(LightUtils.DIRECT_SUN), true);
                    // Carving, with 0.25 and the session's include predicate, applies only when
                    // carved is set.
                    if( carved ) {
                        GeomUtils.carve(model, 0.25f, carveIncludes);
                    }
                } else {
                    this.cellArray = null;
                }
            }
        }

        @Override
        public String toString() {
            // This name is also the sort key for the list, through Ordering.usingToString in the
            // container.
            return info.getName();
        }
    }

    private class ClothingContainer extends EntityContainer<Clothing> {

        private Comparator<? super Clothing> comparator = Ordering.usingToString();

        public ClothingContainer( EntityId player, EntityData ed ) {
            super(ed, ClothingInfo.class, ShapeInfo.class, ObjectName.class);

            ComponentFilter<ClothingInfo> filter = Filters.fieldEquals(ClothingInfo.class, "parent", player);

            setFilter(filter);
        }

        @Override
        protected Clothing addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            Clothing object = new Clothing(e);
            updateObject(object, e);
            if( comparator != null ) {
                int index = Collections.binarySearch(clothingModel, object, comparator);
                if( index < 0 ) {
                    index = -(index + 1);
                }
                clothingModel.add(index, object);
            } else {
                clothingModel.add(object);
            }
            return object;
        }

        @Override
        protected void updateObject( Clothing object, Entity e ) {
            object.update();
        }

        @Override
        protected void removeObject( Clothing object, Entity e ) {
            // Clothing does not override equals, so removal matches this exact object.
            clothingModel.remove(object);
        }
    }

}
