/*
 * Plays one named ambient sound through SoundState while the supplied volume times the parent's
 * base volume is above zero, and stops it once that product reaches zero or below, so the supplier
 * alone decides playback.
 */
package zenratia.client.sound;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages an audio clip that starts and stops based on a volume
 *  update.
 *
 *
 */
public class DynamicAudio implements Audio {

     static Logger log = LoggerFactory.getLogger(DynamicAudio.class);

     private SoundState sounds;

     private String soundName;
     private boolean looping;

     private Supplier<Double> volumeSupplier;

     private Sound sound;

     public DynamicAudio( SoundState sounds, String soundName ) {
          this(sounds, soundName, true);
     }

     public DynamicAudio( SoundState sounds, String soundName, Supplier<Double> volumeSupplier ) {
          this(sounds, soundName, true, volumeSupplier);
     }

     public DynamicAudio( SoundState sounds, String soundName, boolean looping ) {
          this(sounds, soundName, looping, ()->1.0);
     }

     public DynamicAudio( SoundState sounds, String soundName, boolean looping, Supplier<Double> volumeSupplier ) {
          this.sounds = sounds;
          this.soundName = soundName;
          this.looping = looping;
          this.volumeSupplier = volumeSupplier;
     }

     public void setVolumeSupplier( Supplier<Double> volumeSupplier ) {
          this.volumeSupplier = volumeSupplier;
     }

     public Supplier<Double> getVolumeSupplier() {
          return volumeSupplier;
     }

     @Override
     public double getVolume() {
          return volumeSupplier == null ? 0.0 : volumeSupplier.get().doubleValue();
     }

     @Override
     public void update( double baseVolume ) {
          double volume = getVolume();

          volume *= baseVolume;

          // A supplier of 0.5 under a base of 0.5 gives 0.25 and keeps playing, while a zero from
          // either side stops the sound and clears the reference so the next positive update
          // starts a fresh one.
          if( volume <= 0 ) {
               if( sound != null ) {
                    sounds.stop(soundName);
                    sound = null;
               }
               return;
          }

          if( sound == null ) {
               // A fade length of 0 skips the fade-in tween, so the sound starts at once, and
               // SoundState creates ambient sounds non-looping, hence the explicit setLooping.
               sound = sounds.playAmbient(soundName, 0);
               sound.setLooping(looping);
          }
          // Compared at float precision, as Sound stores it, so an unchanged volume causes no
          // call.
          if( sound.getVolume() != (float)volume ) {
               sound.setVolume((float)volume);
          }
     }
}
