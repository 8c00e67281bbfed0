package zenratia.client.sound;

/**
 * Implementations are driven by repeated update() calls; volume alone decides whether they sound,
 * since there is no stop method.
 */
public interface Audio {

     /**
      *  The relative volume of this audio, not taking into
      *  account any overall volume, ie: music, effects, etc.
      */
     public double getVolume();

     /**
      *  Allows various audios to be combined in a manner
      *  that is volume responsive.  For example, the player
      *  may always have 'walking' sound but if the volume
      *  is 0.0 because the player isn't moving then we don't
      *  really need to hear it.
      *
      *  'baseVolume' is the compounded volume of any parent
      *  and the main volume of ambient sound.  So a sound
      *  requesting 0.5 volume might get 0.25 if the baseVolume
      *  is 0.5.
      *
      *  There's no explicit stop state.  Instead, the data
      *  driving the volume determines when a sound should
      *  play or not by whether it's volume is currently
      *  0.0.  Of course, it also considers the baseVolume.
      */
     public void update( double baseVolume );

}
