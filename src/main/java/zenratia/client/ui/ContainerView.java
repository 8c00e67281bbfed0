/*
 * Shows a container entity's contents as a slot grid of item views, hung under the container's own
 * item view in the GUI. Entities whose ContainedIn points at the container are tracked by a
 * ContainerInventory that is polled every frame; each one becomes an Item whose view and
 * translucent border are placed from its ContainedIn slot. Dragging on the grid goes through
 * DragAndDropHandler: the session carries the dragged Item, hovering checks bounds and overlap,
 * and a drop asks the container's view to run a "drop" action with the target slot. The item only
 * settles in its new slot once its ContainedIn component changes. Right-button clicks run
 * "itemActions" for the item under the cursor, and release() must be called to detach the popup
 * and stop tracking.
 */
package zenratia.client.ui;

import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.input.MouseInput;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.texture.Texture;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.dnd.DefaultDraggable;
import com.simsilica.lemur.dnd.DragAndDropControl;
import com.simsilica.lemur.dnd.DragAndDropListener;
import com.simsilica.lemur.dnd.DragEvent;
import com.simsilica.lemur.dnd.DragSession;
import com.simsilica.lemur.dnd.DragStatus;
import com.simsilica.lemur.dnd.Draggable;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorListener;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.event.DragHandler;
import com.simsilica.lemur.geom.TbtQuad;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.Objects;

