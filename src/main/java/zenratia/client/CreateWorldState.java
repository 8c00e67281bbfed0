/*
 * A modal popup for creating a world from a name, a fractal type chosen from a selector and a
 * numeric seed. The preview button renders a map for the current seed on a worker thread and shows
 * it in the preview label. Generate checks the inputs and builds a WorldInfo through
 * WorldListState's library. It then creates the world on a worker while a progress tracker is
 * shown. Back on the update thread, it closes the tracker, hands the world to WorldListState and
 * disables itself. Enabling centers the window and shows it modally; disabling detaches it.
 */
package zenratia.client;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.texture.Texture;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;
import com.simsilica.lemur.text.DocumentModelFilter;
import com.simsilica.lemur.text.TextFilters;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The GUI state for creating new worlds.
 */
public class CreateWorldState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreateWorldState.class);

    private Container window;

    private TextField nameField;
    private Selector<String> fractalField;
    private TextField seedField;
    private Label preview;

    public CreateWorldState() {
        // Starts disabled, so the popup appears only once something enables this state.
        setEnabled(false);
    }

    /**
     * Returns without feedback when the name, seed or fractal is empty, or the seed is past the long range.
     */
    protected void generate() {
        // Inputs are checked in order: name, then seed, then fractal, and the first one missing
        // stops generation.
        String name = getName();
        if( name == null ) {
            // Should report some kind of error
            return;
        }

        Long seed = getSeed();
        if( seed == null ) {
            // Report potential error
            return;
        }

        String fractal = getFractal();
        if( fractal == null ) {
            return;
        }

        WorldLibrary library = getState( WorldListState.class, true ).getWorldLibrary();
        WorldInfo info = library.createWorldInfo( name, fractal, seed );

        // Create the world on a worker thread while showing a progress tracker.
        ProgressState progress = getState( ProgressState.class );
        // runOnWorker runs off the render thread so world creation does not stall frames. The
        // follow-up work and UI changes happen in runOnUpdate.
        getState( JobState.class ).execute( new Job() {
                private WorldManager world;

                 public void runOnWorker() {
                    progress.createTracker( "world", "Creating world..." );
                    world = WorldManager.createWorld( info );
                }

                public double runOnUpdate() {
                    progress.closeTracker( "world" );
                    // WorldListState must already be attached, because this is the only place the
                    // new world is handed on before the popup closes.
                    getState( WorldListState.class ).startWorld(world);
                    setEnabled(false);
                    return 1;
                }
            });

    }

    public void cancel() {
        setEnabled(false);
    }

    protected void preview() {
        Long seed = getSeed();
        if( seed == null ) {
            // Probably should report some kind of error.
            return;
        }
        
        // The preview follows the window's on-screen size. A standard scale of 1.5 with a window
        // scale of 1 gives (int)(256 * 1.5) = 384 pixels.
        float scale = getState( GuiState.class ).getStandardScale() * window.getLocalScale().x;        
        preview.setText( "Generating " + seed + "..." );
        getState( JobState.class ).execute( new Job() {
                private QuadBackgroundComponent map;

                public void runOnWorker() {
                    // The seed is captured before the job starts, but the fractal is read from the
                    // selector when the worker runs.
                    map = WorldListState.createPreview( getFractal(), seed, (int)(256 * scale), 65536 );
                }

                public double runOnUpdate() {
                    // The generated map replaces the "Generating" text as the label's icon.
                    preview.setIcon(map);
                    preview.setText(null);
                    return 1;
                }
            } );
            
    }

    protected String getName() {
        String s = nameField.getText();
        if( Strings.isNullOrEmpty(s) ) {
            return null;
        }
        return s;
    }

    protected Long getSeed() {
        String s = seedField.getText();
        if( Strings.isNullOrEmpty(s) ) {
            return null;
        }
        // The numeric filter limits the characters typed, not the magnitude; a value outside the
        // long range counts as no seed.
        try {
            return Long.parseLong(s);
        } catch( NumberFormatException e ) {
            return null;
        }
    }

    protected String getFractal() {
        String s = fractalField.getSelectedItem();
        if( Strings.isNullOrEmpty(s) ) {
            return null;
        }
        return s;
    }

    @Override
    protected void initialize( Application app ) {
        // Create a little window from which to pick our info
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Create New World", new ElementId("window.title")));

        Container properties = window.addChild( new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)) );

        // Name is restricted to valid filename chars
        DocumentModel nameModel = new DocumentModelFilter(
                TextFilters.charFilter(Predicates.or(TextFilters.isLetterOrDigit(), TextFilters.isInChars('_', '-', '.', ' ')) ), null);
        properties.addChild( new Label( "Name:" ) );
        // Constraint 1 puts the field in column 1 of the row just started by its label.
        nameField = properties.addChild( new TextField(nameModel), 1 );
        nameField.setInsets(new Insets3f(2,2,2,2));

        // Fractal is a selector drop down
        VersionedList<String> fractalTypes = new VersionedList(WorldFractalFactory.getFractalTypes());
        properties.addChild( new Label( "Fractal:" ) );
        fractalField = properties.addChild( new Selector<String>(fractalTypes), 1 );

        // Seed is a long; need to consider some sane artificial limits for this
        properties.addChild( new Label( "Seed:" ) );

        // The seed has a button that will generate a preview
        Container seedPanel = properties.addChild( new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.First, FillMode.Even)), 1 );
        seedPanel.setBackground(null);

        // This restricts typing to digits; the range check happens in getSeed.
        DocumentModel numeric = new DocumentModelFilter(TextFilters.numeric(), null);
        seedField = seedPanel.addChild( new TextField(numeric) );
        seedField.setInsets(new Insets3f(2,2,2,2));
        // CallMethodAction finds preview() by its name, so renaming that method breaks this
        // button.
        seedPanel.addChild( new ActionButton( new CallMethodAction( this, "preview" ) ) );

        // Add a preview window as the bottom.
        // For now, we use graph paper 
        Texture paper = app.getAssetManager().loadTexture("Interface/paper.jpg");
        preview = window.addChild(new Label("Preview", new ElementId("spinner.value")));
        preview.setBackground(new QuadBackgroundComponent(paper));
        // The preferred size is fixed at 384 by 384, matching the preview size at the 1.5 scale in
        // the example above.
        preview.setPreferredSize(new Vector3f(256 * 1.5f, 256 * 1.5f, 1));
        preview.setTextHAlignment(HAlignment.Center);
        preview.setTextVAlignment(VAlignment.Center);
        preview.setInsets(new Insets3f(15, 15, 15, 15));
        preview.setColor(new ColorRGBA(0.7f, 0.4f, 0.2f, 1));        
        preview.setShadowColor(ColorRGBA.Black);
        
        // Finish it up with "generate" and "cancel"
        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
	// These also bind by method name, to generate() and cancel().
	buttons.addChild(new ActionButton(new CallMethodAction(this, "generate")));
	buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        GuiState gui = getState( GuiState.class );
        gui.center( window );
        // The window is shown as a modal popup over a 75% opaque black backdrop; onDisable
        // detaches it again.
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0,0,0,0.75f));
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }

}
