package zenratia.client.sound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  SoundState will create and manage this.  Sound effects should
 *  add and remove themselves from this sound as necessary.
 *
 *
 */
public class AmbientSound {

     static Logger log = LoggerFactory.getLogger(AmbientSound.class);

     private SoundState sounds;
     private CompositeAudio main;

     public AmbientSound( SoundState sounds ) {
          this.sounds = sounds;

          // The root supplies a constant 1.0, so children get exactly the baseVolume passed to
          // update().
          main = new CompositeAudio(()->1.0);
     }

     public void addSource( Audio source ) {
          main.addChild(source);
     }

     public void removeSource( Audio source ) {
          main.removeChild(source);
     }

     public void update( double baseVolume ) {
          main.update(baseVolume);
     }

}
