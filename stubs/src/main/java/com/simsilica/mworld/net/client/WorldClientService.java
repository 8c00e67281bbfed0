/* Stand-in for com.simsilica.mworld.net.client.WorldClientService (not the real library): the server's world on the client. */
package com.simsilica.mworld.net.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.CellChangeEvent;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.transaction.CellEdit;

/**
 *  Reads the world from the server and keeps the leaves it has read, so that
 *  local edits (setLocalWorldCell()) stay until the next session.
 */
public class WorldClientService extends AbstractClientService implements World {

    private RmiClientService rmi;
    private final Map<LeafId, CellArray> leaves = new ConcurrentHashMap<>();
    private final Map<LeafId, CellArray> lights = new ConcurrentHashMap<>();
    private final List<CellChangeListener> listeners = new CopyOnWriteArrayList<>();

    public WorldClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.rmi = getService(RmiClientService.class);
    }

    protected World getDelegate() {
        World result = rmi.getRemoteObject(World.class);
        if( result == null ) {
            throw new IllegalStateException("No world from the server yet");
        }
        return result;
    }

    @Override
    public CellArray getLeaf( LeafId leafId ) {
        return leaves.computeIfAbsent(leafId, id -> getDelegate().getLeaf(id));
    }

    @Override
    public CellArray getLight( LeafId leafId ) {
        return lights.computeIfAbsent(leafId, id -> getDelegate().getLight(id));
    }

    @Override
    public CellArray getFluid( LeafId leafId ) {
        return getDelegate().getFluid(leafId);
    }

    @Override
    public float[] getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution ) {
        return getDelegate().getTerrainImage(tileId, type, resolution);
    }

    @Override
    public List<Vec3d> getTrees( TileId tileId, Resolution resolution ) {
        return getDelegate().getTrees(tileId, resolution);
    }

    @Override
    public int getWorldCell( Vec3d world ) {
        Vec3i loc = new Vec3i((int)Math.floor(world.x), (int)Math.floor(world.y), (int)Math.floor(world.z));
        LeafId leafId = LeafId.fromWorld(loc);
        Vec3i base = leafId.getWorld(null);
        return getLeaf(leafId).getCell(loc.x - base.x, loc.y - base.y, loc.z - base.z);
    }

    @Override
    public int getWorldLight( Vec3i world ) {
        LeafId leafId = LeafId.fromWorld(world);
        Vec3i base = leafId.getWorld(null);
        return getLight(leafId).getCell(world.x - base.x, world.y - base.y, world.z - base.z);
    }

    /**
     *  Sets the cell (a block type) on this client only, redoes the side masks
     *  of it and its neighbours in the leaf and tells the cell change listeners.
     *  Returns true if the cell changed.
     */
    public boolean setLocalWorldCell( Vec3i world, int type ) {
        LeafId leafId = LeafId.fromWorld(world);
        Vec3i base = leafId.getWorld(null);
        CellArray cells = getLeaf(leafId);
        int x = world.x - base.x;
        int y = world.y - base.y;
        int z = world.z - base.z;
        if( MaskUtils.getType(cells.getCell(x, y, z)) == type ) {
            return false;
        }
        cells.setCell(x, y, z, type);
        for( int i = Math.max(0, x - 1); i <= Math.min(LeafId.SIZE - 1, x + 1); i++ ) {
            for( int j = Math.max(0, y - 1); j <= Math.min(LeafId.SIZE - 1, y + 1); j++ ) {
                for( int k = Math.max(0, z - 1); k <= Math.min(LeafId.SIZE - 1, z + 1); k++ ) {
                    int value = cells.getCell(i, j, k);
                    if( MaskUtils.getType(value) != 0 ) {
                        cells.setCell(i, j, k, MaskUtils.setSideMask(value, MaskUtils.calculateSideMask(cells, i, j, k)));
                    }
                }
            }
        }
        CellEdit[] edits = { new CellEdit(new Vec3i(x, y, z), cells.getCell(x, y, z)) };
        CellChangeEvent event = new CellChangeEvent(leafId, edits, new CellEdit[0]);
        for( CellChangeListener l : listeners ) {
            l.cellChanged(event);
        }
        return true;
    }

    @Override
    public void addCellChangeListener( CellChangeListener listener ) {
        listeners.add(listener);
    }

    @Override
    public void removeCellChangeListener( CellChangeListener listener ) {
        listeners.remove(listener);
    }
}
