package zenratia.fabric;

import com.simsilica.mblock.CellArray;

/**
 *  A width x height grid of swatch stacks.  Each column (x, y) holds up
 *  to 'layers' cell values from the bottom (z = 0) up with no gaps, so a 0
 *  ends the column.  Designs added with addCells() are stacked on top of
 *  what is already there, the way worn clothing is layered.
 */
public class ClothingAccumulator {

    private int width;
    private int height;
    private int layers;
    private CellArray cells;

    public ClothingAccumulator( int width, int height, int layers ) {
        this.width = width;
        this.height = height;
        this.layers = layers;
        this.cells = new CellArray(width, height, layers);
    }

    public int getSizeX() {
        return width;
    }

    public int getSizeY() {
        return height;
    }

    public CellArray getCells() {
        return cells;
    }

    public void clear() {
        cells.clear();
    }

    /**
     *  Returns the number of swatches stacked at x, y.
     */
    public int getLayer( int x, int y ) {
        // Counts up to the first 0. Cells above a 0 are never looked at, which is why columns must
        // stay gapless.
        int layer = 0;
        while( layer < layers && cells.getCell(x, y, layer) != 0 ) {
            layer++;
        }
        return layer;
    }

    /**
     *  Stacks the value on top of the column.  Returns the value when it
     *  was added or 0 when the column is already full.
     */
    public int addValue( int x, int y, int value ) {
        int layer = getLayer(x, y);
        // When the column is full the value is dropped, and the 0 return tells the caller.
        if( layer >= layers ) {
            return 0;
        }
        // Writing at the first free layer keeps the column without gaps.
        cells.setCell(x, y, layer, value);
        return value;
    }

    /**
     *  Removes the top swatch of the column and returns its value, or 0
     *  if the column was empty.
     */
    public int removeSwatch( int x, int y ) {
        int layer = getLayer(x, y);
        if( layer == 0 ) {
            return 0;
        }
        // The top swatch sits at layer - 1. Zeroing only that cell leaves the rest of the column
        // gapless.
        int result = cells.getCell(x, y, layer - 1);
        cells.setCell(x, y, layer - 1, 0);
        return result;
    }

    /**
     *  Stacks every column of the source on top of this one's through addValue().
     */
    public void addCells( CellArray source ) {
        // Only the overlap of the two grids is used; source columns beyond width or height are
        // ignored.
        int sx = Math.min(width, source.getSizeX());
        int sy = Math.min(height, source.getSizeY());
        for( int x = 0; x < sx; x++ ) {
            for( int y = 0; y < sy; y++ ) {
                for( int z = 0; z < source.getSizeZ(); z++ ) {
                    int value = source.getCell(x, y, z);
                    // A 0 ends the source column, and anything above it is skipped.
                    if( value == 0 ) {
                        break;
                    }
                    // Values that no longer fit are dropped. For example, with 3 layers, 2 already
                    // here and 2 in the source, only the first source value lands.
                    addValue(x, y, value);
                }
            }
        }
    }

    /**
     *  Repaints every column into the painter.
     */
    public void paint( ClothingPainter painter ) {
        for( int x = 0; x < width; x++ ) {
            for( int y = 0; y < height; y++ ) {
                paint(painter, x, y);
            }
        }
    }

    /**
     *  Clears the painter's cell x, y and paints the column's swatches
     *  over it from the bottom up.
     */
    public void paint( ClothingPainter painter, int x, int y ) {
        // Clearing first stops swatches from an earlier paint from showing through.
        painter.clearCell(x, y);
        for( int z = 0; z < layers; z++ ) {
            int value = cells.getCell(x, y, z);
            if( value == 0 ) {
                break;
            }
            FabricType fabric = FabricTypeIndex.get(FabricUtils.toFabric(value));
            SwatchShape shape = SwatchShapeIndex.get(FabricUtils.toShape(value));
            // Indexes unknown to either index are skipped, but the layers above them still paint.
            if( fabric != null && shape != null ) {
                fabric.paint(painter, x, y, shape);
            }
        }
    }
}
