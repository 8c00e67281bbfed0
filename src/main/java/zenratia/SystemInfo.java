/*
 * Keeps one shared SystemInfo whose build date is read once, when it is constructed, and writes a
 * plain-text report of that date and the engine, Java, OS, CPU and memory facts. When the instance
 * was made through initialize() with a jME context, the report also covers the context type,
 * display settings and renderer caps. When it was made lazily through getInstance() without a
 * context, those lines are left out.
 */
package zenratia;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.system.JmeVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Facts about the build and the machine, written to a text file at startup so
 *  that they can be attached to bug reports.
 */
public class SystemInfo {

    static Logger log = LoggerFactory.getLogger(SystemInfo.class);

    /**
     * Replaced by every initialize() call and created on demand by getInstance(), both under the
     * class lock.
     */
    private static SystemInfo instance;

    private final JmeContext context;
    private final String buildDate;

    protected SystemInfo( JmeContext context ) {
        this.context = context;
        this.buildDate = findBuildDate();
    }

    /**
     * Replaces any earlier instance, including one that getInstance() made without a context.
     */
    public static synchronized SystemInfo initialize( JmeContext context ) {
        instance = new SystemInfo(context);
        return instance;
    }

    /**
     * Before initialize() has run, this creates an instance with a null context, so write() then
     * skips the context lines.
     */
    public static synchronized SystemInfo getInstance() {
        if( instance == null ) {
            instance = new SystemInfo(null);
        }
        return instance;
    }

    /**
     *  The build date is taken as the time the game's classes were last written.
     */
    private static String findBuildDate() {
        try {
            URL url = SystemInfo.class.getResource("SystemInfo.class");
            // The URL of this class's own .class resource gives the file's last-modified time; a
            // missing resource is treated like an unknown time of 0.
            long time = url == null ? 0 : url.openConnection().getLastModified();
            // URLConnection reports 0 when it cannot tell the time, and that also gives "unknown".
            return time == 0 ? "unknown" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
        } catch( IOException e ) {
            return "unknown";
        }
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void write( File file ) {
        // The PrintWriter constructor throws if the file cannot be opened, and the catch below
        // only logs that, so no report is written in that case.
        try( PrintWriter out = new PrintWriter(file, "UTF-8") ) {
            out.println("Build date: " + buildDate);
            out.println("Engine: " + JmeVersion.FULL_NAME);
            out.println("Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
            out.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                        + " " + System.getProperty("os.arch"));
            Runtime rt = Runtime.getRuntime();
            out.println("Processors: " + rt.availableProcessors());
            // Integer division to whole megabytes, so 4294967296 bytes prints as 4096 MB.
            out.println("Max memory: " + (rt.maxMemory() / (1024 * 1024)) + " MB");
            // Null when the instance came from getInstance() before initialize().
            if( context != null ) {
                out.println("Context: " + context.getType());
                AppSettings settings = context.getSettings();
                if( settings != null ) {
                    out.println("Display: " + settings.getWidth() + "x" + settings.getHeight()
                                + " fullscreen:" + settings.isFullscreen() + " renderer:" + settings.getRenderer());
                }
                if( context.getRenderer() != null ) {
                    out.println("Renderer caps: " + context.getRenderer().getCaps());
                }
            }
        } catch( IOException e ) {
            log.error("Error writing:" + file, e);
        }
    }
}
