/*
 * Shows the avatar's containers as 3D views in the perspective GUI layer, and answers fly-over and
 * prompt-placement queries for them. initialize pulls the session, entity data, geometry factory
 * and avatar id from other states and builds a scaled root node. onEnable attaches that root,
 * registers the fly-over hit function and the prompt location function, starts watching the
 * avatar's Holding component and starts the container set. Each update polls the container set,
 * which keeps one ContainerView per container inside the avatar, and then polls the hand watcher.
 * Item views are cached by entity id, and a hand icon overlay follows whichever cached view
 * matches the held item.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.view.AvatarState;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.Holding;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ContainerViewState.class);

    private GameSession gameSession;
    private EntityData ed;
    private Node containerRoot;
    private GeometryFactory geomFactory;

    /**
     * Set once in initialize and used twice: as the filter value for the avatar's containers and
     * as the entity watched for Holding.
     */
    private EntityId avatarId;

    private PlayerContainers playerContainers;
    /**
     * Item views are created only by getItemView(Entity) and are keyed by entity id, so each
     * entity gets at most one view under containerRoot.
     */
    private Map<EntityId, ItemView> itemViews = new HashMap<>();

    private FlyOverFunction flyOverFunction = new FlyOverFunction();
    private LocationFunction locationFunction = new LocationFunction();

    /**
     * Bound in initialize, so it stays null until then and getGuiLocation returns null before
     * that.
     */
    private Function<Vector3f,Vector3f> worldToUi;

    /**
     * Exists only between onEnable and onDisable; it is rebuilt on each enable around a fresh
     * watch of the avatar.
     */
    private Holder mainHand;

    /**
     * Starts disabled, so nothing is attached or watched until something enables the state.
     */
    public ContainerViewState() {
        setEnabled(false);
    }

    public Vector3f getGuiLocation( Vector3f world ) {
        return worldToUi == null ? null : worldToUi.apply(world);
    }

    protected EntityData getEntityData() {
        return ed;
    }

    protected GeometryFactory getGeomFactory() {
        return geomFactory;
    }

    protected GameSession getGameSession() {
        return gameSession;
    }

    /**
     * Lookup only: returns null when no view has been built for the id yet, unlike the Entity
     * overload.
     */
    public ItemView getItemView( EntityId entityId ) {
        return itemViews.get(entityId);
    }

    /**
     * Returns the cached view or builds one, attaches it under containerRoot and caches it. This
     * uses mainHand, so it needs the state to be enabled.
     */
    public ItemView getItemView( Entity entity ) {
        ItemView result = itemViews.get(entity.getId());
        if( result != null ) {
            return result;
        }
        result = new ItemView(this, entity);
        EntityId id = entity.getId();
        containerRoot.attachChild(result);
        itemViews.put(id, result);
        // The held item may be known before its view exists, because Holder only finds views that
        // are already cached; this hands the overlay to the view once it is built.
        if( mainHand.isHolding(id) ) {
            mainHand.setItemView(result);
        }
        return result;
    }

    public void clearPopups() {
        getState(FlyOverState.class).clear();
        getState(UserPromptState.class).clear();
    }

    /**
     * Returns the axis indices (0=x, 1=y, 2=z) ordered from largest to smallest size. Example:
     * size (3,1,2) takes x>y, x>z, then y<=z and gives [0,2,1]. Ties fall to the later axis first,
     * so (1,1,1) gives [2,1,0].
     */
    protected int[] sortAxes( Vec3d size ) {
        int[] result = new int[3];
        if( size.x > size.y ) {
            if( size.x > size.z ) {
                result[0] = 0;
                if( size.y > size.z ) {
                    result[1] = 1;
                    result[2] = 2;
                } else {
                    result[1] = 2;
                    result[2] = 1;
                }
            } else {
                result[0] = 2;
                result[1] = 0;
                result[2] = 1;
            }
        } else {
            if( size.y > size.z ) {
                result[0] = 1;
                if( size.x > size.z ) {
                    result[1] = 0;
                    result[2] = 2;
                } else {
                    result[1] = 2;
                    result[2] = 0;
                }
            } else {
                result[0] = 2;
                result[1] = 1;
                result[2] = 0;
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initialize( Application app ) {

        getState(PlayerMenuState.class).addSubmenu("Inventory", this);
        // The method reference binds to the PerspectiveGuiState instance fetched at this point.
        worldToUi = getState(PerspectiveGuiState.class)::getGuiLocation;

        // The true flag makes getState fail instead of returning null, so these states must be
        // attached before this one initializes.
        gameSession = getState(GameSessionState.class, true).getGameSession();
        ed = getState(GameSessionState.class, true).getEntityData();
        geomFactory = getState(GameSessionState.class, true).getModelGeometryFactory();
        this.avatarId = getState(AvatarState.class, true).getAvatarId();

        this.containerRoot = new Node("containerRoot");
        // Child container and item views inherit this factor of 5 on top of their own transforms.
        containerRoot.setLocalScale(5);

        // Built here but only begins tracking entities in onEnable's start(), and stops in
        // onDisable.
        this.playerContainers = new PlayerContainers(ed, avatarId);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getState(PerspectiveGuiState.class).getRoot().attachChild(containerRoot);
        getState(FlyOverState.class).addHitFunction(flyOverFunction);
        getState(UserPromptState.class).setLocationFunction(locationFunction);
        // The Holder constructor already read Holding once. The update call that follows applies
        // any changes that are already pending on the new watch.
        this.mainHand = new Holder(ed.watchEntity(avatarId, Holding.class));
        mainHand.update();
        playerContainers.start();
    }

    @Override
    protected void onDisable() {
        // release() drops the watch and removes the hand overlay from the held view before the
        // reference is cleared.
        mainHand.release();
        mainHand = null;
        getState(FlyOverState.class).removeHitFunction(flyOverFunction);
        getState(UserPromptState.class).clearLocationFunction(locationFunction);
        playerContainers.stop();
        containerRoot.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // Containers are refreshed before the hand, so views created this frame can pick up the
        // overlay in the same update.
        playerContainers.update();
        mainHand.update();
    }

    /**
     * Walks from the given spatial up through its parents and returns the id from the first one
     * carrying "oid" user data, or null if none does.
     */
    protected EntityId getEntityId( Spatial spatial ) {
        for( Spatial s = spatial; s != null; s = s.getParent() ) {
            Long val = s.getUserData("oid");
            if( val != null ) {
                return new EntityId(val.longValue());
            }
        }
        return null;
    }

    /**
     * Same walk as getEntityId but returns the tagged spatial itself. FlyOverFunction passes that
     * spatial to getEntityId, which then reads its id straight away.
     */
    protected Spatial getEntitySpatial( Spatial spatial ) {
        for( Spatial s = spatial; s != null; s = s.getParent() ) {
            Long val = s.getUserData("oid");
            if( val != null ) {
                return s;
            }
        }
        return null;
    }

    private class LocationFunction implements Function<EntityId, Vector3f> {
        @Override
        public Vector3f apply( EntityId id ) {
            // Items with a view are placed at their projected world position. Anything else falls
            // back to the current cursor position with z 100.
            ItemView result = itemViews.get(id);
            if( result == null ) {
                Vector2f pos = getApplication().getInputManager().getCursorPosition();
                return new Vector3f(pos.x, pos.y, 100f);
            }
            return getState(PerspectiveGuiState.class).getGuiLocation(result.getWorldTranslation());
        }
    }

    private class FlyOverFunction implements Function<Vector2f, String> {

        @Override
        public String apply( Vector2f pos ) {

            // We ignore anything that is under the GUI
            CollisionResults results = new CollisionResults();
            // A hit on the 2D GUI blocks the perspective pick, so nothing shows through a panel.
            int count = getState(GuiState.class).pickScreen(pos, results);
            if( count > 0 ) {
                return null;
            }

            PerspectiveGuiState gui = getState(PerspectiveGuiState.class);
            Ray ray = gui.getPerspectiveRay(pos);
            if( ray == null ) {
                return null;
            }

            results = new CollisionResults();
            count = gui.getRoot().collideWith(ray, results);
            if( count == 0 ) {
                return null;
            }

            CollisionResult closest = results.getClosestCollision();
            // The closest geometry is usually part of a larger model, so the search climbs to the
            // spatial tagged with an entity id.
            Spatial hitSpatial = getEntitySpatial(closest.getGeometry());
            EntityId hit = getEntityId(hitSpatial);
            log.info("Closest:" + hit);
            if( hit == null ) {
                return null;
            }

            // When the hit is one of the avatar's containers, the contact point picks out the item
            // inside it. A point with no item there gives null and no fly-over.
            ContainerView container = playerContainers.getObject(hit);
            if( container != null ) {
                // Try to map the entity further in the container
                hit = container.getEntityId(closest.getContactPoint());
            }
            if( hit == null ) {
                return null;
            }
            if( container != null ) {
                // Uses the item's own model so its cached "objectName" user data takes priority
                // over the container's.
                hitSpatial = container.getEntityView(closest.getContactPoint()).getModel();
            }
            if( hitSpatial != null ) {
                String objectName = hitSpatial.getUserData("objectName");
                if( objectName != null ) {
                    return objectName;
                }
            }

            // Fallback order when no name is cached on the model: ObjectName component, then Name
            // component, then the id's string form, so a non-null result is always returned here.
            log.warn("No cached object name for:" + hit + "  hitSpatial:" + hitSpatial);
            ObjectName on = ed.getComponent(hit, ObjectName.class);
            if( on != null ) {
                return on.getName(ed);
            }
            Name n = ed.getComponent(hit, Name.class);
            if( n != null ) {
                return n.getName();
            }
            return String.valueOf(hit);
        }
    }

    private class PlayerContainers extends EntityContainer<ContainerView> {

        public PlayerContainers( EntityData ed, EntityId player ) {
            // Only entities with all three components belong to the set, so containers without
            // volume data are not shown.
            super(ed, ContainedIn.class, ObjectVolume.class, ContainerVolume.class);
            // Keeps only entities whose ContainedIn.container equals the avatar, which are the
            // containers the player carries directly.
            setFilter(Filters.fieldEquals(ContainedIn.class, "container", player));
        }

        @Override
        protected ContainerView addObject( Entity e ) {
            log.info("add container:" + e);
            ContainerView view = new ContainerView(ContainerViewState.this, ed, e);
            updateObject(view, e);
            // New views are placed 10 units in from the left and pushed up by their item size plus
            // 10.
            view.setPosition(10, view.getItemSize().y + 10);
            return view;
        }

        @Override
        protected void updateObject( ContainerView object, Entity e ) {
            log.info("update container:" + object);
        }

        @Override
        protected void removeObject( ContainerView object, Entity e ) {
            log.info("remove container:" + object);
            // Releasing the view is the cleanup path when a container leaves the filtered set or
            // the set is stopped.
            object.release();
        }
    }

    /**
     * Tracks the avatar's Holding target and shows a right-hand icon overlay on the matching item
     * view.
     */
    private class Holder {

        private WatchedEntity entity;
        private EntityId itemId;
        private ItemView item;
        /**
         * One label is reused; it moves between views as the held item changes.
         */
        private Label icon = new Label("");

        public Holder( WatchedEntity entity ) {
            this.entity = entity;

            IconComponent ic = new IconComponent("Interface/right-hand.png");
            ic.setAlphaDiscard(0.1f);
            icon.setIcon(ic);

            updateHolding();
        }

        public void release() {
            entity.release();
            setItemView(null);
        }

        public boolean update() {
            // applyChanges returns true only when the watched entity changed, so the Holding
            // target is re-read only on change.
            if( entity.applyChanges() ) {
                updateHolding();
                return true;
            }
            return false;
        }

        public boolean isHolding( EntityId id ) {
            return Objects.equals(itemId, id);
        }

        protected void setItemId( EntityId itemId ) {
            // Ignores a repeat of the same id, including null to null, so the overlay is not
            // removed and re-added every change.
            if( Objects.equals(itemId, this.itemId) ) {
                return;
            }
            this.itemId = itemId;
            // Uses the id-only lookup, so an unbuilt view yields null here and getItemView(Entity)
            // attaches the overlay later.
            setItemView(getItemView(itemId));
        }

        protected void setItemView( ItemView item ) {
            // Views are compared by identity; the old view loses the icon before the new one gets
            // it.
            if( this.item == item ) {
                return;
            }
            if( this.item != null ) {
                // Clear the old
                log.info("Remove overlay from:" + this.item);
                this.item.removeOverlay(icon);
            }
            this.item = item;
            if( item != null ) {
                log.info("Add overlay to:" + item);
                item.addOverlay(icon);
            }
        }

        protected void updateHolding() {
            Holding holding = entity.get(Holding.class);
            // No Holding component means an empty hand, which clears the item id and the overlay.
            if( holding == null ) {
                setItemId(null);
            } else {
                setItemId(holding.getTarget());
            }
        }
    }
}
