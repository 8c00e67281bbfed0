/*
 * Builds one FilterPostProcessor holding a fixed chain of screen filters and attaches it to the
 * application's main viewport only while the state is enabled. initialize creates and configures
 * each filter in turn, leaving shadows and bloom on and the rest off; other code reaches the
 * optional ones through the getters to toggle or tune them. setWaterLevel switches the underwater
 * filter and the Y-clipped blur together and feeds both the same height.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.BloomFilter;
import com.jme3.post.filters.ColorOverlayFilter;
import com.jme3.post.filters.DepthOfFieldFilter;
import com.jme3.post.filters.RadialBlurFilter;
import com.jme3.system.AppSettings;
import com.simsilica.fx.shadow.DropShadowFilter;

import zenratia.client.post.ClippedDepthOfFieldFilter;
import zenratia.client.post.UnderwaterFilter;

/**
 *  Base state for all of our post-processing filters.  Some filters are always enabled
 *  and some are toggled when different scenes are active.
 *
 */
public class PostProcessingState extends BaseAppState {

    /**
     * Created in initialize and added to or removed from the viewport by onEnable and onDisable;
     * BaseAppState initializes a state before first enabling it, so it exists by then.
     */
    private FilterPostProcessor fpp;

    private BloomFilter bloom;
    private DropShadowFilter shadows;
    private DepthOfFieldFilter depthOfField;
    private RadialBlurFilter radialBlur;
    private ColorOverlayFilter colorOverlay;
    private UnderwaterFilter underwater;
    private ClippedDepthOfFieldFilter clippedBlur;

    public DepthOfFieldFilter getDepthOfFieldFilter() {
        return depthOfField;
    }

    public BloomFilter getBloomFilter() {
        return bloom;
    }

    public RadialBlurFilter getRadialBlurFilter() {
        return radialBlur;
    }

    public ColorOverlayFilter getColorOverlayFilter() {
        return colorOverlay;
    }

    public UnderwaterFilter getUnderwaterFilter() {
        return underwater;
    }

    public ClippedDepthOfFieldFilter getClippedBlurFilter() {
        return clippedBlur;
    }

    /**
     * Zero or any negative level means no water: both filters turn off and keep their previous
     * level and clip values. A level of 12.5 enables both and passes 12.5f as the underwater level
     * and as the blur's Y clip.
     */
    public void setWaterLevel( double waterLevel ) {
        if( waterLevel <= 0 ) {
            underwater.setEnabled(false);
            clippedBlur.setEnabled(false);
        } else {
            underwater.setEnabled(true);
            clippedBlur.setEnabled(true);
            underwater.setWaterLevel((float)waterLevel);
            clippedBlur.setYClip((float)waterLevel);
        }
    }

    @Override
    protected void initialize( Application app ) {

        final AssetManager assets = app.getAssetManager();
        fpp = new FilterPostProcessor(assets);

        AppSettings appSettings = app.getContext().getSettings();
        // A sample count of zero means no multisampling, so only a nonzero count is copied,
        // matching the post processor's buffers to the display's sample count.
        if (appSettings.getSamples() != 0) {
            fpp.setNumSamples(appSettings.getSamples());
        }


        // Filters run in the order they are added, so shadows are composed first and the radial
        // blur last.
        shadows = new DropShadowFilter();
        shadows.setEnabled(true);
        fpp.addFilter(shadows);

        bloom = new BloomFilter();
        bloom.setEnabled(true);
        // Bloom is computed on a buffer downsampled by 4 to cut its cost; the 0.2 cutoff limits it
        // to brighter pixels and intensity 0.3 keeps the glow faint.
        bloom.setDownSamplingFactor(4);
        bloom.setBlurScale(1);
        bloom.setExposurePower(10);
        bloom.setExposureCutOff(0.2f);
        bloom.setBloomIntensity(0.3f);
        fpp.addFilter( bloom );

        // A light blue tint that starts disabled; callers turn it on through
        // getColorOverlayFilter.
        colorOverlay = new ColorOverlayFilter(new ColorRGBA(0.5f, 0.7f, 1f, 1f));
        colorOverlay.setEnabled(false);
        fpp.addFilter(colorOverlay);

        underwater = new UnderwaterFilter();
        underwater.setEnabled(false);
        fpp.addFilter(underwater);

        clippedBlur = new ClippedDepthOfFieldFilter();
        clippedBlur.setEnabled(false);
        // Uses the same focus settings as the second depth-of-field filter, with its blur limited
        // by the Y clip that setWaterLevel supplies.
        clippedBlur.setFocusDistance(1f);
        clippedBlur.setFocusRange(15f);
        clippedBlur.setBlurScale(2.0f);
        clippedBlur.setBlurThreshold(0.1f);
        fpp.addFilter(clippedBlur);

        depthOfField = new DepthOfFieldFilter();
        depthOfField.setEnabled(false);
        depthOfField.setFocusDistance(1f);
        depthOfField.setFocusRange(32f);
        depthOfField.setBlurScale(2.0f);
        depthOfField.setBlurThreshold(0.1f);
        fpp.addFilter( depthOfField );

        depthOfField = new DepthOfFieldFilter();
        depthOfField.setEnabled(false);
        depthOfField.setFocusDistance(1f);
        depthOfField.setFocusRange(15f);
        depthOfField.setBlurScale(2.0f);
        depthOfField.setBlurThreshold(0.1f);
        fpp.addFilter( depthOfField );


        // Starts off with strength and sample distance preset, so callers only need to enable it.
        radialBlur = new RadialBlurFilter();
        radialBlur.setEnabled(false);
        radialBlur.setSampleStrength(1.5f);
        radialBlur.setSampleDistance(0.3f);
        fpp.addFilter(radialBlur);

    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Adding the processor here and removing it in onDisable toggles the whole filter chain
        // without rebuilding any filter.
        getApplication().getViewPort().addProcessor(fpp);
    }

    @Override
    public void update( float tpf ) {
   }

    @Override
    protected void onDisable() {
        getApplication().getViewPort().removeProcessor(fpp);
    }

}
