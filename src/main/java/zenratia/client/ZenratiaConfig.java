package zenratia.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The startup settings, read once from zenratia.properties in the working
 *  folder.  A missing file or setting gives the caller's default.
 */
public class ZenratiaConfig {

    static Logger log = LoggerFactory.getLogger(ZenratiaConfig.class);

    public static final String FILE_NAME = "zenratia.properties";

    private static ZenratiaConfig instance;

    private final Properties settings = new Properties();

    /**
     * With no file, settings stays empty and every lookup gives its default. A read error is only
     * logged.
     */
    protected ZenratiaConfig( File file ) {
        if( file.exists() ) {
            try( InputStream in = new FileInputStream(file) ) {
                settings.load(in);
                log.info("Loaded startup settings from:" + file);
            } catch( IOException e ) {
                log.error("Error reading:" + file, e);
            }
        }
    }

    public static synchronized ZenratiaConfig getInstance() {
        if( instance == null ) {
            instance = new ZenratiaConfig(new File(FILE_NAME));
        }
        return instance;
    }

    /**
     *  Returns the setting converted to the type of the default, or the default
     *  if it is not set or does not convert.
     */
    @SuppressWarnings("unchecked")
    public <T> T getStartupSetting( String name, T defaultValue ) {
        String value = settings.getProperty(name);
        // A null default gets the raw, untrimmed text, cast to T without conversion.
        if( value == null || defaultValue == null ) {
            return value == null ? defaultValue : (T)value;
        }
        // Surrounding spaces are dropped, so " 12 " converts to 12.
        value = value.trim();
        try {
            if( defaultValue instanceof Boolean ) {
                // Any text other than "true", in any case, gives false, never the default.
                return (T)Boolean.valueOf(value);
            } else if( defaultValue instanceof Integer ) {
                return (T)Integer.valueOf(value);
            } else if( defaultValue instanceof Long ) {
                return (T)Long.valueOf(value);
            } else if( defaultValue instanceof Float ) {
                return (T)Float.valueOf(value);
            } else if( defaultValue instanceof Double ) {
                return (T)Double.valueOf(value);
            }
        } catch( NumberFormatException e ) {
            log.warn("Bad value for " + name + ":" + value + ", using:" + defaultValue);
            return defaultValue;
        }
        // Defaults of other types, such as String, get the trimmed text.
        return (T)value;
    }

    public int getStartupSettingInt( String name, int defaultValue ) {
        // The int is boxed to Integer, which selects the Integer conversion.
        return getStartupSetting(name, defaultValue);
    }

    /**
     *  Returns all the startup settings as read.
     */
    public Properties getStartupSettings() {
        // This is the live Properties object, so changes to it are seen by later lookups.
        return settings;
    }

    /**
     *  Returns the folder that holds the worlds, "worlds" in the working folder
     *  unless the setting "WorldLibrary" names another.
     */
    public File getWorldLibrary() {
        return new File(getStartupSetting("WorldLibrary", "worlds"));
    }
}
