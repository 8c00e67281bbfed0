/*
 * Gives typed access to a user Preferences node. Setters write or remove keys and mark the state
 * dirty, and update() flushes the node to its backing store on the next frame after any change.
 * GameInfo is spread across four keys under a shared prefix, and EntityIds are stored as longs
 * under suffixed keys.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityId;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An application state that provides representational 
 *  access to the user configuration.
 */
public class ConfigurationState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConfigurationState.class);

    private Preferences root;
    private boolean invalid = false;

    public ConfigurationState() {
        // The node name is the package name plus ".configuration", so every instance shares one
        // user preferences node.
        String id = getClass().getPackage().getName() + ".configuration";
        root = Preferences.userRoot().node(id);
        log.info( "Config root:" + root );
    }

    public void set( String key, String value ) {
        if( value == null ) {
            // A null value deletes the key rather than storing anything.
            root.remove(key);
        } else {
            root.put( key, value );
        }
        invalid = true;
    }

    public void set( String key, EntityId value ) {
        // The ":entityId" suffix keeps entity keys apart from plain string keys of the same name;
        // getEntity appends the same suffix.
        key = key + ":entityId";
        if( value == null ) {
            root.remove(key);
        } else {
            root.putLong( key, value.getId() );
        }
        invalid = true;
    }

    /**
     * For key "last" this writes "last.worldDir" and "last.userId", plus
     * "last.userEntity:entityId" and "last.character:entityId" through the EntityId overload.
     */
    public void set( String key, GameInfo game ) {
        set( key + ".worldDir", game.worldDir);
        set( key + ".userId", game.userId);
        set( key + ".userEntity", game.userEntity );
        set( key + ".character", game.character );
    }

    public GameInfo getGameInfo( String key ) {
        // worldDir marks whether a game was saved; the remaining fields may still come back null.
        String worldDir = getString( key + ".worldDir", null );
        if( worldDir == null ) {
            return null;
        }
        GameInfo game = new GameInfo();
        game.worldDir = worldDir;
        game.userId = getString( key + ".userId", null );
        game.userEntity = getEntity( key + ".userEntity" );
        game.character = getEntity( key + ".character" );
        return game;
    }

    public String getString( String key, String def ) {
        return root.get(key, def);
    }

    public String getString( String key ) {
        return getString( key, null );
    }

    public EntityId getEntity( String key ) {
        key = key + ":entityId";
        // putLong stores the number as text, so this string lookup detects a missing key. A stored
        // -1 also reads back as null.
        if( getString( key, null ) == null ) {
            return null;
        }
        long id = root.getLong(key, -1);
        return id == -1 ? null : new EntityId(id);
    }

    protected void validate() {
        // The flag is cleared before syncing, so if sync throws, nothing retries until another set
        // call.
        invalid = false;
        try {
            root.sync();
        } catch( BackingStoreException e ) {
            throw new RuntimeException( "Error synching config", e );
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        // If it has been invalidated at some point then flush
        // to the backing store.
        if( invalid ) {
            validate();
        }
    }
}
