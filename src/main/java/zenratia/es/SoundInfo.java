/*
 * Entity component describing a sound: the sound name as a string index id, volume, looping flag
 * and start time in nanoseconds. It defines value equality over all four fields.
 */
package zenratia.es;

import java.util.Objects;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;

/**
 *  A sound an object plays: its asset name (a string index id), volume, looping and start time (nanoseconds).
 */
public class SoundInfo implements EntityComponent {

    /**
     * Id into the entity data's string index, turned back into a name by getSoundName().
     */
    private int soundId;
    private double volume;
    private boolean looping;
    private long startTime;

    protected SoundInfo() {
    }

    public SoundInfo( int soundId, double volume, boolean looping, long startTime ) {
        this.soundId = soundId;
        this.volume = volume;
        this.looping = looping;
        this.startTime = startTime;
    }

    /**
     * Resolves the name through the given EntityData's string index, so it needs the same
     * EntityData the id was created in.
     */
    public String getSoundName( EntityData ed ) {
        return ed.getStrings().getString(soundId);
    }

    public double getVolume() {
        return volume;
    }

    public boolean isLooping() {
        return looping;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Two SoundInfo values are equal only when all four fields match; the volume is compared with
     * ==.
     */
    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof SoundInfo) ) {
            return false;
        }
        SoundInfo other = (SoundInfo)o;
        return soundId == other.soundId && volume == other.volume && looping == other.looping
            && startTime == other.startTime;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals() compares, so equal values produce equal hashes.
        return Objects.hash(soundId, volume, looping, startTime);
    }

    @Override
    public String toString() {
        return "SoundInfo[" + soundId + ", " + volume + ", " + looping + ", " + startTime + "]";
    }
}
