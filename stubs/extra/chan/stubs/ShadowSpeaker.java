package extra.chan.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;

/**
 * Stand-in for the speaker: a shadow of AudioTrack that keeps the short[] samples written to it,
 * with the track's sample rate and channel count, in one record that callers read.
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    private static final ArrayList<short[]> record = new ArrayList<>();
    public static volatile int sampleRate;
    public static volatile int channelCount;

    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        sampleRate = track.getSampleRate();
        channelCount = track.getChannelCount();
        play(audioData, offsetInShorts, sizeInShorts);
        return sizeInShorts;
    }

    public static synchronized void play(short[] pcm, int offset, int size) {
        short[] copy = new short[size];
        System.arraycopy(pcm, offset, copy, 0, size);
        record.add(copy);
    }

    /**
     * All the samples played since the last clear(), in order.
     */
    public static synchronized short[] played() {
        int size = 0;
        for (short[] pcm : record) {
            size += pcm.length;
        }
        short[] all = new short[size];
        int at = 0;
        for (short[] pcm : record) {
            System.arraycopy(pcm, 0, all, at, pcm.length);
            at += pcm.length;
        }
        return all;
    }

    public static synchronized void clear() {
        record.clear();
    }
}
