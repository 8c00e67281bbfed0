/*
 * Drives the sky from the world clock. Each update reads the hour and minute from WorldTimeState,
 * when it exists and is initialised, and turns them into a fraction of the day. setTimeOfDay maps
 * that fraction to a daylight factor, which sets the viewport background, the sun's direction and
 * strength, the ambient level and the alpha of a fixed point cloud of stars. The two lights live
 * on the root node for the state's lifetime. The stars are attached only while enabled, and
 * cleanup restores the earlier background.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.util.Random;

import zenratia.world.WorldTime;

/**
 *  The sky: the background colour, the sun and ambient light follow the
 *  world's time of day, and the stars come out at night when they are
 *  switched on.  Disabled, the sky stays at noon.
 */
public class EnvironmentState extends BaseAppState {

    /**
     * The endpoints blended by daylight: 0 gives NIGHT_SKY and 1 gives DAY_SKY.
     */
    private static final ColorRGBA DAY_SKY = new ColorRGBA(0.5f, 0.7f, 1f, 1f);
    private static final ColorRGBA NIGHT_SKY = new ColorRGBA(0.01f, 0.01f, 0.05f, 1f);

    private boolean starsEnabled = true;
    private AmbientLight ambient = new AmbientLight();
    private DirectionalLight sun = new DirectionalLight();
    private Geometry stars;
    private Material starMaterial;
    private ColorRGBA skyColor = new ColorRGBA();
    /**
     * Copied because setTimeOfDay later overwrites the viewport background.
     */
    private ColorRGBA oldBackground;

    public void setStarsEnabled( boolean starsEnabled ) {
        this.starsEnabled = starsEnabled;
    }

    public boolean isStarsEnabled() {
        return starsEnabled;
    }

    protected Node getRoot() {
        return ((SimpleApplication)getApplication()).getRootNode();
    }

    @Override
    protected void initialize( Application app ) {
        // The menus' background colour, put back when the game goes
        oldBackground = app.getViewPort().getBackgroundColor().clone();
        // Added at initialize rather than on enable, so the scene stays lit even while the state
        // is disabled.
        getRoot().addLight(ambient);
        getRoot().addLight(sun);

        // A fixed seed gives the same star pattern on every run.
        Random random = new Random(0);
        float[] pos = new float[3 * 800];
        for( int i = 0; i < pos.length; i += 3 ) {
            // A random point in a unit cube, pushed out to radius 900, gives 800 stars on a
            // sphere.
            Vector3f v = new Vector3f(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f);
            v.normalizeLocal().multLocal(900);
            pos[i] = v.x;
            pos[i + 1] = v.y;
            pos[i + 2] = v.z;
        }
        Mesh mesh = new Mesh();
        mesh.setMode(Mesh.Mode.Points);
        mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos));
        mesh.updateBound();
        starMaterial = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        // Starts fully transparent; setTimeOfDay sets the real alpha.
        starMaterial.setColor("Color", new ColorRGBA(1, 1, 1, 0));
        starMaterial.setFloat("PointSize", 2);
        starMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        stars = new Geometry("stars", mesh);
        stars.setMaterial(starMaterial);
        // The Sky bucket draws behind the scene, and CullHint.Never keeps the distant points from
        // being culled.
        stars.setQueueBucket(RenderQueue.Bucket.Sky);
        stars.setCullHint(Spatial.CullHint.Never);
    }

    @Override
    protected void cleanup( Application app ) {
        getRoot().removeLight(ambient);
        getRoot().removeLight(sun);
        app.getViewPort().setBackgroundColor(oldBackground);
    }

    @Override
    protected void onEnable() {
        getRoot().attachChild(stars);
    }

    @Override
    protected void onDisable() {
        stars.removeFromParent();
        // At 0.5 daylight is 1, so the background and lights go to full day.
        setTimeOfDay(0.5f);
    }

    @Override
    public void update( float tpf ) {
        // Without an initialised WorldTimeState the sky keeps its last setting.
        WorldTimeState time = getState(WorldTimeState.class);
        if( time != null && time.isInitialized() ) {
            WorldTime wt = time.getWorldTimeSource();
            // 18:30 gives (18 + 30/60) / 24 = 0.7708.
            setTimeOfDay((wt.getHour() + wt.getMinute() / 60f) / 24f);
        }
        // Moving the cloud with the camera keeps every star 900 units away, so the player never
        // reaches it.
        stars.setLocalTranslation(getApplication().getCamera().getLocation());
    }

    /**
     *  Sets the sky for the fraction of the day: 0 is midnight and 0.5 is noon.
     */
    protected void setTimeOfDay( float t ) {
        float angle = t * FastMath.TWO_PI;
        // Sun height: -1 at t 0, 0 at t 0.25 and 0.75, 1 at t 0.5.
        float height = -FastMath.cos(angle);
        // Daylight rises from 0 at height -0.2 to 1 at height 0.3; at height 0 it is 0.2 / 0.5 =
        // 0.4.
        float daylight = FastMath.clamp((height + 0.2f) / 0.5f, 0, 1);
        // Smoothstep eases both ends: 0.4 becomes 0.16 × 2.2 = 0.352.
        daylight = daylight * daylight * (3 - 2 * daylight);

        // Blends into the reused skyColor, which is then handed to the viewport.
        skyColor.interpolateLocal(NIGHT_SKY, DAY_SKY, daylight);
        getApplication().getViewPort().setBackgroundColor(skyColor);
        // The y component is -height, so the light points downward while the sun is up; at noon,
        // sin(π) = 0 gives (0, -1, -0.3) before normalising.
        sun.setDirection(new Vector3f(-FastMath.sin(angle), -height, -0.3f).normalizeLocal());
        sun.setColor(ColorRGBA.White.mult(0.8f * daylight));
        // Ambient never drops below 0.2, so nights stay faintly lit, and it peaks at 0.7.
        ambient.setColor(ColorRGBA.White.mult(0.2f + 0.5f * daylight));
        // Stars fade in as daylight fades, and stay hidden when switched off or when the state is
        // disabled.
        starMaterial.setColor("Color", new ColorRGBA(1, 1, 1, starsEnabled && isEnabled() ? 1 - daylight : 0));
    }
}
