/*
 * Builds a character customization screen with two parts. One is a turntable in the perspective
 * GUI that shows a clone of the player's model standing on one grass block. The other is a sidebar
 * that lists the clothing designs owned by the player and the clothing the player wears. Two
 * EntityContainers watch the entity data and keep the VersionedLists behind the two ListBoxes in
 * step with it. The Wear and Remove buttons only send actions to the game session, so the lists
 * change only when the entity data changes. initialize builds everything once, onEnable starts the
 * containers, input and nodes, onDisable undoes that, and update polls the containers every frame.
 */
package zenratia.client.ui.character;

import com.google.common.collect.Ordering;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.clothing.ClothingItem;
import zenratia.client.view.ModelViewState;
import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;
import zenratia.es.WornBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows a character customization overlay.
 */
public class CharacterMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CharacterMenuState.class);

    private GameSessionState sessionState;
    private EntityData ed;
    private EntityId player;

    /**
     * Holds the background vignette and the platform, and is attached to the perspective GUI root
     * only while this state is enabled.
     */
    private Node rootNode = new Node("character");
    private Spatial background;
    /**
     * Carries both the avatar and the ground block, so scaling or rotating the platform moves both
     * together.
     */
    private Node platform = new Node("platform");
    private Vector2f screenSize = new Vector2f();
    /**
     * Half of the GUI size, used as the platform's position; a 1280x720 GUI gives (640, 360).
     */
    private Vector2f center = new Vector2f();

    /**
     * Holds the cloned player model; resetModel replaces its children.
     */
    private Node avatar = new Node("character");

    private InputHandler inputHandler = new InputHandler();

    /**
     * Yaw is in radians and kept in [0, 2π). Pitch is clamped between minPitch and maxPitch, which
     * is 0 to about 1.41 rad.
     */
    private float yaw = FastMath.QUARTER_PI;
    private float pitch = 0.39f;
    private float minPitch = 0;
    private float maxPitch = FastMath.HALF_PI * 0.9f;

    /**
     * This starting value is never used; initialize sets it to -0.9 platform units before anything
     * reads it.
     */
    private float yOffset = -200;

    private GeometryFactory geomFactory;
    /**
     * A single cell, filled and turned into the one ground block under the avatar.
     */
    private CellArray groundCells = new CellArray(1,1,1);

    private Container sidebar;

    private AvailableClothingContainer availableClothes;
    private Container selectionWindow;
    /**
     * Backs the designs ListBox and is kept ordered by inserting each new item at its
     * binary-search position.
     */
    private VersionedList<ClothingItem> designList = new VersionedList<>();
    private ListBox<ClothingItem> designs;
    private ActionButton doWear;

    private WornClothingContainer wornClothes;
    private Container wearingWindow;
    /**
     * Backs the wearing ListBox; it is re-sorted by layer only when resortWearing is set.
     */
    private VersionedList<ClothingItem> wearingList = new VersionedList<>();
    private ListBox<ClothingItem> wearing;
    private ActionButton doRemove;
    /**
     * Set by the worn-clothing container callbacks and cleared by resortWearing(), which update
     * calls.
     */
    private boolean resortWearing = false;

    /**
     * The default constructor starts the state disabled.
     */
    public CharacterMenuState() {
        this(false);
    }

    public CharacterMenuState( boolean enabled ) {
        setEnabled(enabled);
    }

    /**
     * Does nothing when no design is selected; the list itself changes later, when the entity data
     * reflects the "Wear" action on the item's entity id.
     */
    protected void wear() {
        ClothingItem item = designs.getSelectedItem();
        log.info("wear():" + item);
        if( item == null ) {
            return;
        }
        sessionState.getGameSession().runAction(item.getId(), "Wear");
    }

    /**
     * Mirrors wear(): it sends "Remove" for the selected worn item and ignores an empty selection.
     */
    protected void unwear() {
        log.info("unwear()");
        ClothingItem item = wearing.getSelectedItem();
        log.info("unwear():" + item);
        if( item == null ) {
            return;
        }
        sessionState.getGameSession().runAction(item.getId(), "Remove");
    }

    @Override
    protected void initialize( Application app ) {

        // Attach ourselves to the player menu.
        if (getState(PlayerMenuState.class) != null) {
            // Registers as a submenu only when a PlayerMenuState exists, so this state can also
            // run without one.
            getState(PlayerMenuState.class, true).addSubmenu("Character", this);
        }

        sessionState = getState(GameSessionState.class, true);
        this.ed = sessionState.getEntityData();
        this.player = sessionState.getGameSession().getAvatar();
        this.geomFactory = getState(GameSessionState.class, true).getGeometryFactory();

        // The containers are only created here; they are started in onEnable and stopped in
        // onDisable.
        availableClothes = new AvailableClothingContainer(player, ed);
        wornClothes = new WornClothingContainer(player, ed);

        screenSize.set( getState(PerspectiveGuiState.class, true).getGuiSize() );
        center.set(screenSize).multLocal(0.5f);
        log.info("center:" + center);

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // The defaults are installed and then the group is deactivated, so these keys do nothing
        // until onEnable activates the group.
        CharacterFunctions.initializeDefaultMappings(inputMapper);
        inputMapper.deactivateGroup(CharacterFunctions.GROUP_CHARACTER);
        // Only the analog listener is registered. Zoom events reach the handler's else branch,
        // which only logs them.
        inputMapper.addAnalogListener(inputHandler,
                CharacterFunctions.F_PAN,
                CharacterFunctions.F_CRANE,
                CharacterFunctions.F_ZOOM);

        sidebar = new Container();
        // The title label's preferred width is raised to at least 300, which gives the sidebar a
        // minimum width.
        float minWidth = 300;

        selectionWindow = sidebar.addChild(new Container(new ElementId("window")));
        // The bottom inset of 20 separates the selector window from the Wearing window below it.
        selectionWindow.setInsets(new Insets3f(0, 0, 20, 0));

        Label label = selectionWindow.addChild(new Label("Clothing Selector", new ElementId("window.title")));
        Vector3f pref = label.getPreferredSize();
        pref.x = Math.max(minWidth, pref.x);
        label.setPreferredSize(pref);

        this.designs = selectionWindow.addChild(new ListBox<>(designList));
        Container buttons = selectionWindow.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // CallMethodAction finds the method by the string "wear", so renaming wear() requires
        // changing this string too.
        doWear = buttons.addChild(new ActionButton(new CallMethodAction("Wear", this, "wear")));

        wearingWindow = sidebar.addChild(new Container(new ElementId("window")));
        wearingWindow.addChild(new Label("Wearing", new ElementId("window.title")));
        this.wearing = wearingWindow.addChild(new ListBox<>(wearingList));
        buttons = wearingWindow.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        doRemove = buttons.addChild(new ActionButton(new CallMethodAction("Remove", this, "unwear")));

        background = getState(PerspectiveGuiState.class).createVignette();
        rootNode.attachChild(background);

        rootNode.attachChild(platform);

        float percent = 0.8f;
        // Half of 80% of the screen height; on a 720-high GUI this is 288, so one platform unit
        // becomes 288 GUI units.
        float scale = screenSize.y * percent * 0.5f;
        platform.setLocalScale(scale);

        // Push the avatar down onto the ground block.
        yOffset = -0.9f;
        // Lowers the avatar by 0.9 units so its origin matches the top of the ground block placed
        // below.
        avatar.move(0, yOffset, 0);
        platform.attachChild(avatar);

        int grass = BlockTypeIndex.findType(new BlockName("grass", "cube"));
        // Applies side mask 16 to the grass type and fills the single cell with the result.
        int topsOnly = MaskUtils.setSideMask(grass, 16);
        groundCells.clear(topsOnly);
        Node ground = new Node("ground");
        // With a 1x1x1 array this moves the node by (-0.5, -1, -0.5), centring the block on x and
        // z with its top at y=0. The next move then lowers the top to -0.9, level with the avatar.
        ground.move(-groundCells.getSizeX() * 0.5f, -groundCells.getSizeY(), -groundCells.getSizeZ() * 0.5f);
        ground.move(0, yOffset, 0);
        // Every cell is lit with constant direct sunlight, whatever its position.
        geomFactory.generateBlocks(ground, groundCells, new ConstantCellData(LightUtils.DIRECT_SUN), true);
        platform.attachChild(ground);
    }

    @Override
    protected void cleanup( Application app ) {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Removes the analog listener that initialize added.
        inputMapper.removeAnalogListener(inputHandler,
                CharacterFunctions.F_PAN,
                CharacterFunctions.F_CRANE,
                CharacterFunctions.F_ZOOM);
    }

    @Override
    protected void onEnable() {

        availableClothes.start();
        wornClothes.start();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Enables the pan, crane and zoom bindings, which stay inactive while the state is
        // disabled.
        inputMapper.activateGroup(CharacterFunctions.GROUP_CHARACTER);

        // Put ourselves into the perspective GUI root.
        getState(PerspectiveGuiState.class, true).getRoot().attachChild(rootNode);
        log.info("world bound:" + avatar.getWorldBound());

        // And add the sidebar to the GUI
        getState(GuiState.class, true).getGuiRoot().attachChild(sidebar);
        // The layout depends on the sidebar's preferred size, so it is computed after the sidebar
        // is attached.
        updateLayout();

        resetModel();
    }

    protected void resetModel() {

        log.info("resetModel()");
        // The world model is cloned, and its translation and rotation are reset so it sits at the
        // avatar node's origin without changing the original.
        Spatial model = getState(ModelViewState.class).getModel(player).clone(false);
        model.setLocalTranslation(0, 0, 0);
        model.setLocalRotation(new Quaternion());
        avatar.detachAllChildren();
        avatar.attachChild(model);

        updateRotation();
    }

    protected void updateLayout() {
        // Puts the sidebar's top-right corner at 95% of the width and height. For example, 1280
        // wide with a preferred width of 300 gives x = 1216 - 300 = 916.
        float x = screenSize.x * 0.95f;
        float y = screenSize.y * 0.95f;

        Vector3f pref = sidebar.getPreferredSize();
        sidebar.setLocalTranslation(x - pref.x, y, 0);
    }

    private int updateFrames = -1;

    @Override
    public void update( float tpf ) {

        // We'll update the layout of the sidebar if it should change.
        // Most of the time it doesn't.
        if( availableClothes.update() ) {
            updateLayout();
        }
        if( wornClothes.update() ) {
            updateLayout();
        }

        if( resortWearing ) {
            resortWearing();
        }
    }

    @Override
    protected void onDisable() {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup(CharacterFunctions.GROUP_CHARACTER);
        rootNode.removeFromParent();
        sidebar.removeFromParent();

        availableClothes.stop();
        wornClothes.stop();
    }

    protected void updateRotation() {
        // Simple euler rotation: pitch applied on top of yaw.
        Quaternion rot = new Quaternion().fromAngles(pitch, 0, 0);
        rot.multLocal(new Quaternion().fromAngles(0, yaw, 0));

        platform.setLocalRotation(rot);
        platform.setLocalTranslation(center.x, center.y, 0);
    }

    protected void resortWearing() {
        resortWearing = false;
        // Sorts the list in place, then the flag stays clear until a container callback sets it
        // again.
        Collections.sort(wearingList, wornClothes.comparator);
    }

    private class InputHandler implements AnalogFunctionListener, StateFunctionListener {
        @Override
        public void valueChanged( FunctionId func, InputState value, double tpf ) {
        }

        @Override
        public void valueActive( FunctionId func, double value, double tpf ) {

            if( func == CharacterFunctions.F_PAN ) {
                // Then let's rotate things
                yaw += -value * tpf;
                if( yaw < 0 ) {
                    yaw += FastMath.TWO_PI;
                } else if( yaw >= FastMath.TWO_PI ) {
                    yaw -= FastMath.TWO_PI;
                }
                updateRotation();
            } else if( func == CharacterFunctions.F_CRANE ) {

                // W at value 1 with tpf 0.016 adds 0.016 rad, and the result is clamped to the
                // pitch range.
                pitch += value * tpf;
                if( pitch < minPitch ) {
                    pitch = minPitch;
                } else if( pitch > maxPitch ) {
                    pitch = maxPitch;
                }
                updateRotation();
            } else {
                // Zoom ends up here because it has no handling in this method.
                log.info("unhandled id:" + func);
            }
        }
    }

    /**
     * Tracks entities that have ClothingInfo, ShapeInfo and ObjectName and whose ClothingInfo
     * parent is the player.
     */
    private class AvailableClothingContainer extends EntityContainer<ClothingItem> {

        private Comparator<? super ClothingItem> comparator;

        public AvailableClothingContainer( EntityId player, EntityData ed ) {
            super(ed, ClothingInfo.class, ShapeInfo.class, ObjectName.class);

            // Orders designs by the text of ClothingItem.toString().
            comparator = Ordering.usingToString();

            // Only clothing designs belonging to the player
            ComponentFilter<ClothingInfo> filter = Filters.fieldEquals(ClothingInfo.class, "parent", player);
            setFilter(filter);
        }

        @Override
        protected ClothingItem addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            ClothingItem object = new ClothingItem(e);
            updateObject(object, e);
            if( comparator != null ) {
                // binarySearch returns -(insertionPoint) - 1 on a miss, so a result of -3 becomes
                // index 2, which keeps designList sorted.
                int index = Collections.binarySearch(designList, object, comparator);
                if( index < 0 ) {
                    index = -(index + 1);
                }
                designList.add(index, object);
            } else {
                designList.add(object);
            }
            return object;
        }

        @Override
        protected void updateObject( ClothingItem object, Entity e ) {
            // Refreshes the item's data but does not move it, so a change that affects toString
            // leaves the list order unchanged.
            object.update(ed);
        }

        @Override
        protected void removeObject( ClothingItem object, Entity e ) {
            designList.remove(object);
        }
    }

    /**
     * Orders worn items by layer, then by entity id when the layers are equal.
     */
    private class LayerSorter implements Comparator<ClothingItem>{
        @Override
        public int compare( ClothingItem o1, ClothingItem o2 ) {
            if( o1 == o2 ) {
                return 0;
            }
            int layer1 = o1.getLayer();
            int layer2 = o2.getLayer();
            int diff = Integer.compare(layer1, layer2);
            if( diff != 0 ) {
                return diff;
            }

            // But also sort by ID so that we always have a stable sort
            return Long.compare(o1.getId().getId(), o2.getId().getId());
        }
    }

    private class WornClothingContainer extends EntityContainer<ClothingItem> {

        private Comparator<? super ClothingItem> comparator;

        public WornClothingContainer( EntityId player, EntityData ed ) {
            // Requires a WornBy component whose target is the player, in addition to the
            // components needed for designs.
            super(ed, WornBy.class, ClothingInfo.class, ShapeInfo.class, ObjectName.class);

            comparator = new LayerSorter();

            // Only clothing worn by the player
            ComponentFilter<WornBy> filter = Filters.fieldEquals(WornBy.class, "target", player);
            setFilter(filter);
        }

        @Override
        protected ClothingItem addObject( Entity e ) {
            log.info("addObject(" + e + ")");
            ClothingItem object = new ClothingItem(e);
            updateObject(object, e);
            // The item is appended unsorted; the flag makes the next update sort it into its layer
            // position.
            wearingList.add(object);
            resortWearing = true;
            return object;
        }

        @Override
        protected void updateObject( ClothingItem object, Entity e ) {
            // The WornBy value is kept from before the refresh, so a change in it can be detected
            // and cause a re-sort.
            WornBy original = object.getWornBy();
            object.update(ed);
            if( !Objects.equals(original, object.getWornBy()) ) {
                // Layering may have changed
                resortWearing = true;
            }
        }

        @Override
        protected void removeObject( ClothingItem object, Entity e ) {
            // Sets the sort flag even on removal, so the list is sorted again on the next update.
            resortWearing = true;
            wearingList.remove(object);
        }
    }

}
