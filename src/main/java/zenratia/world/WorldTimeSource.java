package zenratia.world;

/**
 *  Something that tells the current world time.
 */
public interface WorldTimeSource {

    /**
     *  Returns the game time in seconds.
     */
    public double getGameTime();

    /**
     *  Returns a copy of the current world time.
     */
    public WorldTime getWorldTime();
}
