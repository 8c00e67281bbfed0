/*
 * Shows a modal popup listing progress trackers, enabling itself when a tracker is created and
 * disabling itself once none are visible. Trackers may be created, changed and closed from any
 * thread: their edits are posted to the render thread, closed ones wait in a concurrent queue, and
 * the render-thread update loop applies them, reorders the visible list and rebuilds the popup
 * only when something was marked invalid. The popup shows at most the three most recently changed
 * trackers, each as a label plus a progress bar once a value model is set.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ProgressBar;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A base-state that shows one or more widgets and automatically hides
 *  when it is not needed.
 *
 */
public class ProgressState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ProgressState.class);

    private Container progressWindow;
    private Container progressContainer;
    private ColorRGBA background = new ColorRGBA(0,0,0,0.5f);

    /**
     * Every live tracker by id, visible or not; concurrent because trackers are created and looked
     * up from other threads.
     */
    private Map<String,ProgressTracker> trackerIndex = new ConcurrentHashMap<String, ProgressTracker>();

    /**
     * Visible trackers, most recently changed first, capped at three; only touched from code run
     * on the render thread.
     */
    private LinkedList<ProgressTracker> active = new LinkedList<ProgressTracker>();

    /**
     * Trackers closed from any thread wait here until update removes them on the render thread.
     */
    private ConcurrentLinkedQueue<ProgressTracker> pendingDone = new ConcurrentLinkedQueue<ProgressTracker>();

    /**
     * Set when the visible list or membership changes; update then rebuilds the popup through
     * validate.
     */
    private volatile boolean invalid;

    private Thread renderThread;

    /**
     * Starts disabled so no empty popup appears; the first created tracker enables it.
     */
    public ProgressState() {
        setEnabled(false);
    }

    /**
     * The id is indexed at once, while showing it and enabling the state is deferred to the render
     * thread. Throws IllegalArgumentException if the id is still indexed, which stays true after
     * close until update has drained the closed queue.
     */
    public ProgressTracker createTracker( String id, String text ) {
        if( trackerIndex.containsKey(id) )
            throw new IllegalArgumentException("Tracker already exists for:" + id);

        ProgressTracker result = new ProgressTracker(id, text);
        trackerIndex.put(id, result);
        runOnRender(()->{
            markActive(result);
            setEnabled(true);
        });
        return result;
    }

    public ProgressTracker getTracker( String id, boolean create ) {
        ProgressTracker result = trackerIndex.get(id);
        if( result == null && create ) {
            // Empty text rather than null matters here, because isDone treats null text as
            // finished.
            result = createTracker(id, "");
        }
        return result;
    }

    public ProgressTracker getTracker( String id ) {
        return getTracker(id, false);
    }

    public void closeTracker( String id ) {
        ProgressTracker tracker = getTracker(id);
        if( tracker == null )
            return;
        tracker.close();
    }

    public boolean isRenderThread() {
        // renderThread is null until initialize runs, so before then every caller counts as off
        // the render thread and its work is enqueued.
        return Thread.currentThread() == renderThread;
    }

    protected void runOnRender( Runnable r ) {
        if( isRenderThread() ) {
            r.run();
        } else {
            // enqueue runs the task on the application's render thread during a later frame.
            getApplication().enqueue(r);
        }
    }

    @Override
    protected void initialize( Application app ) {

        // initialize runs on the render thread, so this captures the thread that isRenderThread
        // compares against.
        this.renderThread = Thread.currentThread();

        progressWindow = new Container(new BorderLayout(), new ElementId("popup"));
        progressWindow.setLocalScale(1.5f);

        progressContainer =
                new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even),
                                new ElementId("progress.container"));
        progressWindow.addChild(progressContainer);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class).center(progressWindow);
        GuiGlobals.getInstance().getPopupState().showModalPopup(progressWindow, background);
    }

    @Override
    protected void onDisable() {
        GuiGlobals.getInstance().getPopupState().closePopup(progressWindow);
    }

    @Override
    public void update( float tpf ) {
        // Iterating the concurrent map's values is allowed while other threads add trackers.
        if( !trackerIndex.isEmpty() ) {
            // Close any trackers that are done and bring changed ones
            // to the front.
            for( ProgressTracker tracker : trackerIndex.values() ) {
                if( tracker.isDone() ) {
                    // close only queues the tracker, so the map is not changed during this loop;
                    // the drain below removes it in the same frame.
                    tracker.close();
                    continue;
                }
                // Only text or value changes move a tracker to the front; a splash change updates
                // the icon without reordering.
                if( tracker.update() ) {
                    markActive(tracker);
                }
            }
        }

        if( !pendingDone.isEmpty() ) {
            ProgressTracker tracker = null;
            while( (tracker = pendingDone.poll()) != null ) {
                remove(tracker);
            }
        }

        // validate runs at most once per frame no matter how many trackers changed.
        if( invalid )
            validate();
    }

    protected void validate() {
        // Rebuilds from scratch: children are cleared and re-added in active order, so the most
        // recently changed tracker comes first.
        progressContainer.clearChildren();
        if( active.isEmpty() ) {
            // With nothing visible the state disables itself, which closes the popup.
            setEnabled(false);
            return;
        }
        for( ProgressTracker tracker : active ) {
            progressContainer.addChild(tracker.label);
            // A tracker without a value model shows only its label.
            if( tracker.value != null ) {
                progressContainer.addChild(tracker.progress);
            }
        }
        // Re-centered because the window's size changes with the number of rows.
        getState(GuiState.class).center(progressWindow);
    }

    protected void remove( ProgressTracker tracker ) {
        active.remove(tracker);
        trackerIndex.remove(tracker.id);
        invalid = true;
    }

    protected void markDone( ProgressTracker tracker ) {
        pendingDone.add(tracker);
    }

    protected void markActive( ProgressTracker tracker ) {
        // Removing first keeps the list free of duplicates; a tracker no longer indexed is dropped
        // from view rather than re-added.
        active.remove(tracker);
        if( !trackerIndex.containsKey(tracker.id) )
            return;
        active.addFirst(tracker);
        // Example: with A, B, C visible and D changing, D goes first and C is dropped from view
        // but stays indexed, so a later change can bring it back.
        if( active.size() > 3 ) {
            active.removeLast();
        }
        invalid = true;
    }

    public class ProgressTracker {

        private String id;
        private VersionedHolder<String> text;
        private VersionedHolder<String> splash;
        private RangedValueModel value;

        /**
         * Each reference remembers the last seen version of its holder, so update can tell whether
         * text, splash or value changed since the previous frame.
         */
        private VersionedReference<String> textRef;
        private VersionedReference<String> splashRef;
        private VersionedReference<Double> valueRef;

        private Label label;
        private ProgressBar progress;

        public ProgressTracker( String id, String text ) {
            this.id = id;
            this.text = new VersionedHolder<String>(text);
            this.textRef = this.text.createReference();
            this.splash = new VersionedHolder<String>(null);
            this.splashRef = splash.createReference();

            // Label and bar are built once and reused; validate only attaches or detaches them.
            this.label = new Label(text, new ElementId("progress.label"));
            label.setFontSize(24);
            label.setInsets(new Insets3f(5,15,5,15));
            this.progress = new ProgressBar();
        }

        public boolean update() {
            boolean changed = false;
            if( textRef.update() ) {
                label.setText(textRef.get());
                changed = true;
            }
            if( splashRef.update() ) {
                String s = splash.getObject();
                if( s == null ) {
                    label.setIcon(null);
                } else {
                    // The splash string is used as an icon image path, drawn at the top center of
                    // the label; a null splash removes the icon.
                    IconComponent icon = new IconComponent(s);
                    icon.setVAlignment(VAlignment.Top);
                    icon.setHAlignment(HAlignment.Center);
                    label.setIcon( icon );
                }
            }
            if( valueRef != null && valueRef.update() ) {
                changed = true;
            }
            return changed;
        }

        public void setText( String text ) {
            runOnRender(()->{
                this.text.updateObject(text);
            });
        }

        public String getText() {
            return text.getObject();
        }

        public void setSplash( String splash ) {
            runOnRender(()->{
                this.splash.updateObject(splash);
            });
        }

        public String getSplash() {
            return splash.getObject();
        }



        public void setValue( RangedValueModel value ) {
            // Setting the same model again does nothing. The field is set on the calling thread so
            // getValue and isDone see the new model at once, while the bar, reference and
            // reordering happen on the render thread.
            if( this.value == value )
                return;

            this.value = value;
            runOnRender(()->{
                progress.setModel(value);
                valueRef = value.createReference();
                markActive(this);
            });
        }

        public RangedValueModel getValue() {
            return value;
        }

        /**
         * Finished when the text is null or the value model reaches 100 percent; with no model it
         * stays open until closed or given null text.
         */
        public boolean isDone() {
            if( text.getObject() == null )
                return true;
            return value != null ? value.getPercent() >= 1.0 : false;
        }

        public void close() {
            markDone(this);
        }
    }
}
