/*
 * Owns a ModManager. At initialize it loads built-in resource mods and any *.mod.json files found
 * in the client-mods directory, then binds session, world, system and view objects as script
 * globals before starting the manager. Afterwards update() polls the file-loaded mods about once
 * per refreshInterval seconds and reloads any that changed. GameSessionState, GameSystemsState,
 * EnvironmentState, WorldTimeState and ShellState must already be attached, because each is
 * fetched with failOnMiss set.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.util.SafeArrayList;
import com.simsilica.mod.FileModPack;
import com.simsilica.mod.ModManager;
import com.simsilica.state.GameSystemsState;

import java.io.File;

import zenratia.client.view.EnvironmentState;
import zenratia.client.view.ShellState;
import zenratia.client.view.WorldTimeState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientModManagerState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClientModManagerState.class);
    
    /**
     * This is a relative path, resolved against the process working directory.
     */
    private File modRoot = new File( "client-mods" );    
    private ModManager modManager;
    /**
     * Iterated through getArray() in checkMods, which walks the list's backing array.
     */
    private SafeArrayList<FileModPack> fileMods = new SafeArrayList<>(FileModPack.class);
    private float refreshInterval = 1;
    private float nextUpdate;
 
    public ClientModManagerState() {
        modManager = new ModManager();
    }
 
    public ModManager getModManager() {
        return modManager;
    }

    /**
     * Only entries directly inside modRoot are checked, and the suffix match ignores case, so
     * "Sky.MOD.JSON" loads too. This runs only from initialize, so files added later are never
     * tracked.
     */
    protected void loadModFiles() {
        File[] files = modRoot.listFiles();
        for( File f : files ) {
            if( f.getName().toLowerCase().endsWith(".mod.json") ) {
                fileMods.add(modManager.loadModPack(f));
            }
        }
    }

    @Override
    protected void initialize( Application app ) {
        GameSessionState session = getState( GameSessionState.class, true );
 

        // Load up the base stuff like 'include' and the core game APIs.
        modManager.loadFromResource( "/zenratia/base-includes.json" );
        modManager.loadFromResource( "/zenratia/base-apis.json" );
        modManager.loadFromResource( "/zenratia/base-time-api.json" );

        modManager.loadFromResource( "/zenratia/logging/client-log.json" );

        // Load up our known dev mods.
        modManager.loadFromResource( "/client-mods/standard-environment.json" );
                
        if( modRoot.exists() ) {
            // Search for *.mod.json files and load them.  They are
            // checked for changes in update().
            loadModFiles();
        }
        
        // Bind some important info for our scripts
        modManager.setGlobalBinding( "gameSession", session.getGameSession() );
        modManager.setGlobalBinding( "world", session.getWorld() );
        modManager.setGlobalBinding( "entityData", session.getEntityData() );
        modManager.setGlobalBinding( "timeSettings", session.getTimeSettings() );
        modManager.setGlobalBinding( "gameSystems", getState( GameSystemsState.class, true ).getGameSystemManager() );
        modManager.setGlobalBinding( "env", getState( EnvironmentState.class, true ) );
        modManager.setGlobalBinding( "worldTime", getState( WorldTimeState.class, true ) );
        modManager.setGlobalBinding( "clientShell", getState( ShellState.class, true ).getClientShell() );
        
        // Runs only after every resource, file mod and global binding above is in place.
        modManager.initialize();
    }

    @Override
    protected void cleanup( Application app ) {
        // Ends the manager started in initialize.
        modManager.terminate();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    } 

    @Override    
    public void update( float tpf ) {
        // Time accumulates until it strictly exceeds the interval, then resets to zero, dropping
        // any remainder. For example, tpf 0.4 gives 0.4, 0.8, then 1.2, which triggers a check.
        nextUpdate += tpf;
        if( nextUpdate > refreshInterval ) {
            nextUpdate = 0;
            checkMods();
        }
    }
    
    protected void checkMods() {
        for( FileModPack mod : fileMods.getArray() ) {
            // Only mods loaded from files are polled; resource-loaded mods are never reloaded
            // here.
            if( mod.hasChanged() ) {
                log.info("Reloading:" + mod);
                mod.reload();
            }           
        }
    }
}
