/*
 * Keeps a live view of every entity that has both a ClaimArea and a SpawnPosition, through an
 * EntityContainer that turns each one into a Claim. Each Claim holds its owner, its x/z bounds and
 * an AreaField under claimRoot. getPerms refreshes the container and scans the claims for the
 * asked cell. update moves claimRoot opposite to the avatar's physics-grid cell origin, so the
 * fields sit in the same avatar-relative frame as the world view. initialize needs
 * GameSessionState and AvatarState to be present, and getPerms needs initialize to have run.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Node;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimPermissions;
import zenratia.es.OwnedBy;

/**
 *  Knows the placed property claims (ClaimArea centred on the claim's
 *  SpawnPosition) and what the local player may do inside them: only the
 *  owner may edit a claim's blocks.  Enabled, it shows each claim's area,
 *  blue where the player can edit and red where not.
 */
public class ClaimViewState extends BaseAppState {

    /**
     * Shared results of getPerms, so no permission object is allocated per query.
     */
    private static final ClaimPermissions ALL = new ClaimPermissions(true, true);
    private static final ClaimPermissions NONE = new ClaimPermissions(false, false);

    private EntityData ed;
    private EntityId avatarId;
    private ClaimContainer claims;
    /**
     * Fields are built here whether or not the state is enabled; enabling only hangs this node
     * under the scene root.
     */
    private Node claimRoot = new Node("claims");
    private VersionedReference<Vec3d> posRef;

    public ClaimViewState() {
        // Because jME only updates enabled states, while disabled the container is refreshed only
        // through getPerms.
        setEnabled(false);
    }

    /**
     *  The local player's permissions for the block at the world cell.
     */
    public ClaimPermissions getPerms( Vec3i worldCell ) {
        // Picks up claims added, changed or removed since the last refresh before scanning them.
        claims.update();
        for( Claim claim : claims.getArray() ) {
            // One foreign claim is enough to deny: if a cell lies in a claim the player owns and
            // in another they don't, the result is NONE.
            if( claim.contains(worldCell) && !claim.canEdit() ) {
                return NONE;
            }
        }
        return ALL;
    }

    @Override
    protected void initialize( Application app ) {
        // Claim.update reads ed and avatarId, so both are set before the container is started and
        // builds Claims for the entities already present.
        ed = getState(GameSessionState.class, true).getEntityData();
        avatarId = getState(AvatarState.class, true).getAvatarId();
        posRef = getState(AvatarState.class, true).createPositionReference();
        claims = new ClaimContainer(ed);
        claims.start();
    }

    @Override
    protected void cleanup( Application app ) {
        claims.stop();
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(claimRoot);
    }

    @Override
    protected void onDisable() {
        claimRoot.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        claims.update();
        if( posRef.update() ) {
            // Snaps the avatar position to the origin of its physics-grid cell, the same centre
            // that WorldViewState uses, so fields line up with the drawn cells.
            Vec3i center = zenratia.GameConstants.PHYSICS_GRID.cellToWorld(
                                zenratia.GameConstants.PHYSICS_GRID.worldToCell(posRef.get()));
            claimRoot.setLocalTranslation(-center.x, -center.y, -center.z);
        }
    }

    private class Claim {
        EntityId owner;
        Vec3i min;
        Vec3i max;
        AreaField field;

        Claim( Entity e ) {
            update(e);
        }

        void update( Entity e ) {
            // OwnedBy is not one of the container's components, so it is read directly from
            // EntityData; a claim without it has a null owner.
            OwnedBy ownedBy = ed.getComponent(e.getId(), OwnedBy.class);
            owner = ownedBy == null ? null : ownedBy.getOwner();
            ClaimArea area = e.get(ClaimArea.class);
            Vec3i center = e.get(SpawnPosition.class).getLocation().floor();
            // Size 5 around centre x 10 gives min 8 and max 12, five cells; size 4 gives 8 to 11,
            // one more cell below the centre than above.
            min = center.subtract(area.getSizeX() / 2, 0, area.getSizeZ() / 2);
            max = min.add(area.getSizeX() - 1, 0, area.getSizeZ() - 1);
            // Only the first update creates and attaches the field; later updates reshape and
            // recolour it.
            if( field == null ) {
                field = new AreaField(getApplication().getAssetManager(), min, max);
                claimRoot.attachChild(field);
            }
            field.setArea(min, max);
            field.setColor(canEdit() ? ColorRGBA.Blue : ColorRGBA.Red);
        }

        boolean canEdit() {
            // A null owner matches only a null avatarId.
            return Objects.equals(owner, avatarId);
        }

        boolean contains( Vec3i p ) {
            // The y range is ignored, so a claim covers its whole vertical column.
            return p.x >= min.x && p.x <= max.x && p.z >= min.z && p.z <= max.z;
        }
    }

    private class ClaimContainer extends EntityContainer<Claim> {
        ClaimContainer( EntityData ed ) {
            super(ed, ClaimArea.class, SpawnPosition.class);
        }

        @Override
        public Claim[] getArray() {
            // Redeclared so the enclosing state can call it on the container.
            return super.getArray();
        }

        @Override
        protected Claim addObject( Entity e ) {
            return new Claim(e);
        }

        @Override
        protected void updateObject( Claim claim, Entity e ) {
            claim.update(e);
        }

        @Override
        protected void removeObject( Claim claim, Entity e ) {
            // Detaches the removed claim's field from claimRoot.
            claim.field.removeFromParent();
        }
    }
}
