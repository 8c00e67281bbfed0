/*
 * Keeps every started sound in one active list, with separate references to the current music and
 * to ambient sounds so they can be stopped on disable and restarted on enable. Base volumes come
 * from game settings through versioned references that update polls each frame, re-applying them
 * by sound type when any changes. Fades are Lemur tweens that move a sound's own volume and, for
 * stops, remove the sound at the end. Non-looping sounds that finish are dropped in update, which
 * also drives the AmbientSound tree; stop and stopAll need initialize to have run, since they add
 * tweens to the AnimationState it looks up.
 */
package zenratia.client.sound;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetNotFoundException;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioKey;
import com.jme3.audio.AudioNode;
import com.jme3.util.SafeArrayList;
import com.simsilica.lemur.anim.AbstractTween;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.anim.Tween;
import com.simsilica.lemur.core.VersionedReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import zenratia.client.GameSettingsState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages a number of simultaneously playing sounds.  Individual
 *  Sound objects represent a specific running sound and the type
 *  governs what volume it starts out with.
 *
 *
 */
public class SoundState extends BaseAppState {

     static Logger log = LoggerFactory.getLogger(SoundState.class);

     private AnimationState anim;

     /**
      * Maps a registered sound name to its asset path; an unregistered name is used as an asset
      * path directly.
      */
     private Map<String,String> soundAliases = new HashMap<>();

     private Sound music;
     private List<Sound> ambient = new ArrayList<>();

     /**
      * SafeArrayList lets loops iterate the snapshot from getArray while sounds are removed during
      * the loop.
      */
     private SafeArrayList<Sound> activeSounds = new SafeArrayList(Sound.class);

     private VersionedReference<Boolean> muteRef;
     private VersionedReference<Double> musicVolumeRef;
     private VersionedReference<Double> ambientVolumeRef;
     private VersionedReference<Double> effectVolumeRef;

     private AmbientSound ambientSound;
     private float baseAmbientVolume;

     public void registerSound( String soundName, String asset ) {
          soundAliases.put(soundName, asset);
     }

     /**
      * Matches by name over all active sounds, so a sound still fading out or not yet started
      * counts as playing.
      */
     public boolean isPlaying( String soundName ) {
          for( Sound sound : activeSounds ) {
               if( Objects.equals(soundName, sound.getName()) )
                    return true;
          }
          return false;
     }

     protected String getAsset( String soundName ) {
          String asset = soundAliases.get(soundName);
          return asset == null ? soundName : asset;
     }

     public Sound playMusic( String soundName ) {
          return playMusic(soundName, 1);
     }

     /**
      *  Plays the music sound named while cross-fading the
      *  previous song by 'crossFade' seconds.
      */
     public Sound playMusic( String soundName, float crossFade ) {
          String asset = getAsset(soundName);
          // The old track fades to 0 over the same crossFade seconds and is then removed while the
          // new one fades in from 0 to 1, so the two overlap.
          if( music != null ) {
               stop(music.getName(), crossFade);
          }

          music = new Sound(SoundType.Music, soundName, true, new AudioFactory(asset));
          music.setBaseVolume(getMusicVolume());
          activeSounds.add(music);
          // Before initialize the sound is only recorded, and onEnable starts it because it is not
          // yet playing.
          if( isInitialized() ) {
               anim.add(new VolumeTween(music, 0, 1, crossFade, false));
               // Silences the new track before play so nothing is heard at full volume ahead of
               // the tween's first step.
               music.setVolume(0);
               music.play();
          }
          return music;
     }

     protected float getMusicVolume() {
          // Settings hold 0 to 100, so 75 becomes 0.75; muted, or before initialize creates the
          // references, gives 0.
          if( muteRef == null || muteRef.get() ) {
               return 0;
          }
          return (float)(musicVolumeRef.get() / 100.0);
     }

     protected float getAmbientVolume() {
          if( muteRef == null || muteRef.get() ) {
               return 0;
          }
          return (float)(ambientVolumeRef.get() / 100.0);
     }

     protected float getEffectsVolume() {
          if( muteRef == null || muteRef.get() ) {
               return 0;
          }
          return (float)(effectVolumeRef.get() / 100.0);
     }

