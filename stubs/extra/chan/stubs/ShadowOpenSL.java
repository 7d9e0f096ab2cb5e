package extra.chan.stubs;

import extra.chan.audio.extraeq.FilterPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;

/**
 * Stand-in for the native library extra-opensl (OpenSL ES on a device): a shadow of FilterPlayer's
 * static natives. The recorder records what the microphone hears (handed in by hear()), and the
 * player plays into ShadowSpeaker's record.
 */
@Implements(FilterPlayer.class)
public class ShadowOpenSL {
    private static final ArrayDeque<short[]> recorded = new ArrayDeque<>();
    private static boolean engine, player, recorder, recording, muted, paused;

    /**
     * The microphone hears a buffer. Nothing is recorded before openslStartRecording.
     */
    public static synchronized void hear(short[] pcm) {
        if (recording) {
            recorded.add(pcm.clone());
        }
    }

    public static synchronized boolean engineExists() {
        return engine;
    }

    @Implementation
    protected static synchronized boolean openslCreateEngine() {
        engine = true;
        return true;
    }

    @Implementation
    protected static synchronized boolean openslCreateBufferQueueAudioPlayer() {
        player = engine;
        muted = false;
        paused = false;
        return player;
    }

    @Implementation
    protected static synchronized boolean openslCreateAudioRecorder() {
        recorder = engine;
        return recorder;
    }

    @Implementation
    protected static synchronized boolean openslStartRecording() {
        recording = recorder;
        return recording;
    }

    @Implementation
    protected static synchronized boolean openslIsBufferReady() {
        return recording && !recorded.isEmpty();
    }

    @Implementation
    protected static synchronized short[] openslGetBuffer() {
        return recorded.poll();
    }

    @Implementation
    protected static synchronized void openslSetBuffer(short[] buffer) {
        if (player && !muted && !paused) {
            ShadowSpeaker.play(buffer, 0, buffer.length);
        }
    }

    @Implementation
    protected static synchronized void openslSetMute(boolean flag) {
        muted = flag;
    }

    @Implementation
    protected static synchronized void openslSetPause(boolean flag) {
        paused = flag;
    }

    @Implementation
    protected static synchronized void openslShutdown() {
        engine = player = recorder = recording = false;
        recorded.clear();
    }
}
