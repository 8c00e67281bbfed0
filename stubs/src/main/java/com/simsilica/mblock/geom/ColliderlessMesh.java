/* Stand-in for com.simsilica.mblock.geom.ColliderlessMesh (not the real library): a block mesh with no physics collider. */
package com.simsilica.mblock.geom;

import com.jme3.scene.Mesh;

/**
 *  A mesh built by the geometry factory for objects that have no physics collider of
 *  their own (models).  It still takes part in scene picking like any mesh.
 */
public class ColliderlessMesh extends Mesh {
}
