/*
 * Keeps character models animated from networked entity data. A container tracks entities that
 * have both BodyPosition and AnimationConfig and wraps each one in an AnimatedMob; it is started
 * on enable and stopped on disable. Each frame the container is refreshed, then every mob is
 * updated at the time source's current time. A mob reads the transition at that time from its
 * position buffer: the rotation's components drive layer actions and blend mixes, and the
 * position's components drive per-layer animation times. The rig is looked up lazily because the
 * target model may not be available when the entity first appears.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Spatial;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.crig.CharacterRig;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.crig.es.LayerConfig;
import com.simsilica.crig.es.MixConfig;
import com.simsilica.crig.jme.AnimComposerRig;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.TransitionBuffer;

import zenratia.client.GameSessionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles keeping characters in-sync with their remote animation data
 *  including driving the model mixes/layers.
 */
public class CharacterAnimationState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CharacterAnimationState.class);

    private EntityData ed;
    private TimeSource timeSource;

    private CharacterContainer characters;
 
    public CharacterAnimationState() {
    }
 
    @Override
    protected void initialize( Application app ) {
        this.ed = getState(GameSessionState.class, true).getEntityData();
        this.timeSource = getState(GameSessionState.class, true).getTimeSource();
        this.characters = new CharacterContainer(ed);
    }
 
    @Override
    protected void cleanup( Application app ) {
    }
 
    @Override
    protected void onEnable() {
        characters.start();
    }
 
    @Override
    public void update( float tpf ) {
        long time = timeSource.getTime();
        characters.update();
        for( AnimatedMob mob : characters.getArray() ) {
            mob.update(time);
        }
    }

    @Override
    protected void onDisable() {
        characters.stop();
    }

    private class AnimatedMob {
        private Entity animEntity;
        private AnimationConfig config;
        private BodyPosition bpos;
        private TransitionBuffer<ChildPositionTransition3d> buffer;
        private Vec3d times = new Vec3d();
        private Quatd mixes = new Quatd();
        private Spatial model;
        private Spatial test;
        private CharacterRig rig;

        public AnimatedMob( Entity animEntity ) {
            this.animEntity = animEntity;
            this.config = animEntity.get(AnimationConfig.class);
            this.bpos = animEntity.get(BodyPosition.class);
            // The body position is initialized here, before getBuffer is read, so the buffer
            // exists for this entity.
            bpos.initialize(animEntity.getId(), 12);
            this.buffer = bpos.getBuffer();
        }
 
        protected void retrieveRig() {
            // Leaves rig null when the model is missing, so update keeps retrying on later frames.
            this.model = getState(ModelViewState.class, true).getModel(config.getTarget());
            if( model == null ) {
                log.warn("Model not found for:" + config.getTarget());
                return;
            }
            this.rig = AnimComposerRig.createRig(model);
        }
 
        /**
         * Resetting the cached values to -1 makes the next frame resend every layer action and mix
         * under the new config, even when the values match what was sent before.
         */
        public void update( AnimationConfig config ) {
            this.config = config;
            times.set(-1, -1, -1);            
            mixes.set(-1, -1, -1, -1);
        }

        public void update( long time ) {
            if( rig == null ) {
                retrieveRig();
                if( rig == null )
                    return;
            }
            
            // Update our mixing values
            ChildPositionTransition3d trans = buffer.getTransition(time);
            if( trans != null ) {
                Quatd quat = trans.getRotation(time, true);
                updateMixes(quat);
                Vec3d start = trans.getStartPosition();
                // Without a start position the mixes are still applied but the layer times are
                // skipped.
                if( start == null )
                    return;
                Vec3d end = trans.getEndPosition();
                // A component that jumps by more than 0.5, for example from 0.9 to 0.1, has its
                // start set to the end value so the interpolated time is 0.1 instead of a sweep
                // back through 0.5.
                for( int i = 0; i < 3; i++ ) {
                    double v1 = start.get(i);
                    double v2 = end.get(i);                    
                    if( v1 == v2 )
                        continue;
                    // Large jumps snap straight to the end value instead of interpolating
                    if( Math.abs(v2 - v1) > 0.5 ) {
                        start.set(i, v2);
                    }
                }                
                Vec3d pos = trans.getPosition(time, true);
                updateTimes(pos);
            }
        }

        /**
         * Layers and mixes share one component counter, with layers first; for example two layers
         * and one mix read components 0, 1 and 2. A layer action or mix is only sent to the rig
         * when its value differs from the cached one.
         */
        protected void updateMixes( Quatd q ) {
            
            int mixIndex = 0;
            for( LayerConfig layer : config.getLayers() ) {
                double val = q.get(mixIndex);

                if( mixes.get(mixIndex) != val ) {
                    mixes.set(mixIndex, val);

                    // Tell the render to mix what we've set
                    String action = layer.getAction(val);
                    if( log.isDebugEnabled() ) {
                        log.debug("Setting layer action:" + action);
                    }
                    rig.setLayerAction(layer.getLayer(), action); 
                }

                mixIndex++;
            }
 
            for( MixConfig mix : config.getMixes() ) {
                double val = q.get(mixIndex);
                if( mixes.get(mixIndex) != val ) {
                    mixes.set(mixIndex, val);

                    // Tell the render to mix what we've set
                    String blendName = mix.getBlendName();
                    rig.setMix(blendName, val);
                }

                mixIndex++;
            }
        }

        /**
         * Component i of the position becomes the time of layer i and is sent to the rig every
         * frame, unlike the mixes.
         */
        protected void updateTimes( Vec3d v ) {
            int layerIndex = 0;
            for( LayerConfig layer : config.getLayers() ) {
                double val = v.get(layerIndex);
                    
                rig.getTime(layer.getLayer());

                times.set(layerIndex, val);
                rig.setTime(layer.getLayer(), val);

                layerIndex++;
            }
        }
    }

    private class CharacterContainer extends EntityContainer<AnimatedMob> {
        public CharacterContainer( EntityData ed ) {
            super(ed, BodyPosition.class, AnimationConfig.class);
        }

        @Override
        public AnimatedMob[] getArray() {
            return super.getArray();
        }

        @Override
        protected AnimatedMob addObject( Entity e ) {
            AnimatedMob am = new AnimatedMob(e);
            log.info("addObject(" + e.getId() + ")");
            // Applies the entity's initial config right away.
            updateObject(am, e);
            return am;
        }
 
        @Override
        protected void updateObject( AnimatedMob object, Entity e ) {
            log.info("updateObject(" + e + ")");
            object.update( e.get(AnimationConfig.class) );
        }
 
        @Override
        protected void removeObject( AnimatedMob object, Entity e ) {
            // Only logs the removal.
            log.info("removeObject(" + e.getId() + ")");
        }
    }

}
