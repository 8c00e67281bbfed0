package zenratia.client.sound;

/**
 *  Some sound "types" to help group and manage the sounds.
 *
 *
 */
public enum SoundType {
     /**
      * Type picks which settings volume becomes a Sound's baseVolume.
      */
     Music,
     Effect,
     Ambient
}