     /**
      * Effects still playing get the new effects volume too, not only music and ambient sounds.
      */
     protected void resetBaseVolumes() {
          baseAmbientVolume = getAmbientVolume();
          for( Sound sound : activeSounds.getArray() ) {
               switch( sound.getType() ) {
                    case Music:
                         sound.setBaseVolume(getMusicVolume());
                         break;
                    case Ambient:
                         sound.setBaseVolume(baseAmbientVolume);
                         break;
                    case Effect:
                         sound.setBaseVolume(getEffectsVolume());
                         break;
               }
          }
     }

     /**
      * Effects never loop and are tracked only in the active list, so update removes each one once
      * its node stops.
      */
     public Sound playEffect( String soundName ) {
log.info("playEffect(" + soundName + ")");
          String asset = getAsset(soundName);
          Sound sound = new Sound(SoundType.Effect, soundName, false, new AudioFactory(asset));
          sound.setBaseVolume(getEffectsVolume());
          activeSounds.add(sound);
          if( isInitialized() ) {
               sound.play();
          }
          return sound;
     }

     public Sound playAmbient( String soundName ) {
          return playAmbient(soundName, 1);
     }

     public Sound playAmbient( String soundName, float fadeLength ) {
          String asset = getAsset(soundName);

          // Created non-looping; callers such as DynamicAudio set looping afterwards.
          Sound sound = new Sound(SoundType.Ambient, soundName, false, new AudioFactory(asset));
          sound.setBaseVolume(getAmbientVolume());
          activeSounds.add(sound);
          ambient.add(sound);

          if( isInitialized() ) {
               // A fade length of 0 or less skips the tween, leaving the per-sound volume at 1.
               if( fadeLength > 0 ) {
                    anim.add(new VolumeTween(sound, 0, 1, fadeLength, false));
                    sound.setVolume(0);
               }

               sound.play();
          }
          return sound;
     }

     public void stopAll() {
          stopAll(1);
     }

     /**
      * Each active sound fades to 0 and is removed when its tween ends, while the music and
      * ambient references are cleared now so onEnable cannot restart them meanwhile.
      */
     public void stopAll( float fadeLength ) {
          for( Sound sound : activeSounds.getArray() ) {
               anim.add(new VolumeTween(sound, fadeLength));
          }
          ambient.clear();
          music = null;
     }

     public void stop( String soundName ) {
          stop(soundName, 1);
     }

     /**
      * Every active sound with this name fades out and is removed at the end, and the bookkeeping
      * below uses the last match found.
      */
     public void stop( String soundName, float fadeLength ) {
          Sound found = null;
          for( Sound sound : activeSounds.getArray() ) {
               if( Objects.equals(soundName, sound.getName()) ) {
                    anim.add(new VolumeTween(sound, fadeLength));
                    found = sound;
               }
          }
          if( found == null )
               return;

          // Effects need no bookkeeping here, as they live only in the active list.
          switch( found.getType() ) {
               case Music:
                    if( found == music )
                         music = null;
                    break;
               case Ambient:
                    ambient.remove(found);
                    break;
          }
     }

     /**
      * Stops the node and drops the sound from the active list and, where present, from the music
      * and ambient references; both VolumeTween and update call this.
      */
     protected void removeSound( Sound sound ) {
          if( log.isTraceEnabled() )
               log.trace("removeSound(" + sound + ")");

log.info("removeSound(" + sound + ")");

          sound.stop();
          activeSounds.remove(sound);
          if( music == sound )
               music = null;
          ambient.remove(sound);
     }

     public AmbientSound getAmbientSound() {
          return ambientSound;
     }

     @Override
     protected void initialize( Application app ) {

          // Passing true makes BaseAppState fail if AnimationState or GameSettingsState is not
          // attached.
          anim = getState(AnimationState.class, true);

          muteRef = getState(GameSettingsState.class, true).createMuteReference();
          musicVolumeRef = getState(GameSettingsState.class, true).createMusicVolumeReference();
          ambientVolumeRef = getState(GameSettingsState.class, true).createAmbientVolumeReference();
          effectVolumeRef = getState(GameSettingsState.class, true).createEffectsVolumeReference();

          ambientSound = new AmbientSound(this);

          baseAmbientVolume = getAmbientVolume();
     }

     @Override
     protected void cleanup( Application app ) {
     }

     @Override
     protected void onEnable() {
          // Picks up settings changed while disabled, then restarts music and ambient sounds
          // stopped by onDisable with a one-second fade-in from 0.
          resetBaseVolumes();
          if( music != null && !music.isPlaying() ) {
               anim.add(new VolumeTween(music, 0, 1, 1, false));
               music.setVolume(0);
               music.play();
          }
          for( Sound sound : ambient ) {
               if( !sound.isPlaying() ) {
                    anim.add(new VolumeTween(sound, 0, 1, 1, false));
                    sound.setVolume(0);
                    sound.play();
               }
          }
     }

