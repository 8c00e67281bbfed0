/*
 * Wraps one jME AudioNode built on demand from a supplier and sets its volume to the product of a
 * category base volume and a per-sound volume. SoundState sets the base volume from settings and
 * tweens the per-sound volume for fades, while play creates the node if needed, stop discards it,
 * and update recreates and restarts a looping sound whose node has stopped.
 */
package zenratia.client.sound;

import com.jme3.audio.AudioNode;
import com.jme3.audio.AudioSource;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A single playing sound or effect.  Controls the volume and basics
 *  of the AudioNode used to play it.
 *
 *
 */
public class Sound {

     static Logger log = LoggerFactory.getLogger(Sound.class);

     private SoundType type;
     private String name;
     private boolean looping;
     /**
      * Null until first needed and again after stop or a finished playback, so each play after
      * that builds a fresh node from the factory.
      */
     private AudioNode player;
     private float volume = 1;
     /**
      * Zero until setBaseVolume is called; with a base of 0.8 and a volume of 0.5 the node plays
      * at 0.4.
      */
     private float baseVolume;
     private Supplier<AudioNode> factory;

     public Sound( SoundType type, String name, boolean looping, Supplier<AudioNode> factory ) {
          this.type = type;
          this.name = name;
          this.looping = looping;
          this.factory = factory;
     }

     public String getName() {
          return name;
     }

     public SoundType getType() {
          return type;
     }

     public void setBaseVolume( float baseVolume ) {
          if( log.isTraceEnabled() )
               log.trace("setBaseVolume(" + baseVolume + ")");
          this.baseVolume = baseVolume;
          resetVolume();
     }

     /**
      * Only an existing node is touched; a node created later picks the product up in getPlayer.
      */
     protected void resetVolume() {
          if( player != null )
               player.setVolume(baseVolume * volume);
     }

     public float getBaseVolume() {
          return baseVolume;
     }

     public Sound setVolume( float volume ) {
          if( log.isTraceEnabled() )
               log.trace("setVolume(" + volume + ")");
          this.volume = volume;
          resetVolume();
          return this;
     }

     public float getVolume() {
          return volume;
     }

     public Sound setLooping( boolean looping ) {
          this.looping = looping;
          return this;
     }

     public boolean isLooping() {
          return looping;
     }

     protected AudioNode getPlayer() {
          if( player == null ) {
               player = factory.get();
               if( log.isTraceEnabled() )
                    log.trace("player created, setting volume to:" + volume);
               resetVolume();
          }
          return player;
     }

     public void play() {
          if( log.isTraceEnabled() )
               log.trace("play()");

          AudioNode player = getPlayer();
          // The factory can return null, as SoundState's factory does for a missing asset, and
          // then nothing plays.
          if( player == null )
               return;
log.info("playing:" + name + "  baseVolume:" + baseVolume + "  volume:" + volume);
          player.setVolume(baseVolume * volume);
          player.play();
log.info("setting volume to:" + (baseVolume * volume));
          // Apply the volume again once playback has started
          player.setVolume(baseVolume * volume);
     }

     public boolean isPlaying() {
          if( player == null ) {
               return false;
          }
          return player.getStatus() == AudioSource.Status.Playing;
     }

     public void stop() {
          if( player != null ) {
               player.stop();
               player = null;
          }
     }

     public void update() {
          if( player == null )
               return;

          // A stopped node is dropped even when not looping, so isPlaying then reports false and
          // SoundState can remove the sound.
          if( player.getStatus() == AudioSource.Status.Stopped ) {
               player = null;
               if( looping ) {
                    if( log.isTraceEnabled() )
                         log.trace("restarting");
                    play();
               }
          }
     }

     @Override
     public String toString() {
          return getClass().getSimpleName() + "[type:" + type + ", looping:" + looping + ", factory:" + factory + "]";
     }
}
