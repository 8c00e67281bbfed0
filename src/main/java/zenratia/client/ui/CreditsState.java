/*
 * Plays a list of timed text credits on the 2D GUI, showing one at a time with fade-in and
 * fade-out effects. Credits can be added before or after initialize; each Credit builds its label
 * position and effects in setup. update advances a clock, updateCurrent picks the first credit in
 * list order whose end has not passed, and that credit starts or stops itself against the clock.
 * When every credit has ended the clock resets to zero, so the sequence loops; disabling stops the
 * current credit, and enabling restarts from zero.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.anim.Animation;
import com.simsilica.lemur.anim.PanelTweens;
import com.simsilica.lemur.anim.SpatialTweens;
import com.simsilica.lemur.anim.Tween;
import com.simsilica.lemur.anim.TweenAnimation;
import com.simsilica.lemur.anim.Tweens;
import com.simsilica.lemur.effect.AbstractEffect;
import com.simsilica.lemur.effect.Effect;
import com.simsilica.lemur.effect.EffectInfo;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.List;

import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreditsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreditsState.class);

    private Node creditsRoot;
    /**
     * Seconds used both to shorten each credit's end when it is added and as the duration of each
     * fade when the effects run.
     */
    private float fadeTime = 2;

    private List<Credit> credits = new ArrayList<>();
    private Credit current = null;

    /**
     * Seconds since enable, reset to zero in onEnable and whenever all credits have ended.
     */
    private float time;

    public CreditsState() {
    }

    public void setFadeTime( float fadeTime ) {
        this.fadeTime = fadeTime;
    }

    public float getFadeTime() {
        return fadeTime;
    }

    /**
     * start and end are seconds on the credits clock; x and y are fractions of the GUI size. The
     * stored end is end minus fadeTime, so the fade-out finishes at end. Example: start 1, end 5,
     * fadeTime 2 stores end 3, fades out over 3..5. A later setFadeTime changes only credits added
     * afterwards.
     */
    public void addCredit( String message, double start, double end, double xPercent, double yPercent ) {
        Label label = new Label(message, new ElementId("credits.label"));
        Credit credit = new Credit(label, start, end - fadeTime, xPercent, yPercent);
        credits.add(credit);
        // Setup needs the GUI size, so before initialize it is deferred to initialize().
        if( isInitialized() ) {
            credit.setup();
        }
    }

    @Override
    protected void initialize( Application app ) {
        creditsRoot = new Node("creditsRoot");
        for( Credit c : credits ) {
            c.setup();
        }
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class, true).getGuiRoot().attachChild(creditsRoot);
        time = 0;
    }

    @Override
    protected void onDisable() {
        creditsRoot.removeFromParent();
        // Enabling again starts over from the first credit
        if( current != null ) {
            current.stop();
        }
        current = null;
    }

    @Override
    public void update( float tpf ) {
        time += tpf;

        updateCurrent();
        if( current != null ) {
            current.update(time);
        }
    }

    /**
     * Keeps the current credit until its end passes, then scans the list in order. This makes list
     * order matter. Example: fadeTime 2, A (0..5) stored end 3, B (5..10) stored end 8. At time 4
     * A is skipped and B becomes current, but B only starts at 5. After 8 nothing matches and the
     * clock resets.
     */
    protected void updateCurrent() {
        if( current != null ) {
            if( time < current.end ) {
                return;
            }
        }
        // Else we've changed
        if( current != null ) {
            current.stop();
        }
        current = null;
        for( Credit credit : credits ) {
            if( time > credit.end ) {
                continue;
            }
            current = credit;
            break;
        }
        log.info("current after loop:" + current);
        if( current == null ) {
            // Resetting here makes the next frame select the first credit again, which loops the
            // credits.
            time = 0;
        }
    }

    private class Credit {

        private Label label;
        private double start;
        private double end;
        private boolean running;
        private double xPercent;
        private double yPercent;

        public Credit( Label label, double start, double end, double xPercent, double yPercent ) {
            this.label = label;
            this.start = start;
            this.end = end;
            this.xPercent = xPercent;
            this.yPercent = yPercent;
        }

        public void start() {
            if( running ) {
                return;
            }
            this.running = true;

            label.setAlpha(0);
            // The label is made fully transparent first, so the fade-in starts from invisible.
            label.setColor(label.getColor());

            label.runEffect("open");
        }

        public void stop() {
            if( !running ) {
                return;
            }
            this.running = false;
            label.runEffect("close");
        }

        /**
         * Inside [start, end) the credit opens; at or past end it closes. The running flag makes
         * repeated calls each frame harmless.
         */
        public void update( float time ) {
            if( time >= start && time < end ) {
                start();
            } else if( time >= end ) {
                stop();
            }
        }

        protected void setup() {
            GuiState gui = getState(GuiState.class, true);
            float guiScale = gui.getStandardScale();
            Vector2f size = gui.getGuiSize();

            Vector3f pref = label.getPreferredSize();
            // The anchor is at the given fractions of the GUI size, at z 1000. The next line
            // shifts x left by half the scaled preferred width so the label is centered on it.
            // Example: a width of 1000 and xPercent 0.5 give 500, minus half the label width.
            Vector3f pos = new Vector3f((float)(size.x * xPercent), (float)(size.y * yPercent), 1000);

            pos.x = pos.x - pref.x * 0.5f * guiScale;

            // Parks the label off screen until the open effect moves it into place.
            label.setLocalTranslation(0, -600, 0);

            Effect<Panel> fadeIn = new AbstractEffect<Panel>("fade") {

                @Override
                public Animation create( Panel target, EffectInfo existing ) {
                    // Attaching runs alongside a one-frame delay (1/30 s), then an instant move to
                    // pos, then the fade from 0 to 1 over fadeTime.
                    Tween attach = SpatialTweens.attach(target, creditsRoot);
                    Tween delay = Tweens.delay(1.0 / 30.0);
                    Tween fade = PanelTweens.fade(target, 0f, 1f, fadeTime);
                    Tween move = SpatialTweens.move(target, pos, pos, 0);
                    return new TweenAnimation(Tweens.parallel(attach, Tweens.sequence(delay, move, fade) ));
                }
            };

            Effect<Panel> fadeOut = new AbstractEffect<Panel>("fade") {

                @Override
                public Animation create( Panel target, EffectInfo existing ) {
                    // Fades to zero first and only then detaches, so the label stays attached for
                    // the whole fade.
                    Tween fade = PanelTweens.fade(target, 1f, 0f, fadeTime);
                    Tween detach = SpatialTweens.detach(target);
                    return new TweenAnimation(fade, detach);
                }
            };

            label.addEffect("open", fadeIn);
            label.addEffect("close", fadeOut);
        }
    }
}
