/*
 * Lets a Lemur Button play a sound effect: each execute finds SoundState through the
 * AnimationState's state lookup, starts the named effect, and sets that effect's own volume, which
 * the effects base volume from settings then scales.
 */
package zenratia.client.sound;

import com.simsilica.lemur.Button;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.GuiGlobals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A Lemur command that plays a sound using SoundState.
 *
 *
 */
public class SoundCommand implements Command<Button> {

     static Logger log = LoggerFactory.getLogger(SoundCommand.class);

     private String soundName;
     private float volume;

     public SoundCommand( String soundName ) {
          // A volume of 1 leaves only the effects base volume applying.
          this( soundName, 1 );
     }

     public SoundCommand( String soundName, float volume ) {
          this.soundName = soundName;
          this.volume = volume;
     }

     public String getSoundName() {
          return soundName;
     }

     public float getVolume() {
          return volume;
     }

     @Override
     public void execute( Button src ) {
          SoundState sounds = GuiGlobals.getInstance().getAnimationState().getState(SoundState.class);
          Sound sound = sounds.playEffect(soundName);
          sound.setVolume(volume);
     }

     @Override
     public String toString() {
          return getClass().getSimpleName() + "[soundName:" + soundName + ", volume:" + volume + "]";
     }
}
