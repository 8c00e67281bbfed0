package zenratia.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.FieldSerializer;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityChange;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

/**
 *  Registers the classes that the game sends over the network with the jME
 *  Serializer.  The client and the server both call register() before they
 *  make their connection; a server sends its registrations to its clients.
 */
public class NetClasses {

    /**
     * Read and set only inside the class lock of register().
     */
    private static boolean registered;

    /**
     *  Registers the classes once per process.  Serializable ones go with Java
     *  serialization, so that what they hold (such as the component of an
     *  EntityChange) needs no registration of its own.
     */
    public static synchronized void register() {
        if( registered ) {
            return;
        }
        // Set before registering, so a second call returns at once; if a registration throws,
        // later calls do not try again.
        registered = true;
        // A class sent over the network must be listed here or below, or the Serializer cannot
        // write it.
        Class[] serializable = {
            Class.class, float[].class,
            EntityId.class, EntityChange.class,
            Vec3i.class, Vec3d.class, Quatd.class,
            CellArray.class, CellArrayId.class, LeafId.class, TileId.class,
            Resolution.class, TerrainImageType.class,
            Option.class, PromptType.class,
            BlueprintData.class, ClothingData.class, BlockHit.class, ObjectHit.class
        };
        for( Class type : serializable ) {
            Serializer.registerClass(type, new JavaSerializer());
        }
        // FieldSerializer writes the public fields one by one, so these classes keep their public
        // no-argument constructors.
        Serializer.registerClass(FabricTypeData.class, new FieldSerializer());
        Serializer.registerClass(SwatchShapeData.class, new FieldSerializer());
    }

    /**
     *  Writes an object as deflated Java serialization bytes.
     */
    public static class JavaSerializer extends Serializer {

        public JavaSerializer() {
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T readObject( ByteBuffer data, Class<T> c ) throws IOException {
            // The data is a 4-byte length followed by that many deflated bytes; a length past the
            // end of the buffer throws BufferUnderflowException.
            byte[] bytes = new byte[data.getInt()];
            data.get(bytes);
            try( ObjectInputStream in = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes))) ) {
                // The class c is not checked; the object is returned as written.
                return (T)in.readObject();
            } catch( ClassNotFoundException e ) {
                // Wrapped so a caller sees only IOException.
                throw new IOException("Error reading object", e);
            }
        }

        @Override
        public void writeObject( ByteBuffer buffer, Object object ) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the stream finishes the deflater, so bytes.size() is read only after the try
            // block, or the compressed data would be cut short.
            try( ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes)) ) {
                out.writeObject(object);
            }
            // The buffer needs room for 4 + size bytes, or the put throws BufferOverflowException.
            buffer.putInt(bytes.size());
            buffer.put(bytes.toByteArray());
        }
    }
}