     public void update( float tpf ) {

          boolean baseVolumeChanged = false;

          if( musicVolumeRef.update() )
               baseVolumeChanged = true;

          if( ambientVolumeRef.update() )
               baseVolumeChanged = true;

          if( effectVolumeRef.update() )
               baseVolumeChanged = true;

          // Each reference's update records the version it saw, so every one is polled each frame
          // even after an earlier one reported a change.
          if( muteRef.update() )
               baseVolumeChanged = true;

          if( baseVolumeChanged ) {
               resetBaseVolumes();
          }

          // We don't manage sounds during the tweens... the tween
          // handles that.  But otherwise, we let the sounds update
          // their individual state and remove them from the active
          // list when they are done and finished if they were not
          // set to looping.
          for( Sound sound : activeSounds.getArray() ) {
               // Lets a looping sound whose node has stopped start again before the check below.
               sound.update();
               if( !sound.isPlaying() && !sound.isLooping() ) {
                    // Also catches sounds whose asset failed to load, since they never get a node.
                    removeSound(sound);
               }
          }

          // A base of 1 is passed because each Sound already applies the ambient base volume from
          // settings.
          ambientSound.update(1);
     }

     @Override
     protected void onDisable() {
          // Stops the nodes but keeps the references so onEnable can restart them; effects are
          // left alone.
          if( music != null ) {
               music.stop();
          }
          for( Sound sound : ambient ) {
               sound.stop();
          }
     }

     /**
      *  A supplier that produces an AudioNode from an asset name.
      */
     protected class AudioFactory implements Supplier<AudioNode> {

          private AudioKey key;

          public AudioFactory( String asset ) {
               // Defaults to a streamed, uncached AudioKey.
               this(asset, true, false);
          }

          public AudioFactory( String asset, boolean streaming, boolean cached ) {
               this(new AudioKey(asset, streaming, cached));
          }

          public AudioFactory( AudioKey key ) {
               this.key = key;
          }

          @Override
          public AudioNode get() {
               try {
                    AudioData data = getApplication().getAssetManager().loadAudio(key);
                    AudioNode node = new AudioNode(data, key);
                    // Non-positional, so the level does not depend on the listener's position.
                    node.setPositional(false);
                    return node;
               } catch( AssetNotFoundException e ) {
                    log.error("Asset not found:" + key, e);
               }
               return null;
          }

          @Override
          public String toString() {
               return getClass().getSimpleName() + "[key:" + key + "]";
          }
     }

     /**
      *  A tween that manages a single sound.  This is used for
      *  both playing and stopping sounds.
      */
     protected class VolumeTween extends AbstractTween {

          private Sound sound;
          private float startVolume;
          private float endVolume;
          private boolean removeWhenDone;

          /**
           * Fades from the sound's volume at construction time down to 0, then removes the sound.
           */
          public VolumeTween( Sound sound, float length ) {
               this(sound, 0, length, true);
          }

          public VolumeTween( Sound sound, float endVolume, float length, boolean removeWhenDone ) {
               this(sound, sound.getVolume(), endVolume, length, removeWhenDone);
          }

          public VolumeTween( Sound sound, float startVolume, float endVolume, float length, boolean removeWhenDone ) {
               super(length);
               this.sound = sound;
               this.startVolume = startVolume;
               this.endVolume = endVolume;
               this.removeWhenDone = removeWhenDone;

               if( log.isTraceEnabled() ) 
                    log.trace("VolumeTween(" + sound + ", " + startVolume + ", " + endVolume + ", " + length + ", " + removeWhenDone + ")");
          }

          protected void doInterpolate( double t ) {
               // Linear blend: fading from 0 to 1, a t of 0.25 gives 0.25; fading a sound out from
               // 0.8, a t of 0.5 gives 0.4.
               double v = (1.0 - t) * startVolume + t * endVolume;
                    
               if( log.isTraceEnabled() )
                    log.trace("t:" + t + "  v:" + v);

               sound.setVolume((float)v);
               // The sound is removed only on the final step, after its volume has reached
               // endVolume.
               if( removeWhenDone && t >= 1 ) {
                    removeSound(sound);
               }
          }
     }
}
