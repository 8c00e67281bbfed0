package zenratia.world.es;

import com.simsilica.es.EntityComponent;

/**
 *  The age of a world: the game time offset, in real nanoseconds, that its
 *  clock had reached.
 */
public class WorldAge implements EntityComponent {

    /**
     * Same unit as WorldTime's base offset. createWorld() stores START_AGE, which reads as 06:00
     * on day one.
     */
    private long age;

    protected WorldAge() {
    }

    public WorldAge( long age ) {
        this.age = age;
    }

    public long getAge() {
        return age;
    }

    @Override
    public String toString() {
        return "WorldAge[" + age + "]";
    }
}
