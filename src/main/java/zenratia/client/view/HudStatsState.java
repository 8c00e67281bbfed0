/*
 * Feeds the debug HUD with the avatar position, the column, tile and sedectile that hold it, a
 * smoothed speed, the queued and active counts of three job pools, the world seed and the game
 * time of day. It also shows a centred build header label. initialize creates each HUD value and
 * the references it polls, and update rewrites a value only when its source has changed. The
 * DebugHudState's enabled flag follows this state's own on initialize, enable and disable, and
 * cleanup turns it back on.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Node;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;
import com.simsilica.state.DebugHudState;
import com.simsilica.thread.JobState;

import zenratia.SystemInfo;
import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the display of position, velocity, job queue, time
 *  and other pieces of debug info in the DebugHudState.
 *
 */
public class HudStatsState extends BaseAppState
{
    static Logger log = LoggerFactory.getLogger(HudStatsState.class);
 
    private WorldTimeState timeState;
    private VersionedHolder<String> posText;
    private VersionedHolder<String> colText;
    private VersionedHolder<String> tileText;
    private VersionedHolder<String> xTileText;
    private VersionedHolder<String> velText;
    private VersionedHolder<String> timeOfDayText;
    private VersionedHolder<String> seedText;
    private Vec3d lastPos = new Vec3d();
    private VersionedReference<Vec3d> posRef;
 
    private JobsTracker regularJobs;
    private JobsTracker priorityJobs;
    private JobsTracker backgroundJobs;
    /**
     * The value last shown, so the speed text changes only when the average moves by more than
     * 0.001.
     */
    private double lastAverageVelocity;
    private double averageVelocity;
    /**
     * Weight of the running average: each frame's speed contributes 1/(samples+1) of the new
     * value.
     */
    private int samples = 10;    
    /**
     * Starts at -1 so the first update writes the time of day whenever the game time is
     * non-negative.
     */
    private long lastTime = -1;
 
    private Label tempHeader;
 
    public HudStatsState()
    {
    }
    
    
    @Override
    protected void initialize( Application app ) {
        // DebugHudState must already exist, and its visibility mirrors this state's.
        getState(DebugHudState.class).setEnabled(isEnabled());
 
        timeState = getState(WorldTimeState.class, true);
 
        posText = getState(DebugHudState.class).createDebugValue("Pos", DebugHudState.Location.Right);
        colText = getState(DebugHudState.class).createDebugValue("Col", DebugHudState.Location.Right);
        tileText = getState(DebugHudState.class).createDebugValue("Tile", DebugHudState.Location.Right);
        xTileText = getState(DebugHudState.class).createDebugValue("xTile", DebugHudState.Location.Right);
        seedText = getState(DebugHudState.class).createDebugValue("Seed", DebugHudState.Location.Right);
        velText = getState(DebugHudState.class).createDebugValue("Vel", DebugHudState.Location.Right);
        timeOfDayText = getState(DebugHudState.class).createDebugValue("GToD", DebugHudState.Location.Right);
 
        // Polled in update to detect position changes.
        posRef = getState(AvatarState.class).createPositionReference();
        
        // Labels and pool ids for three JobState instances looked up by those ids.
        regularJobs = new JobsTracker("Regular", "regularWorkers");
        priorityJobs = new JobsTracker("High", "priorityWorkers");
        backgroundJobs = new JobsTracker("Low", "backgroundWorkers");
        
        getState(DebugHudState.class).setEnabled(isEnabled());
        
        String buildDate = SystemInfo.getInstance().getBuildDate();
        // The header label is built once here, then attached and positioned in onEnable.
        tempHeader = new Label("Engine Test Build v" + buildDate + " - Graphics do not represent final quality.  <Press F1 for help>",
                               new ElementId("hud.label"));
    }
    
    @Override
    protected void cleanup( Application app ) {
        // cleanup leaves the debug HUD enabled, whatever this state's last enabled value was.
        getState(DebugHudState.class).setEnabled(true);
     }
    
    @Override
    protected void onEnable() {
        getState(DebugHudState.class).setEnabled(isEnabled());
        
        // Get the gui node we can attach to...
        Node gui = getState(GuiState.class, true).getGuiRoot();
        gui.attachChild(tempHeader);
        log.info("screenSize:" + getState(GuiState.class, true).getGuiSize());
 
        // center places the label, then its y is forced to 900. The edited vector is passed back
        // to setLocalTranslation so jME marks the transform for refresh.
        getState(GuiState.class).center(tempHeader);
        tempHeader.getLocalTranslation().y = 900;
        tempHeader.setLocalTranslation(tempHeader.getLocalTranslation());
 
        // The seed is read again from WorldViewState on each enable.
        seedText.updateObject(String.valueOf(getState(WorldViewState.class).getWorldSeed()));
    }
 
    @Override
    protected void onDisable() { 
        getState(DebugHudState.class).setEnabled(isEnabled());
        tempHeader.removeFromParent();
    }
 
    @Override
    public void update( float tpf ) {
        // The position text and cell ids change only when the reference reports a new version.
        if( posRef.update() ) {
            Vec3d pos = posRef.get();
            posText.updateObject(String.format("%.1f, %.1f, %.1f", pos.x, pos.y, pos.z));
            ColumnId colId = ColumnId.fromWorld(pos);
            colText.updateObject(String.valueOf(colId.getWorld(null)));
            TileId tileId = TileId.fromWorld(pos);
            tileText.updateObject(String.valueOf(tileId.getWorld(null)));
            SedectileId sedectileId = SedectileId.fromWorld(pos);
            xTileText.updateObject(String.valueOf(sedectileId.getWorld(null)));
        }
 
        // See what our current velocity is
        double dist = posRef.get().distanceSq(lastPos);
        lastPos.set(posRef.get());
        double vel = 0;
        if( dist > 0 )
            vel = Math.sqrt(dist) / tpf;
            
        // Running average with weight 10: starting from 0, a speed of 11 units/s gives 1.0 after
        // one frame.
        averageVelocity = ((averageVelocity * samples + vel) / (samples + 1));
        if( Math.abs(lastAverageVelocity - averageVelocity) > 0.001 ) {
            velText.updateObject(String.format("%.02f", averageVelocity));
            lastAverageVelocity = averageVelocity;
        }        
    
        regularJobs.update();
        priorityJobs.update();
        backgroundJobs.update();
 
        // Update the time of day display once per game minute
        long gameMinutes = (long)(timeState.getGameTime() / 60.0);
        if( gameMinutes != lastTime ) {
            lastTime = gameMinutes;
 
            timeOfDayText.updateObject(timeState.getWorldTime().asFullString());
        }
    }
 
    public static String timeToString( double time ) {
        // time is a fraction of a 12-hour span: 0.5 gives 360 minutes, formatted as "06:00", and
        // 1.0 gives "12:00".
        int minutes = (int)(time * 12 * 60);
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }
 
    private class JobsTracker
    {
        VersionedHolder<String> jobsText;
        VersionedReference<Integer> queuedRef;
        VersionedReference<Integer> activeRef;
 
        public JobsTracker( String name, String poolId ) {
            jobsText = getState(DebugHudState.class).createDebugValue(name, DebugHudState.Location.Right);
            JobState jobs = getState(poolId, JobState.class);
            queuedRef = jobs.createQueuedCountReference();
            activeRef = jobs.createActiveCountReference();
        }
 
        public void update() {
            // The text is rebuilt only when one of the count references reports a new version.
            if( queuedRef.update() || activeRef.update() ) {
                jobsText.updateObject("Queued:" + queuedRef.get() + " Active:" + activeRef.get());
            }
        } 
    }
}
