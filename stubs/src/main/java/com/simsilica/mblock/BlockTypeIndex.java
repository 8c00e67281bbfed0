/* Stand-in for com.simsilica.mblock.BlockTypeIndex (not the real library): a small fixed block registry. */
package com.simsilica.mblock;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.geom.MaterialType;

import java.util.ArrayList;
import java.util.List;

/**
 *  The block types by id.  Id 0 is empty (air) and has no type.  Each base has a
 *  "cube" shape; some also have a "slab" shape with two variants (bottom and top half).
 *  Material names match the entries of /materials.mset.
 */
public class BlockTypeIndex {

    private static final BlockType[] types;

    static {
        List<BlockType> list = new ArrayList<>();
        list.add(null);
        Vec3d zero = new Vec3d(0, 0, 0);
        Vec3d one = new Vec3d(1, 1, 1);
        for( String base : new String[] { "dirt", "grass", "stone", "sand", "wood", "planks", "glass", "leaves", "brick" } ) {
            list.add(new BlockType(new BlockName(base, "cube"), new MaterialType(base), zero, one, true));
        }
        for( String base : new String[] { "stone", "planks", "brick" } ) {
            list.add(new BlockType(new BlockName(base, "slab"), new MaterialType(base), zero, new Vec3d(1, 0.5, 1), true));
            list.add(new BlockType(new BlockName(base, "slab"), new MaterialType(base), new Vec3d(0, 0.5, 0), one, true));
        }
        types = list.toArray(new BlockType[0]);
    }

    /**
     *  Returns the type for the id, or null for 0 and unknown ids.
     */
    public static BlockType get( int type ) {
        return type > 0 && type < types.length ? types[type] : null;
    }

    /**
     *  All types indexed by id; entry 0 is null.
     */
    public static BlockType[] getTypes() {
        return types;
    }

    /**
     *  Returns the id of the first type with the name, or -1.
     */
    public static int findType( BlockName name ) {
        for( int i = 1; i < types.length; i++ ) {
            if( types[i].getName().equals(name) ) {
                return i;
            }
        }
        return -1;
    }
}
