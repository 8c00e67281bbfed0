package zenratia.client.sound;

import com.jme3.util.SafeArrayList;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Combines multiple audio sources but uses a volumeSupplier
 *  to determine if they should be playing at all.
 *
 *
 */
public class CompositeAudio implements Audio {

     static Logger log = LoggerFactory.getLogger(CompositeAudio.class);

     private Supplier<Double> volumeSupplier;

     /**
      * SafeArrayList lets update() iterate a snapshot array, so children may add or remove
      * themselves during their own update.
      */
     private SafeArrayList<Audio> children = new SafeArrayList(Audio.class);

     private boolean playing = false;

     public CompositeAudio() {
     }

     public CompositeAudio( Supplier<Double> volumeSupplier ) {
          this.volumeSupplier = volumeSupplier;
     }

     public void setVolumeSupplier( Supplier<Double> volumeSupplier ) {
          this.volumeSupplier = volumeSupplier;
     }

     public Supplier<Double> getVolumeSupplier() {
          return volumeSupplier;
     }

     public void addChild( Audio child ) {
log.info("addChild(" + child + ") to :" + this);
          children.add(child);
     }

     public void removeChild( Audio child ) {
          children.remove(child);
     }

     @Override
     public double getVolume() {
          // A missing supplier reads as 0.0, which keeps the whole subtree silent.
          return volumeSupplier == null ? 0.0 : volumeSupplier.get().doubleValue();
     }

     @Override
     public void update( double baseVolume ) {
          double volume = getVolume();

          volume *= baseVolume;

          // Zero or negative compounded volume counts as silent; children are then updated once
          // more with it so they can stop, and skipped after that.
          boolean playingNow = (volume > 0 );

          // Avoids setting volume all the time for things that skip
          // playback this time around.
          if( !playing && !playingNow ) {
               // We'll update any children next time we cross the
               // playing threashold.
               return;
          }

          // Either we are playing, were playing or we're playing
          // and we want to pass down our new volume.

          for( Audio child : children.getArray() ) {
               // Children receive this composite's compounded volume as their baseVolume, e.g.
               // supplier 0.5 under base 0.5 gives children 0.25.
               child.update(volume);
          }

          playing = playingNow;
     }
}
