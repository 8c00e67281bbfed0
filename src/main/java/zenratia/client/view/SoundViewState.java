package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioKey;
import com.jme3.audio.AudioNode;
import com.jme3.audio.Listener;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.Filters;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.state.DebugHudState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.es.SoundInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client app state that plays positional sounds for entities with SoundInfo and SpawnPosition in
 * the cells around the avatar. Audio positions are relative to the current cell origin, and only
 * the top maxAudible sounds by priority are actually playing.
 */
public class SoundViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(SoundViewState.class);

    private WorldViewState worldState;
    private EntityData ed;
    private VersionedReference<Vec3d> posRef;
    private AvatarState avatar;
    private Grid grid = GameConstants.PHYSICS_GRID;

    private Node soundRoot;

    /**
     * The y of -10000 makes sure the first real position counts as a cell change, though
     * initialize forces the update anyway.
     */
    private Vec3i centerCell = new Vec3i(0, -10000, 0);
    private Vec3i centerWorld;

    /**
     * Only x and z are tracked here, so vertical cell changes never rebuild the entity filter.
     */
    private Vec3i soundCenter = new Vec3i();
    /**
     * A radius of 1 watches a 3x3 block of cells around the avatar.
     */
    private int soundGridRadius = 1;
    private ComponentFilter[][] gridFilters;

    private TimeSource timeSource;
    private SoundContainer sounds;

    private VersionedHolder<String> soundCount;
    private VersionedHolder<String> audibleCount;

    private VersionedReference<Boolean> muteRef;
    private VersionedReference<Double> ambientVolumeRef;
    private VersionedReference<Double> effectsVolumeRef;

    private Listener originalListener;
    /**
     * This state installs its own listener so the ears can sit in cell-relative space. cleanup
     * puts back the original one.
     */
    private Listener ears = new Listener();

    // Only the highest priority sounds are actually played
    private int maxAudible = 5;

    @Override
    protected void initialize(Application app) {
        this.ed = getState(GameSessionState.class).getEntityData();
        this.timeSource = getState(GameSessionState.class).getTimeSource();

        this.soundRoot = new Node("soundRoot");

        worldState = getState(WorldViewState.class, true);
        avatar = getState(AvatarState.class, true);

        muteRef = getState(GameSettingsState.class, true).createMuteReference();
        ambientVolumeRef = getState(GameSettingsState.class, true).createAmbientVolumeReference();
        effectsVolumeRef = getState(GameSettingsState.class, true).createEffectsVolumeReference();

        DebugHudState debug = getState(DebugHudState.class);
        if( debug != null ) {
            soundCount = debug.createDebugValue("Sounds", DebugHudState.Location.Right);
        }

        sounds = new SoundContainer(ed);

        originalListener = app.getListener();
        // Must run before updateViewPosition so that centerWorld is set before any ear or sound
        // position is computed from it.
        app.getAudioRenderer().setListener(ears);

        this.posRef = getState(AvatarState.class).createPositionReference();
        updateViewPosition(posRef.get(), true);
    }

    @Override
    protected void cleanup(Application app) {
        app.getAudioRenderer().setListener(originalListener);
        DebugHudState debug = getState(DebugHudState.class);
        if( debug != null ) {
            debug.removeDebugValue("Sounds");
        }
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(soundRoot);
        sounds.start();
    }

    @Override
    protected void onDisable() {
        soundRoot.removeFromParent();
        sounds.stop();
    }

    @Override
    public void update( float tpf ) {

        boolean resetPriorities = false;
        if( posRef.update() ) {
            updateViewPosition(posRef.get(), false);

            // Make sure the ears follow
            Vec3d loc = avatar.getEyePosition().subtract(centerWorld);
            ears.setLocation(loc.toVector3f());

            // Need to reset priorities after this one
            resetPriorities = true;
        }
        // Facing is updated every frame because the camera can turn without the position reference
        // changing.
        ears.setRotation(avatar.getCameraFacing().toQuaternion());

        // Conditionally update
        boolean volumeChanged = false;
        // Both references are polled every frame so their versions are consumed, even when one
        // change is enough to trigger resetVolume.
        if( muteRef.update() ) {
            volumeChanged = true;
        }
        if( effectsVolumeRef.update() ) {
            volumeChanged = true;
        }
        if( sounds.update() ) {
            // If any sounds were added or removed then
            // we should reset which ones are audible
            resetPriorities = true;
        }

        // See if anything has fizzled while our back was turned
        Vec3d pos = posRef.get();
        // Attenuation changes as the listener moves, so any change over 0.001 reorders the
        // priorities and refreshes the volumes.
        for( SoundView view : sounds.getArray() ) {
            if( view.calculateAttenuation(pos) ) {
                resetPriorities = true;
                volumeChanged = true;
            }
        }

        // Ok, adjust as needed
        if( volumeChanged ) {
            resetVolume();
        }
        if( resetPriorities ) {
            resetPriorities();
        }

        // Debug
        if( soundCount != null ) {
            soundCount.setObject(String.valueOf(sounds.size()));
        }
    }

    /**
     * With forceUpdate false, this does nothing while the avatar stays in the same cell. When the
     * cell changes, all relative coordinates are rebased to the new cell origin; with forceUpdate
     * the sound filter is set too.
     */
    protected void updateViewPosition( Vec3d center, boolean forceUpdate ) {
        Vec3i newCenter = grid.worldToCell(center);
        if( !forceUpdate && newCenter.equals(centerCell) ) {
            return;
        }
        centerCell.set(newCenter);

        this.centerWorld = grid.cellToWorld(centerCell);
        log.info("centerWorld:" + centerWorld);

        // Just refresh the relative coordinates for all of the sound views
        resetRelativeCoordinates();

        if( forceUpdate || soundCenter.x != centerCell.x || soundCenter.z != centerCell.z ) {
            soundCenter.x = centerCell.x;
            soundCenter.z = centerCell.z;

            // Need to recalculate the sound filter
            resetSoundFilter();
        }
    }

    protected void resetRelativeCoordinates() {
        for( SoundView view : sounds.getArray() ) {
            view.updateRelativePosition();
        }
    }

    /**
     * Builds an OR of binId equality filters over a (2r+1)x(2r+1) block of cells in x and z, with
     * y fixed at 0. With r=1 that is 9 ids. Changing the filter makes the container add or remove
     * SoundViews.
     */
    protected void resetSoundFilter() {
        int size = soundGridRadius * 2 + 1;
        this.gridFilters = new ComponentFilter[size][size];

        int index = 0;
        ComponentFilter[] filters = new ComponentFilter[size*size];

        int xOffset = soundCenter.x - soundGridRadius;
        int zOffset = soundCenter.z - soundGridRadius;
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                long id = grid.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = com.simsilica.es.Filters.fieldEquals(SpawnPosition.class, "binId", id);
                gridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }
        long start = System.nanoTime();
        sounds.setFilter(com.simsilica.es.Filters.or(SpawnPosition.class, filters));
        long end = System.nanoTime();
    }

    /**
     * Returns 0 when muted or before the references exist. Otherwise it maps the 0 to 100 setting
     * to 0 to 1, so 75 becomes 0.75.
     */
    protected double getEffectsVolume() {
        if( muteRef == null || effectsVolumeRef == null ) {
            return 0;
        }
        if( muteRef.get() ) {
            return 0;
        }
        // Else using the value
        return effectsVolumeRef.get() / 100.0;
    }

    protected void resetVolume() {
        for( SoundView view : sounds.getArray() ) {
            view.resetVolume();
        }
    }

    private SoundSort soundSort = new SoundSort();

    /**
     * The list is sorted by descending priority. The first maxAudible entries are made audible and
     * the rest are stopped. setAudible only acts on a real change, so sounds that stay in the top
     * group are not restarted.
     */
    protected void resetPriorities() {
        if( log.isTraceEnabled() ) {
            log.trace("-------------resetPriorities()---------------");
        }

        // Recalculate prios and set which ones are
        // now audible.
        Collections.sort(prioritySounds, soundSort);

        // Recalc which ones are audible now
        for( int i = 0; i < prioritySounds.size(); i++ ) {
            SoundView view = prioritySounds.get(i);
            double vol = view.getEffectiveVolume(posRef.get());

            if( i < maxAudible ) {
                view.setAudible(true);
            } else {
                view.setAudible(false);
            }

            if( i < maxAudible ) {
                double dist = posRef.get().distance(view.worldPos);
                if( log.isTraceEnabled() ) {
                    log.trace( "[" + i + "]" + view.entity.getId() + " vol:" + vol + " att:" + view.attenuation
                               + "  effective:" + (vol*view.attenuation) + " audible:" + view.audible
                               + " dist:" + dist);
                }
            }
        }
    }

    private class SoundSort implements Comparator<SoundView> {
        @Override
        public int compare( SoundView s1, SoundView s2 ) {
            Vec3d pos = posRef.get();
            // The result is negated so the highest priority comes first.
            return -Double.compare(s1.getPriority(pos), s2.getPriority(pos));
        }
    }

    private class SoundView {
        private Entity entity;
        private AudioNode audio;

        private Spatial debugSpatial;

        private int useCount;
        private boolean dynamic;

        private SpawnPosition pos;
        private SoundInfo soundInfo;
        private int visibleCount;

        private Vec3d worldPos;

        // Audible means that this wants to play
        private boolean audible = false;

        // Attenuation is a linear falloff with distance up to
        // a clamp distance scaled by the sound's volume.
        private double attenuation;
        private double clampDistance = 32;

        public SoundView( Entity entity ) {
            this.entity = entity;
            log.info("new SoundView(" + entity + ")");
        }

        public void setAudible( boolean audible ) {
            if( this.audible == audible ) {
                return;
            }
            this.audible = audible;
            resetAudible();
        }

        /**
         * Priority is volume divided by squared distance, with the squared distance floored at
         * 0.1. Volume 1 at 2 units away gives 0.25. At 0.1 units away it gives 10, not 100.
         */
        public double getPriority( Vec3d listenerPos ) {

            double dSq = worldPos.distanceSq(listenerPos);
            if( dSq < 0.1 ) {
                // Keep it from being near zero anyway since
                // loud sounds should have a cap
                dSq = 0.1;
            }

            // Just a really simple calculation of loudness
            // divided by rough distance
            return soundInfo.getVolume() / dSq;
        }

        /**
         * Returns true only when attenuation moved by more than 0.001. With clampDistance 32 and
         * volume 0.5, max is 16, so at 8 units the attenuation is 0.5 and at 16 or more it is 0. A
         * volume of 0 makes max 0, and the division is then undefined.
         */
        public boolean calculateAttenuation( Vec3d listenerPos ) {
            double d = worldPos.distance(listenerPos);
            double max = clampDistance * soundInfo.getVolume();
            if( d > max ) {
                d = max;
            }

            // Linear attenuation for now
            double linear = 1.0 - (d / max);

            double newAttenuation = linear;
            if( Math.abs(newAttenuation - attenuation) > 0.001 ) {
                attenuation = newAttenuation;
                return true;
            }

            return false;
        }

        /**
         * Distance is clamped to the range 1 to 200, so the gain is 1/d. At 4 units the gain is
         * 0.25, and the floor is 1/200. This value is only logged.
         */
        public double getEffectiveVolume( Vec3d listenerPos ) {
            double d = worldPos.distance(listenerPos);

            // Inverse distance falloff starting at 1 and clamped at 200
            if( d < 1 ) {
                d = 1;
            } else if( d > 200 ) {
                d = 200;
            }
            double gain = 1.0 / (1.0 + (d - 1));

            return gain * soundInfo.getVolume();
        }

        public void setPosition( SpawnPosition pos ) {
            this.pos = pos;
            setWorldPosition(pos.getLocation());
            updateRelativePosition();
        }

        public void setSound( SoundInfo soundInfo ) {
            // An equal SoundInfo is ignored so that updates which don't change it don't restart
            // the playing audio.
            if( Objects.equals(this.soundInfo, soundInfo) ) {
                return;
            }
            this.soundInfo = soundInfo;

            // Might need to pick up some changes like loop or volume.
            if( audible ) {
                resetAudible();
            }
        }

        /**
         * When the sound becomes inaudible, the node is stopped and detached. When it becomes
         * audible, a new node is built and started. Calling this while already audible stops and
         * detaches the old node before making the new one.
         */
        protected void resetAudible() {
            if( !audible ) {
                if( audio != null ) {
                    // Really stop it
                    log.info( "stopping and removing:" + audio );
                    audio.stop();
                    audio.removeFromParent();
                }
                return;
            }

            log.info( "playing:" + soundInfo.getSoundName(ed) + " at:" + pos
                      + "  volume:" + SoundViewState.this.getEffectsVolume() );

            // The AudioKey stream flag is false, so the clip is loaded whole rather than streamed.
            AudioKey key = new AudioKey(soundInfo.getSoundName(ed), false, true);
            AudioData data = getApplication().getAssetManager().loadAudio(key);
            log.info("audio data type:" + data.getDataType()
                     + "  duration:" + data.getDuration()
                     + " channels:" + data.getChannels());

            // Stops and detaches the node of the earlier SoundInfo, if there is one
            release();
            audio = new AudioNode(data, key);
            audio.setPositional(true);

            audio.setVolume((float)(SoundViewState.this.getEffectsVolume() * soundInfo.getVolume() * attenuation));

            // Reference distance is with volume 1
            audio.setRefDistance(1);
            audio.setMaxDistance(200);
            audio.setLooping(soundInfo.isLooping());

            long time = timeSource.getTime();
            long startTime = soundInfo.getStartTime();

            // Elapsed time since the sound started, converted from nanoseconds to seconds. The
            // offset is wrapped by the clip duration, so 7.5s into a 2s clip seeks to 1.5s. A
            // sound whose start is still in the future plays from the beginning right away.
            double seek = (time  - startTime) / 1000000000.0;

            if( seek >= 0 && data.getDuration() > 0 ) {
                double localSeek = seek % data.getDuration();
                log.info( "Need to seek ahead:" + seek + "   modulo:" + localSeek );
                audio.setTimeOffset((float)localSeek);
            } else {
                log.info( "Need to delay:" + (-seek) );
            }

            audio.play();
            soundRoot.attachChild(audio);

            // Spatials won't set their position until
            // they are attached to parent which means when creating them
            // the initial position is ignored until an update comes.
            // Do one immediately instead.
            updateRelativePosition();
        }

        public void update(Entity entity) {
            log.info("update(" + entity + ")");
            setPosition(entity.get(SpawnPosition.class));
            setSound(entity.get(SoundInfo.class));
        }

        public void release() {
            log.info("release(" + entity + ")");

            if( audio != null ) {
                log.info("releasing, stopping and removing:" + audio);
                audio.stop();
                audio.removeFromParent();
            }
        }

        public void resetVolume() {
            if( audio != null ) {
                audio.setVolume((float)(SoundViewState.this.getEffectsVolume() * soundInfo.getVolume() * attenuation));
            }
        }

        public void setWorldPosition( Vec3d worldPos ) {
            this.worldPos = worldPos;
            // And if audible, then set the relative coordinates
            updateRelativePosition();
        }

        /**
         * Uses pos rather than worldPos. The subtraction is done in doubles before converting to
         * float, which keeps precision far from the origin.
         */
        public void updateRelativePosition() {
            Vec3d loc = pos.getLocation();

            // Calculate intermediate values to avoid any double precision problems
            loc = loc.subtract(centerWorld.toVec3d());
            if( audio != null ) {
                audio.setLocalTranslation(loc.toVector3f());
                audio.setLocalRotation(pos.getOrientation().toQuaternion());
            }
        }
    }

    /**
     * Entities need both SoundInfo and SpawnPosition. Views are added to and removed from
     * prioritySounds here so that the list matches the container.
     */
    private class SoundContainer extends EntityContainer<SoundView> {
        public SoundContainer( EntityData ed ) {
            super(ed, SoundInfo.class, SpawnPosition.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        public SoundView[] getArray() {
            return super.getArray();
        }

        @Override
        protected SoundView addObject( Entity e ) {
            SoundView object = new SoundView(e);
            updateObject(object, e);

            prioritySounds.add(object);

            return object;
        }

        @Override
        protected void updateObject( SoundView object, Entity e ) {
            object.update(e);
        }

        @Override
        protected void removeObject( SoundView object, Entity e ) {
            object.release();

            prioritySounds.remove(object);
        }

    }

    private List<SoundView> prioritySounds = new ArrayList<>();

}
