package zenratia.fabric;

/**
 *  Packs and unpacks the clothing cell values: the swatch shape index
 *  in the upper 16 bits and the fabric type index in the lower 16 bits.
 *  Fabric index 0 is never a real fabric, so a filled cell is never 0.
 */
public class FabricUtils {

    public static int toFabric( int cell ) {
        return cell & 0xffff;
    }

    public static int toShape( int cell ) {
        return cell >>> 16;
    }

    /**
     * For example, toCell(2, 5) = 0x20005. toShape uses >>>, so shapes up to 0xffff come back
     * non-negative.
     */
    public static int toCell( int shape, int fabric ) {
        return (shape << 16) | (fabric & 0xffff);
    }
}
