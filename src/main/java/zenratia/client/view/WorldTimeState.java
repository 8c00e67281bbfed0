/*
 * Keeps the client's WorldTime clock in step with TimeState and, in single player, offers a debug
 * window for pausing time and editing the date and clock fields. initialize takes WorldTime from
 * the game systems and applies the world age as its base offset, read from the systems or else
 * from the world entity's component. In single player it also finds the hosted game's WorldTime.
 * Each update first applies spinner edits to worldTime and forwards any base-offset change to the
 * host clock. Then, unless paused, it sets real time from TimeState and writes the fields back
 * into the spinners. Pausing freezes real time, and resuming subtracts the paused span from the
 * base offset.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.SequenceModel;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.ValueEditors;
import com.simsilica.lemur.ValueRenderers;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.state.GameSystemsState;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.MainGameFunctions;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.TimeState;
import zenratia.net.AccountSession;
import zenratia.world.WorldTime;
import zenratia.world.WorldTimeSource;
import zenratia.world.es.WorldAge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldTimeState extends BaseAppState implements WorldTimeSource {

    static Logger log = LoggerFactory.getLogger(WorldTimeState.class);

    private TimeState timeState;
    private EntityData ed;
    private WorldTime worldTime;
    /**
     * Set only when a single-player hosted game exists; it receives base-offset deltas from debug
     * edits.
     */
    private WorldTime hostWorldTime;

    private boolean paused;
    /**
     * TimeState time captured at pause; while paused, update stops advancing real time.
     */
    private long pauseTime;

    private Container window;
    private Action pauseAction;
    private Spinner<Double> year, month, day, hour, minute;
    /**
     * Versioned references that report user edits to the matching spinners.
     */
    private VersionedReference<Double> yearRef, monthRef, dayRef, hourRef, minuteRef;

    /**
     * Returns the real time in nanoseconds as currently tracked by the
     * WorldTime maintained here.
     */
    public long getSimTime() {
        return worldTime.getRealTimeNanos();
    }

    public double getGameTime() {
        return worldTime.getGameTime();
    }

    public WorldTime getWorldTime() {
        // Returns worldTime.clone(), whereas getWorldTimeSource hands out the shared instance
        // itself.
        return worldTime.clone();
    }

    public WorldTime getWorldTimeSource() {
        return worldTime;
    }

    @Override
    protected void initialize( Application app ) {
        // The true flag makes getState fail if the state is missing, so TimeState and
        // ConnectionState are required.
        this.timeState = getState(TimeState.class, true);
        this.ed = getState(ConnectionState.class, true).getEntityData();

        this.worldTime = getState(GameSystemsState.class, true).get(WorldTime.class);

        HostedGameState host = getState(HostedGameState.class);
        if( host != null && host.isSinglePlayer() ) {
            this.hostWorldTime = host.getSystems().get(WorldTime.class);
            log.info("Found host worldTime:" + hostWorldTime);
        }

        WorldAge offset = getState(GameSystemsState.class, true).get(WorldAge.class);
        // Fallback when the game systems hold no WorldAge: read it from the world entity reported
        // by the account session.
        if( offset == null ) {
            // Try to grab it directly
            AccountSession as = getState(ConnectionState.class, true).getService(AccountSession.class);
            EntityId worldEntity = as.getWorldEntity();
            offset = ed.getComponent(worldEntity, WorldAge.class);
        }

        if( offset != null ) {
            log.info("Setting base offset to:" + offset.getAge());
            worldTime.setBaseOffset(offset.getAge());
        } else {
            log.warn("No offset time found.");
        }

        // The time debug window is only offered in single player
        if( getState(GameSessionState.class).isSinglePlayer() ) {
            createSettingsWindow();
        }
    }

    protected void createSettingsWindow() {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Time Debug", new ElementId("title.label")));
        Container props = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        
        //
        // Pause
        //
        props.addChild(new Label("", new ElementId("time.label")));
        // Calls togglePause by name; the action's label switches between Pause and Resume.
        this.pauseAction = new CallMethodAction("Pause", this, "togglePause");
        props.addChild(new ActionButton(pauseAction), 1);

        //
        // Year, month, day
        //
        props.addChild(new Label("Year", new ElementId("time.label")));
        this.year = props.addChild(createSpinner(1, 2000, 1), 1);
        this.yearRef = year.getModel().createReference();

        props.addChild(new Label("Month", new ElementId("time.label")));
        // Shown 1-based; update subtracts 1 before calling setMonth, and updateFields adds it
        // back.
        this.month = props.addChild(createSpinner(0, 13, 1), 1);
        this.monthRef = month.getModel().createReference();

        props.addChild(new Label("Day", new ElementId("time.label")));
        this.day = props.addChild(createSpinner(0, 29, 1), 1);
        this.dayRef = day.getModel().createReference();

        //
        // Hour, minute
        //
        props.addChild(new Label("Hour", new ElementId("time.label")));
        this.hour = props.addChild(createSpinner(-1, 24, 1), 1);
        this.hourRef = hour.getModel().createReference();

        props.addChild(new Label("Min.", new ElementId("time.label")));
        this.minute = props.addChild(createSpinner(-1, 60, 1), 1);
        this.minuteRef = minute.getModel().createReference();

        //
        // Register for the debug toggle
        //
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Registered only when the window exists, which matches the window check in cleanup.
        inputMapper.addDelegate(MainGameFunctions.F_TIME_DEBUG, this, "toggleTimeDebug");
    }

    public void toggleTimeDebug() {
        log.info("toggleTimeDebug()");
        // A window with no parent is hidden; it is placed at the right edge, so a 1280-wide GUI
        // and a 300-wide window give x 980.
        if( window.getParent() == null ) {
            Vector3f pref = window.getPreferredSize();
            Vector2f guiSize = getState(GuiState.class).getGuiSize();
            window.setLocalTranslation(guiSize.x - pref.x, pref.y, 0);

            GuiGlobals.getInstance().getPopupState().showPopup(window);
            getState(GameSessionState.class).openMiscPopup(window);
        } else {
            getState(GameSessionState.class).closeMiscPopup();
        }
    }

    protected void togglePause() {
        log.info("togglePause()");
        if( paused ) {
            // Resume
            log.info("Resuming time...");
            this.paused = false;

            // Adjust the base offset to compensate for paused time
            long offset = timeState.getTime() - pauseTime;
            offset = worldTime.getBaseOffset() - offset;
            worldTime.setBaseOffset(offset);

            pauseAction.setName("Pause");
        } else {
            // Pause
            log.info("Pausing time...");

            this.paused = true;

            // Remember our pause time
            this.pauseTime = timeState.getTime();
            pauseAction.setName("Resume");
        }
    }

    @Override
    protected void cleanup( Application app ) {
        // Unregister from the debug toggle
        if( window != null ) {
            InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
            inputMapper.removeDelegate(MainGameFunctions.F_TIME_DEBUG, this, "toggleTimeDebug");
        }
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        
        if( window != null ) {
            // Base offset snapshot, compared after the edits to detect whether any setter moved
            // it.
            long before = worldTime.getBaseOffset();
            if( yearRef.update() ) {
                log.info("year has changed");
                worldTime.setYear((int)yearRef.get().doubleValue());
            }
            if( monthRef.update() ) {
                log.info("month has changed");
                // The spinner is 1-based, so 1 maps to month 0.
                worldTime.setMonth((int)monthRef.get().doubleValue() - 1);
            }
            if( dayRef.update() ) {
                log.info("day has changed");
                worldTime.setDay((int)dayRef.get().doubleValue() - 1);
            }
            if( hourRef.update() ) {
                log.info("hour has changed");
                worldTime.setHour((int)hourRef.get().doubleValue());
            }
            if( minuteRef.update() ) {
                log.info("minute has changed");
                worldTime.setMinute((int)minuteRef.get().doubleValue());
            }

            long after = worldTime.getBaseOffset();
            if( after != before ) {

                // Propagate the change to a local, single player host if we
                // find it
                baseOffsetChanged(before, after);
            }
        }

        if( !paused ) {
            // Real time follows TimeState only while running; while paused it stays frozen, so the
            // clock stops.
            worldTime.setRealTimeNanos(timeState.getTime());
            if( window != null ) {
                // Writes the computed fields back, so edited values are replaced by what worldTime
                // now reports.
                updateFields(worldTime);
            }
        }
    }

    protected void updateFields( WorldTime time ) {        
        year.setValue((double)time.getYear());
        month.setValue((double)(time.getMonth() + 1)); // 1-based month
        day.setValue((double)(time.getDay() + 1)); // 1-based day
        hour.setValue((double)time.getHour());
        minute.setValue((double)time.getMinute());
        
        // Make sure we won't get triggers for the changes above
        yearRef.update();
        monthRef.update();
        dayRef.update();
        hourRef.update();
        minuteRef.update();        
    }

    protected void baseOffsetChanged( long before, long after ) {
        if( hostWorldTime != null ) {
            long base = hostWorldTime.getBaseOffset();
            // Applies the delta rather than copying the value, so before 100 and after 160 raise
            // the host base by 60 and keep the host's own offset.
            base += after - before;
            hostWorldTime.setBaseOffset(base);
        }
    }

    protected Spinner<Double> createSpinner( int min, int max, int step ) {
        // A ranged model from min to max, starting at 0, moved by step.
        SequenceModel<Double> model = SequenceModels.rangedSequence(new DefaultRangedValueModel(min, max, 0), step, 1);

        // Two digits by default, four when the range covers more than 100 values
        int digits = 2;
        if( (max - min + 1) > 100 ) {
            // Year covers 1..2000, which is 2000 values, so "%04.0f" shows year 7 as 0007; month
            // covers 0..13, which is 14 values, so "%02.0f" is used.
            digits = 4;
        }
        String format = "%0" + digits + ".0f";
        DefaultValueRenderer<Double> renderer = ValueRenderers.formattedRenderer(format, "error");
        Spinner<Double> result = new Spinner<Double>(model, renderer);
        // The editor parses with the same format the renderer displays.
        result.setValueEditor(ValueEditors.doubleEditor(format));

        return result;
    }
}