import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.ObjectVolume;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerView extends Container {

    static Logger log = LoggerFactory.getLogger(ContainerView.class);

    /**
     * Supplies item views for entities, the GUI location for the help popup, and popup clearing
     * before context actions.
     */
    private ContainerViewState parent;
    private EntityData ed;
    private Entity container;
    /**
     * Grid size in slots, including the extra slot added in the constructor; onDragOver uses these
     * for its bounds check.
     */
    private int containerWidth;
    private int containerHeight;
    /**
     * Pixel size of one slot; every conversion between slots and grid-local coordinates multiplies
     * or divides by it.
     */
    private int cellSize = ItemType.SLOT_SIZE;
    private ItemView containerItem;
    private Spatial containerModel;
    private Grid grid;

    /**
     * Its control is added to the grid in the constructor and removed again in release().
     */
    private DragAndDropHandler dndHandler = new DragAndDropHandler();
    private DragAndDropControl dndControl = new DragAndDropControl(dndHandler);

    // Colors
    private ColorRGBA gridColor = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.7f);
    /**
     * Tint of the drag border while the drop position is a valid target.
     */
    private ColorRGBA pendingColor = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.7f);
    private ColorRGBA borderColor = new ColorRGBA(0.8156863f, 0.7607843f, 0.60784316f, 0.5f);
    /**
     * Grid tint while a drag is active over this grid.
     */
    private ColorRGBA activeColor = new ColorRGBA(0.40784314f, 0.38039216f, 0.3019608f, 0.5f);
    private ColorRGBA invalidColor = new ColorRGBA(0.4f, 0.1f, 0.1f, 0.5f);
    /**
     * Fully transparent, so the drag border vanishes while the drag has no target.
     */
    private ColorRGBA nullColor  = new ColorRGBA(0, 0, 0, 0);
    /**
     * Starting tint for every ObjectBorder material; rebuilding a border in setSize resets its
     * color to this.
     */
    private ColorRGBA itemColor  = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.5f);

    /**
     * Holds one Item per entity inside this container; filled and updated through
     * updateLogicalState.
     */
    private ContainerInventory items;

    private HelpPopup help;

    /**
     * The panel becomes a child of the container's item view, so it moves whenever that view
     * moves.
     */
    public ContainerView( ContainerViewState parent, EntityData ed, Entity container ) {
        this.parent = parent;
        this.ed = ed;
        this.container = container;
        this.items = new ContainerInventory(ed, container.getId());

        this.containerItem = parent.getItemView(container);
        this.containerModel = containerItem;
        containerItem.attachChild(this);

        // Find the size of the container in pixels
        ContainerVolume volume = container.get(ContainerVolume.class);
        // Converts the volume size into pixels so it can be compared against cellSize.
        Vec3d size = volume.getSize().mult(100);

        // Estimate the front face of the container in slots, scaled so
        // that its area reflects the full volume.
        // Throw on an extra slot so we can actually display a
        // slot if things overlap a bit.
        double totalVolume = size.x * size.y * size.z;
        double area = size.x * size.z;
        // Scaling x and z by this factor makes the face area equal to the full volume: areaScale²
        // · x · z = (xyz / xz) · xz = xyz.
        double areaScale = Math.sqrt(totalVolume / area);
        // Rounds up to an even slot count. For example, a size of (50, 40, 30) gives areaScale √40
        // ≈ 6.32 and a width of about 316 pixels; with a cellSize of 32, 316 / 64 ≈ 4.94 becomes
        // 5, so xSlots is 10 before the extra slot is added.
        int xSlots = (int)Math.ceil((areaScale * size.x) / (cellSize * 2)) * 2;
        int ySlots = (int)Math.ceil((areaScale * size.z) / (cellSize * 2)) * 2;

        // After the even rounding this always leaves an odd count, for example 10 becomes 11.
        xSlots++;
        ySlots++;

        containerWidth = xSlots;
        containerHeight = ySlots;

        log.info("areaScale:" + areaScale + "  w:" + (areaScale * size.x) + " h:" + (areaScale * size.z));
        log.info("size:" + size + "  xSlots:" + xSlots + "  ySlots:" + ySlots);

        this.grid = new Grid(xSlots, ySlots, cellSize, 2f);
        // Stores the container's raw entity id on the grid spatial under the key "oid".
        grid.setUserData("oid", container.getId().getId());
        grid.setGridColor(gridColor);
        grid.move(0, 0, 0.1f);
        this.attachChild(grid);

        // Center the grid relative to the container item's own slot size
        int outerWidth = containerItem.getItemType().getXSlots() * cellSize;
        int outerHeight = containerItem.getItemType().getYSlots() * cellSize;
        // Centers the grid on the container item's footprint. With a 2-slot-wide item, 11 grid
        // slots and a cellSize of 32: 64·0.5 − 352·0.5 = −144, so the grid hangs 144 pixels past
        // each side.
        double xOffset = outerWidth * 0.5 - (xSlots * cellSize) * 0.5;
        double yOffset = outerHeight * 0.5 - (ySlots * cellSize) * 0.5;
        // The y offset is negated because GUI y grows upward while slot rows count downward.
        this.move((float)xOffset,(float)-yOffset, 0);

        // Drag detection is tied to the grid, so only presses on the grid start item drags.
        grid.addControl(dndControl);
        
        this.help = new HelpPopup(grid, parent::getGuiLocation, "Player Inventory");
        help.setText("Click the right mouse button for menu options.\n"
                   + "Use the right or left mouse to drag an item to a different\n"
                   + "slot.\n\n"

                   + "Open inventory containers can be dragged around the\n"
                   + "screen as needed.\n\n"
                   + "Tips:\n"
                   + "Right Mouse -> 'Look' may provide additional help about\n"
                   + "a tool.\n"
                   + "The 'Build Wand' is used for placing/removing blocks.\n"
                   + "The 'Object Tool' is used for placing/modifying objects.");
        help.attach();

        // Starts tracking matching entities; from here on, updateLogicalState applies entity
        // changes each frame.
        items.start();
        
        // Lemur's DragHandler on the container view lets the whole open container be moved around
        // the screen; the grid gets its own listener for context clicks.
        CursorEventControl.addListenersToSpatial(containerItem, new DragHandler());
        CursorEventControl.addListenersToSpatial(grid, new ClickHandler());
    }

    public void setPosition( float x, float y ) {
        // Moving the container view carries this panel along, because the panel is its child.
        containerItem.setLocalTranslation(x, y, 0);
    }

    public Vector2f getItemSize() {
        return containerItem.getItemSize();
    }

    /**
     * Detaches the help popup, stops entity tracking, and then takes the panel and its drag
     * control off the scene.
     */
    public void release() {
        help.detach();
        items.stop();
        removeFromParent();
        grid.removeControl(dndControl);
    }

    @Override
    public void updateLogicalState( float tpf ) {
        // Runs the base GUI update first, then applies any entity adds, changes or removals.
        super.updateLogicalState(tpf);
        items.update();
    }

    public EntityId getEntityId( Vector3f world ) {

        // Scans items in array order and returns the first whose shape covers the slot; returns
        // null when the slot is empty.
        Vec3i slot = getCellLocation(world);
        log.info("cell:" + slot);
        for( Item item : items.getArray() ) {
            if( item.contains(slot.x, slot.y) ) {
                return item.entity.getId();
            }
        }
        return null;
    }

    public ItemView getEntityView( Vector3f world ) {

        // Same lookup as getEntityId, but returns the item's view instead of its id.
        Vec3i slot = getCellLocation(world);
        log.info("cell:" + slot);
        for( Item item : items.getArray() ) {
            if( item.contains(slot.x, slot.y) ) {
                return item.view;
            }
        }
        return null;
    }

    private Vec3i getCellLocation( Vector3f world ) {

        Vector3f local = grid.worldToLocal(world, null);
        // The int cast truncates toward zero, so with a cellSize of 32 a local point (70, −40)
        // maps to slot (2, 1). A point slightly left of the grid, such as x = −10, also lands in
        // column 0.
        int xSlot = (int)(local.x / cellSize);
        int ySlot = (int)(-local.y / cellSize);
        return new Vec3i(xSlot, ySlot, 0);
    }

    /**
     * Links one contained entity to its view and border. Its in field stays null until update()
     * runs; addObject calls update() right away, so contains and intersects can rely on it.
     */
    private class Item {
        ItemView view;
        Entity entity;
        ContainedIn in;
        ObjectBorder border;

        public Item( Entity entity ) {
            this.entity = entity;
            this.view = parent.getItemView(entity);
            this.border = new ObjectBorder(view.getItemType());
            border.attach();
        }

        public boolean contains( int xSlot, int ySlot ) {
            // Moves the slot into coordinates relative to the item's origin and lets the ItemType
            // decide, so the check follows the type's shape rather than its bounding box.
            return view.getItemType().contains(xSlot - in.getX(), ySlot - in.getY());
        }

        /**
         * Tests the query rectangle against the item's bounding rectangle using half-open ranges.
         * For example, an item at x 2 that is 2 slots wide covers columns 2 and 3; a query at x 4
         * fails the third test, and a query at x 0 with width 2 fails the first.
         */
        public boolean intersects( int xSlot, int ySlot, int width, int height ) {

            // Easier to apply negative logic and determine that they do NOT
            // intersect
            if( (xSlot+width) <= in.getX() )
                return false;
            if( (ySlot+height)<= in.getY() )
                return false;
            if( xSlot >= (in.getX() + view.getItemType().getXSlots()) )
                return false;
            if( ySlot >= (in.getY() + view.getItemType().getYSlots()) )
                return false;
            return true;
        }

        protected void updatePosition() {
            // Items are placed from their ContainedIn slot; the y value is negated because rows
            // run downward in the GUI.
            log.info("updatePosition() in:" + in.getContainer() + "  managed by:" + container.getId());

            // Only position items that are still in this container
            if( !Objects.equals(in.getContainer(), container.getId()) )
                return;

            float x = in.getX() * cellSize;
            float y = in.getY() * cellSize;

            view.setLocalTranslation(x, -y, 0);
            log.info("Moved to:" + view.getLocalTranslation() + "  world:" + view.getWorldTranslation());
            border.setPosition(in.getX(), in.getY());
        }

        protected void update() {

            // Re-reads the current component so placement and hit tests use the latest slot.
            this.in = entity.get(ContainedIn.class);
            updatePosition();
        }

        public void release() {
            border.detach();
        }

        @Override
        public String toString() {
            return "Item[" + entity + "]";
        }
    }

    /**
     * A translucent tinted quad covering an item's slot footprint, drawn on the grid. One is made
     * per item, and one shared instance serves as the drag indicator.
     */
    private class ObjectBorder {

        /**
         * Both start at 0, so the first setSize with a nonzero size always builds the geometry.
         */
        int width;
        int height;

        Geometry border;
        GuiMaterial material;

        public ObjectBorder( ItemType type ) {
            this(type.getXSlots(), type.getYSlots());
        }

        public ObjectBorder( int width, int height ) {
            setSize(width, height);
        }

        public void setSize( ItemType type ) {
            setSize(type.getXSlots(), type.getYSlots());
        }

        /**
         * Rebuilds only when the size changes. If an earlier geometry existed, it is removed and
         * the new one is attached to the grid, even if the old one had been detached.
         */
        public void setSize( int width, int height ) {
            if( this.width == width && this.height == height )
                return;

            this.width  = width;
            this.height = height;

            boolean attached = false;
            if( border != null ) {
                border.removeFromParent();
                attached = true;
            }

            // The quad measures width·cellSize by height·cellSize pixels.
            TbtQuad quad = new TbtQuad(
                width * cellSize, height * cellSize, 1, 1, 126, 126, 128, 128, 0.2f);
            // Reports no collisions, so picking and drag contact points pass through to the grid
            // and item views beneath.
            this.border = new Geometry("item back", quad) {
                @Override
                public int collideWith( Collidable other, CollisionResults results ) {
                    return 0;
                }
            };
            border.setQueueBucket(RenderQueue.Bucket.Transparent);
            Texture texture = GuiGlobals.getInstance().loadTexture("Interface/bordered-gradient.png", false, false);
            this.material = GuiGlobals.getInstance().createMaterial(texture, false);
            material.setColor(itemColor);
            // Alpha blending without depth writes lets the translucent border show over what lies
            // behind it.
            material.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            material.getMaterial().getAdditionalRenderState().setDepthWrite(false);
            border.setMaterial(material.getMaterial());
            border.setUserData("layer", 2);

            if( attached )
                attach();
        }

        public void setPosition( int xSlot, int ySlot ) {
            // The quad grows upward from its origin while slots grow downward, so the origin sits
            // at the bottom row. With slot (1, 2), height 2 and a cellSize of 32, this gives (32,
            // −128), and the top edge lands at −64 = −2·32.
            border.setLocalTranslation(xSlot * cellSize, -(ySlot + height) * cellSize, 0.05f);
        }

        public void attach() {
            grid.attachChild(border);
        }

        public void detach() {
            border.removeFromParent();
        }
    }

    /**
     * Requires ContainedIn, ObjectVolume and ShapeInfo components, and keeps only entities whose
     * ContainedIn container field equals this container's id.
     */
    private class ContainerInventory extends EntityContainer<Item> {

        public ContainerInventory( EntityData ed, EntityId containerId ) {
            super(ed, ContainedIn.class, ObjectVolume.class, ShapeInfo.class);

            // Filter items where this container is the parent
            setFilter(Filters.fieldEquals(ContainedIn.class, "container", containerId));
        }

        @Override
        public Item[] getArray() {
            return super.getArray();
        }

        @Override
        protected Item addObject( Entity e ) {
            log.info("add item:" + e);
            Item item = new Item(e);

            // The view is attached to the grid before it is placed, so its translation is
            // grid-local.
            grid.attachChild(item.view);
            updateObject(item, e);

            return item;
        }

        @Override
        protected void updateObject( Item object, Entity e ) {
            log.info("update item:" + object);
            object.update();
        }

        @Override
        protected void removeObject( Item object, Entity e ) {
            log.info("remove item:" + object);
            // Removes both the view and the item's border from the grid.
            grid.detachChild(object.view);
            object.release();
        }
    }

    /**
     * All drags over this grid share one dragBorder, resized to the dragged item's type each time
     * a drag starts.
     */
    private class DragAndDropHandler implements DragAndDropListener {

        private ObjectBorder dragBorder;

        public DragAndDropHandler() {
            this.dragBorder = new ObjectBorder(1, 1);
        }

        /**
         * Returning null when no item lies under the contact point means no drag begins. The hit
         * Item is stored under "item" for onDragOver, onDrop and onDragDone to read.
         */
        public Draggable onDragDetected( DragEvent event ) {
            log.info("onDragDetected(" + event + ")");

            Vec3i slot = getCellLocation(event.getCollision().getContactPoint());
            log.info("hit cell:" + slot);
            Item hit = null;
            for( Item item : items.getArray() ) {
                if( item.contains(slot.x, slot.y) ) {
                    hit = item;
                    break;
                }
            }
            log.info("   hit:" + hit);
            if( hit == null )
                return null;

            grid.setGridColor(activeColor);

            event.getSession().set("item", hit);
            event.getSession().set("gridLocation", hit);

            // Resizing rebuilds the material, so the border starts each drag in itemColor.
            dragBorder.setSize(hit.view.getItemType());
            dragBorder.attach();
            return new ItemDraggable(event.getViewPort(), hit, dragBorder, event.getLocation());
        }

        public void onDragEnter( DragEvent event ) {
            log.info("+++++++ onDragEnter(" + event + ")");
            dragBorder.attach();
            grid.setGridColor(activeColor);
        }

        public void onDragExit( DragEvent event ) {
            log.info("------- onDragExit(" + event + ")");
            dragBorder.detach();
            grid.setGridColor(gridColor);
        }

        /**
         * The target slot comes from the dragged view's own position, rounded to the nearest slot,
         * not from the cursor. For example, a local position (45, −70) with a cellSize of 32 gives
         * slot (1, 2).
         */
        public void onDragOver( DragEvent event ) {
            log.info("onDragOver(" + event + ")");

            // Figure out where we are and position the border
            // indicator as needed.
            DragSession session = event.getSession();

            Item item = session.get("item", (Item)null);
            ItemType type = item.view.getItemType();

            Vec3i slot = getCellLocation(event.getCollision().getContactPoint());

            Vector3f loc = grid.worldToLocal(item.view.getWorldTranslation(), null);
            int xSlot = Math.round(loc.x / cellSize);
            int ySlot = Math.round(-loc.y / cellSize);

            boolean valid = true;
            // If the item doesn't fit inside the grid then it is invalid
            if( xSlot < 0 || ySlot < 0 ) {
                valid = false;
            } else if( xSlot + type.getXSlots() > containerWidth ) {
                valid = false;
            } else if( ySlot + type.getYSlots() > containerHeight ) {
                valid = false;
            }
            if( !valid ) {
                event.getSession().setDragStatus(DragStatus.NoTarget);
                return;
            }

            // Move the border indicator
            dragBorder.setPosition(xSlot, ySlot);

            // Now check for existing items in that position
            Item overlap = null;
            // The dragged item is skipped, so an item can be dropped over its own current slots.
            for( Item it : items.getArray() ) {
                if( it == item )
                    continue;
                if( it.intersects(xSlot, ySlot, type.getXSlots(), type.getYSlots())) {
                    overlap = it;
                    break;
                }
            }
            log.info("overlap:" + overlap);
            if( overlap == null ) {
                event.getSession().setDragStatus(DragStatus.ValidTarget);
            } else {
                event.getSession().setDragStatus(DragStatus.InvalidTarget);
            }
        }

        /**
         * Sends only the request, rounding the position the same way onDragOver does. The view
         * reaches its new place when the entity's ContainedIn changes and updateObject runs.
         */
        public void onDrop( DragEvent event ) {
            log.info("onDrop(" + event + ")");

            // Send the move action for the dropped slot to the containerItem.
            DragSession session = event.getSession();

            Item item = session.get("item", (Item)null);
            ItemType type = item.view.getItemType();

            Vec3i slot = getCellLocation(event.getCollision().getContactPoint());

            Vector3f loc = grid.worldToLocal(item.view.getWorldTranslation(), null);
            int xSlot = Math.round(loc.x / cellSize);
            int ySlot = Math.round(-loc.y / cellSize);

            boolean valid = true;

            if( valid ) {
                // And then we just submit a drop action to the target container
                containerItem.runAction("drop", item.entity.getId(), xSlot, ySlot);
            } else {
                event.getSession().setDragStatus(DragStatus.InvalidTarget);
            }
        }

        /**
         * Ends every drag by restoring the grid tint and hiding the indicator.
         */
        public void onDragDone( DragEvent event ) {
            log.info("onDragDone(" + event + ")");
            grid.setGridColor(gridColor);
            DragSession session = event.getSession();
            log.info(" status:" + session.getDragStatus() + "  drop target:" + session.getDropTarget());
            dragBorder.detach();
            if( session.getDropTarget() == null ) {
                // Means we did NOT move, so put the item back where its
                // current component says it belongs
                Item item = session.get("item", (Item)null);
                // DefaultDraggable left the view wherever it was released, so re-reading
                // ContainedIn snaps it back to its recorded slot.
                item.update();
            }
        }
    }

    /**
     * Moves the item's view with the cursor and recolors the shared drag border as the status
     * changes.
     */
    private class ItemDraggable extends DefaultDraggable {
        private Item item;
        private ObjectBorder border;

        public ItemDraggable( ViewPort viewPort, Item item, ObjectBorder border, Vector2f start ) {
            super(viewPort, item.view, start);
            if( item.view == null )
                throw new IllegalArgumentException("Item view is null:" + item);
            this.item = item;
            this.border = border;
        }

        @Override
        public void updateDragStatus( DragStatus status ) {
            log.info("updateDragStatus(" + status + ")");
            switch( status ) {
                case InvalidTarget:
                    // Other status change code might set the color back
                    // so having to keep repeatedly setting it here
                    border.material.setColor(invalidColor);
                    grid.setGridColor(activeColor);
                    break;
                case ValidTarget:
                    // Other status change code might set the color back
                    // so having to keep repeatedly setting it here
                    border.material.setColor(pendingColor);
                    grid.setGridColor(activeColor);
                    break;
                // Any other status, such as NoTarget, makes the border fully transparent and
                // restores the idle grid tint.
                default:
                    border.material.setColor(nullColor);
                    grid.setGridColor(gridColor);
            }
        }

        /**
         * The view stays where the drag left it; onDragDone or the next ContainedIn update puts it
         * in place.
         */
        @Override
        public void release() {
            // nothing special to do
        }
    }

    /**
     * Treats a press and release within 3 pixels as a click, and resolves the item from the last
     * cursor-motion collision.
     */
    private class ClickHandler extends DefaultCursorListener {

        private int contextButton = MouseInput.BUTTON_RIGHT;
        private float xDown;
        private float yDown;
        /**
         * Updated on every cursor move over the grid and stays null until the first move, so a
         * click before then does nothing.
         */
        private CollisionResult lastCollision;

        protected void click( CursorButtonEvent event, Spatial target, Spatial capture ) {
            // Only care if the context button was used
            if( event.getButtonIndex() != contextButton )
                return;

            log.info("Context popup:" + lastCollision);
            if( lastCollision == null )
                return;

            Vec3i slot = getCellLocation(lastCollision.getContactPoint());
            log.info("hit cell:" + slot);
            Item hit = null;
            for( Item item : items.getArray() ) {
                if( item.contains(slot.x, slot.y) ) {
                    hit = item;
                    break;
                }
            }
            log.info("   hit:" + hit);
            if( hit == null )
                return;

            // Existing popups are cleared before the item's action menu is requested from the
            // container view.
            parent.clearPopups();

            containerItem.runAction("itemActions", hit.entity.getId());
        }

        @Override    
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            // Remember the last collision for use by the context click
            lastCollision = event.getCollision();
        }

        @Override    
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if( event.getButtonIndex() == contextButton ) {
            }

            // Positions are recorded for any button, but click() ignores buttons other than
            // contextButton.
            if( event.isPressed() ) {
                xDown = event.getX();
                yDown = event.getY();
            } else {
                // Treat a release close to the press location as a click
                float x = event.getX();
                float y = event.getY();
                // For example, a press at (100, 200) and a release at (102, 201) counts as a
                // click, while a release at (104, 200) does not.
                if( Math.abs(x-xDown) < 3 && Math.abs(y-yDown) < 3 ) {
                    click(event, target, capture);
                }
            }
        }
    }
}
