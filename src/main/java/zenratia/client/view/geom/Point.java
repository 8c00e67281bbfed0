/*
 * Plain mutable holder of a point's position, size, packed int color and two u/v pairs, with no
 * methods.
 */
package zenratia.client.view.geom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Point
{
    static Logger log = LoggerFactory.getLogger( Point.class );

    public float x;
    public float y;
    public float z;
    public float size;
    public int color;
    public float u1;
    public float v1;
    public float u2;
    public float v2;
}
