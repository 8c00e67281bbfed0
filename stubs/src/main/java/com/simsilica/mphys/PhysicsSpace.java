/* Stand-in for com.simsilica.mphys.PhysicsSpace (not the real library): a physics space that simulates nothing. */
package com.simsilica.mphys;

import com.simsilica.mathd.Grid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Holds rigid bodies by id in its bin index; this stand-in does not move them.
 */
public class PhysicsSpace<K, S> {

    private final Grid grid;
    private final BinIndex binIndex = new BinIndex();

    public PhysicsSpace( Grid grid ) {
        this.grid = grid;
    }

    public Grid getGrid() {
        return grid;
    }

    public BinIndex getBinIndex() {
        return binIndex;
    }

    /**
     *  The bodies of the space by id.
     */
    public class BinIndex {
        private final Map<K, RigidBody<K, S>> bodies = new ConcurrentHashMap<>();

        public void add( RigidBody<K, S> body ) {
            bodies.put(body.id, body);
        }

        public RigidBody<K, S> getRigidBody( K id ) {
            return bodies.get(id);
        }
    }
}
