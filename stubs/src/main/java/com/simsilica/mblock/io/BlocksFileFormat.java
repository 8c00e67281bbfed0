/* Stand-in for com.simsilica.mblock.io.BlocksFileFormat (not the real library): a plain .blocks file format. */
package com.simsilica.mblock.io;

import com.simsilica.mblock.CellArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Reads and writes .blocks files: the header "BLOCKS" and a version int, then the
 *  cells and the lights, each as sizeX, sizeY, sizeZ ints followed by the values
 *  (x-major, then y, then z), all big-endian.  A missing lights array is written
 *  with size 0,0,0.
 */
public class BlocksFileFormat {

    private static final String HEADER = "BLOCKS";
    private static final int VERSION = 1;

    public static void writeBlocks( BlockObject blocks, File file ) throws IOException {
        try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))) ) {
            out.writeBytes(HEADER);
            out.writeInt(VERSION);
            writeArray(out, blocks.cells);
            writeArray(out, blocks.lights);
        }
    }

    /**
     *  Reads a .blocks file; the lights are only kept when readLights is true.
     */
    public static BlockObject readBlocks( File file, boolean readLights ) throws IOException {
        try( InputStream in = new FileInputStream(file) ) {
            return read(in, readLights);
        }
    }

    /**
     *  Loads the cells of a .blocks file from the classpath.
     */
    public static CellArray loadCellArray( String name ) throws IOException {
        String path = name.startsWith("/") ? name : "/" + name;
        InputStream in = BlocksFileFormat.class.getResourceAsStream(path);
        if( in == null ) {
            throw new FileNotFoundException("Resource not found:" + path);
        }
        try( InputStream closing = in ) {
            return read(closing, false).cells;
        }
    }

    private static BlockObject read( InputStream stream, boolean readLights ) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        byte[] header = new byte[HEADER.length()];
        in.readFully(header);
        if( !HEADER.equals(new String(header, "US-ASCII")) || in.readInt() != VERSION ) {
            throw new IOException("Not a .blocks file");
        }
        CellArray cells = readArray(in);
        CellArray lights = readArray(in);
        return new BlockObject(cells, readLights ? lights : null);
    }

    private static void writeArray( DataOutputStream out, CellArray array ) throws IOException {
        if( array == null ) {
            array = new CellArray(0);
        }
        out.writeInt(array.getSizeX());
        out.writeInt(array.getSizeY());
        out.writeInt(array.getSizeZ());
        for( int x = 0; x < array.getSizeX(); x++ ) {
            for( int y = 0; y < array.getSizeY(); y++ ) {
                for( int z = 0; z < array.getSizeZ(); z++ ) {
                    out.writeInt(array.getCell(x, y, z));
                }
            }
        }
    }

    private static CellArray readArray( DataInputStream in ) throws IOException {
        CellArray array = new CellArray(in.readInt(), in.readInt(), in.readInt());
        for( int x = 0; x < array.getSizeX(); x++ ) {
            for( int y = 0; y < array.getSizeY(); y++ ) {
                for( int z = 0; z < array.getSizeZ(); z++ ) {
                    array.setCell(x, y, z, in.readInt());
                }
            }
        }
        return array;
    }
}
