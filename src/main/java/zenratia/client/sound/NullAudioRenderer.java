/*
 * Implements the jME AudioRenderer contract with every method left empty, so listener, source,
 * filter and lifecycle calls made through it change nothing and produce no sound.
 */
package zenratia.client.sound;

import com.jme3.audio.AudioData;
import com.jme3.audio.AudioParam;
import com.jme3.audio.AudioRenderer;
import com.jme3.audio.AudioSource;
import com.jme3.audio.Environment;
import com.jme3.audio.Filter;
import com.jme3.audio.Listener;
import com.jme3.audio.ListenerParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An AudioRenderer that does nothing.
 *
 *
 */
public class NullAudioRenderer implements AudioRenderer {

     static Logger log = LoggerFactory.getLogger(NullAudioRenderer.class);

     @Override
     public void setListener(Listener listener) {
     }

     public void setEnvironment(Environment env) {
     }

     public void playSourceInstance(AudioSource src) {
     }

     public void playSource(AudioSource src) {
     }

     public void pauseSource(AudioSource src) {
     }

     public void stopSource(AudioSource src) {
     }

     public void updateSourceParam(AudioSource src, AudioParam param) {
     }

     public void updateListenerParam(Listener listener, ListenerParam param) {
     }

     /**
      * With nothing ever playing, the playback position of any source is reported as 0.
      */
     public float getSourcePlaybackTime(AudioSource src) {
          return 0;
     }

     public void deleteFilter(Filter filter) {
     }

     public void deleteAudioData(AudioData ad) {
     }

     /**
      * Initialization and cleanup do no work, so there is nothing to set up before use or release
      * afterwards.
      */
     public void initialize() {
     }

     public void update(float tpf) {
     }

     public void pauseAll() {
     }

     public void resumeAll() {
     }

     public void cleanup() {
     }
}
