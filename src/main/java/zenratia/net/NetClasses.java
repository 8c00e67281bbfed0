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

import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;

/**
 *  Registers the classes that the game sends over the network with the jME
 *  Serializer.  The client and the server both call register() before they
 *  make their connection; a server sends its registrations to its clients.
 */
public class NetClasses {

    private static boolean registered;

    /**
     *  Registers the classes once per process.  Any java.io.Serializable class
     *  (entity ids, components, math types, cell arrays...) or enum that has
     *  no registration of its own is sent with Java serialization.
     */
    public static synchronized void register() {
        if( registered ) {
            return;
        }
        registered = true;
        Serializer.registerClass(java.io.Serializable.class, new JavaSerializer());
        // jME's own enum serializer can only read enums registered one by one
        Serializer.registerClass(Enum.class, new JavaSerializer());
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
            byte[] bytes = new byte[data.getInt()];
            data.get(bytes);
            try( ObjectInputStream in = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes))) ) {
                return (T)in.readObject();
            } catch( ClassNotFoundException e ) {
                throw new IOException("Error reading object", e);
            }
        }

        @Override
        public void writeObject( ByteBuffer buffer, Object object ) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try( ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes)) ) {
                out.writeObject(object);
            }
            buffer.putInt(bytes.size());
            buffer.put(bytes.toByteArray());
        }
    }
}
