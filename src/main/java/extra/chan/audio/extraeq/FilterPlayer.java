/*
 * Plays an MP3 file or live microphone audio through a bank of peaking biquad filters that act as
 * a graphic equalizer. run opens a stereo AudioTrack and then hands off to playMp3, which decodes
 * frames with javazoom, filters them and writes the PCM to the track, or to playMic, which uses
 * native OpenSL calls and a SpeakerThread to record, filter and play. Audio moves only while
 * setPlay has set isPlay, and end clears is_run so the loops exit and run releases the track. The
 * filter banks are rebuilt and read under this object's lock, so setGain and setBandNum from other
 * threads never meet a half-swapped array.
 */
package extra.chan.audio.extraeq;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import extra.chan.audio.extraeq.abstracts.BandNum;
import extra.chan.audio.extraeq.utils.BiQuadraticFilter;
import extra.chan.audio.extraeq.utils.SpeakerThread;
import extra.chan.lib.utils.Fun;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class FilterPlayer extends Thread {
    /**
     * Starts at 44100 Hz and is replaced by the decoded frame rate through resetSampleRate; the
     * filter coefficients are built for this rate.
     */
    private int sample_rate = 44100;
    private AudioTrack at = null;
    /**
     * Loop flag for playMp3 and playMic, cleared by end() or by any failure; volatile because it
     * is written and read on different threads.
     */
    private volatile boolean is_run = false;

    private String filePath = "";
    /**
     * When false, the playback loops idle instead of ending: 500 ms sleeps for a file, 100 ms for
     * the mic.
     */
    private volatile boolean isPlay = false;

    /**
     * Static, so it is shared by every instance; a constructor given DEFAULT keeps whatever mode
     * the last instance set.
     */
    private static Mode mode = Mode.FILE;

    /**
     * filterArr processes left or mono samples and filter2Arr processes right samples, so each
     * channel runs through its own filter objects.
     */
    private BiQuadraticFilter[] filterArr;
    private BiQuadraticFilter[] filter2Arr;
    /**
     * Centre frequencies in Hz with 10, 16 and 32 entries; resetFilter reads the chosen array up
     * to bandNum, so bandNum must not exceed its length.
     */
    private int[] frequency10Arr = {32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384};
    private int[] frequency16Arr = {20, 32, 50, 80, 126, 200, 317, 502, 796, 1300, 2000, 3200, 5000, 8000, 13000, 20000};
    private int[] frequency32Arr = {30, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 640, 800, 950, 1100, 1300, 1600, 2000, 2400, 2900, 3400, 4000, 4800, 5800, 7000, 8400, 10000, 12800, 16000, 19000};

    private int bandNum = BandNum.BAND_10;

    private Listener listener;

    public enum Mode {
        DEFAULT,
        FILE,
        MIC,
    }

    public interface Listener {
        void onComplete(int bandNum, String file);

        void onMicPrepared();
    }

    /**
     * Filters are built here, so setGain works before the thread starts.
     */
    public FilterPlayer(int bandNum, Mode md, String filePath, Listener listener) {
        this.bandNum = bandNum;
        if (md != Mode.DEFAULT) {
            mode = md;
        }
        this.filePath = filePath;
        this.listener = listener;
        resetFilter();
    }


    public void run() {
        Log.e("FilterPlayer", "run");

        try {
            // If the track cannot be opened, nothing plays and onComplete is not called.
            if (resetSampleRate(sample_rate)) {
                is_run = true;
                // An empty path in FILE mode, or an extension other than mp3, skips straight to
                // cleanup and completion.
                if (mode == Mode.FILE && !filePath.contentEquals("")) {
                    Log.e("FilterPlayer", "play: " + filePath);
                    String ext = getFileExt(filePath);
                    if (ext.contentEquals("mp3")) {
                        // A file that cannot be read still releases the track and calls onComplete.
                        try {
                            playMp3(filePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (mode == Mode.MIC) {
                    Log.e("FilterPlayer", "play: Mic");
                    playMic();
                }

                is_run = false;
                if (at != null) {
                    at.stop();
                    at.release();
                    at = null;
                }

                Log.e("FilterPlayer", "onComplete");
                // end() nulls listener, so a player stopped through end does not report
                // completion.
                if (listener != null) listener.onComplete(bandNum, filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gains carry over only when the band count is unchanged: going from 10 to 16 bands gives 16
     * fresh gains of 0.0, while a sample-rate reset keeps all existing gains.
     */
    private synchronized void resetFilter() {
        // Keep the current gains when the band count is unchanged
        double[] gainArr = new double[bandNum];
        if (filterArr != null && gainArr.length == filterArr.length) {
            for (int i = 0; i < gainArr.length; i++) {
                gainArr[i] = filterArr[i].getGain();
            }
        }

        filterArr = new BiQuadraticFilter[bandNum];
        int[] frequencyArr;
        if (bandNum == BandNum.BAND_10) {
            frequencyArr = frequency10Arr;
        } else if (bandNum == BandNum.BAND_16) {
            frequencyArr = frequency16Arr;
        } else {
            frequencyArr = frequency32Arr;
        }
        for (int i = 0; i < filterArr.length; i++) {
            // Q rises with band count (2 for 10 bands, 3.2 for 16, 6 otherwise) because denser
            // bands need narrower peaks.
            filterArr[i] = new BiQuadraticFilter(BiQuadraticFilter.Type.PEAK, frequencyArr[i], sample_rate, bandNum == BandNum.BAND_10 ? 2f : (bandNum == BandNum.BAND_16 ? 3.2f : 6f), gainArr[i]);
            filterArr[i].tag = i;
        }

        // The right-channel bank gets the same frequency, Q and gain per band as the left.
        filter2Arr = new BiQuadraticFilter[bandNum];
        for (int i = 0; i < filter2Arr.length; i++) {
            filter2Arr[i] = new BiQuadraticFilter(BiQuadraticFilter.Type.PEAK, frequencyArr[i], sample_rate, bandNum == BandNum.BAND_10 ? 2f : (bandNum == BandNum.BAND_16 ? 3.2f : 6f), gainArr[i]);
            filter2Arr[i].tag = i;
        }
    }

    /**
     * Releases any old track, rebuilds the filters for the new rate, and opens and starts a 16-bit
     * stereo streaming track at the minimum buffer size; any exception returns false.
     */
    private boolean resetSampleRate(int sampleRate) {
        Log.e("FilterPlayer", "resetSampleRate: " + sampleRate);

        try {
            if (at != null) {
                at.stop();
                at.release();
                at = null;
            }
            this.sample_rate = sampleRate;
            resetFilter();
            // The track is always stereo, so mono input is expanded to left/right pairs in
            // playMp3.
            int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            int minBufferSize = AudioTrack.getMinBufferSize(this.sample_rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            at = new AudioTrack(AudioManager.STREAM_MUSIC, this.sample_rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

            at.play();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static {
        // The opensl native methods in this class are bound from this library.
        try {
            System.loadLibrary("extra-opensl");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static native void openslConfig(int sampleRate, int bufferSizeInBytes);

    public static native boolean openslCreateEngine();

    public static native void openslShutdown();

    /**
     * Example: "song.MP3" gives "mp3"; ".mp3" (dot at index 0) and "song." both give "".
     */
    private String getFileExt(String fileName) {
        String extension = "";

        int i = fileName.lastIndexOf(".");
        if (i > 0 && fileName.length() > i + 1) {
            extension = fileName.substring(i + 1);
            extension = extension.toLowerCase(Locale.ENGLISH);
        }

        return extension;
    }

    public void playMp3(String filePath) throws Exception {
        File file = new File(filePath);
        InputStream stream = new BufferedInputStream(new FileInputStream(file), 8 * 1024);
        Bitstream bitstream = new Bitstream(stream);
        Decoder decoder = new Decoder();
        // totalMs starts at 0 and only grows, so the test below turns seeking off at the first
        // frame and every frame is decoded.
        float totalMs = 0;
        boolean seeking = true;

        // Longest per-frame filter time seen so far, logged each time it grows.
        long maxT = 0;
        while (is_run) {
            if (isPlay) {
                try {
                    Header frameHeader = bitstream.readFrame();
                    // A null header means end of stream, so the loop ends after this pass.
                    if (frameHeader == null) {
                        is_run = false;
                    } else {
                        totalMs = totalMs + frameHeader.ms_per_frame();
                        if (totalMs >= 0)
                            seeking = false;

                        if (seeking == false) {
                            SampleBuffer output = (SampleBuffer) decoder.decodeFrame(frameHeader, bitstream);

                            // A rate change reopens the track and rebuilds the filters at the new
                            // rate, keeping the current gains.
                            if (output.getSampleFrequency() != sample_rate) {
                                if (!resetSampleRate(output.getSampleFrequency())) {
                                    is_run = false;
                                }
                            }

                            long t = System.currentTimeMillis();
                            // Copies only the getBufferLength valid samples, so filtering never
                            // touches the decoder's own buffer.
                            short[] pcm = Arrays.copyOf(output.getBuffer(), output.getBufferLength());

                            // Deinterleaves in pairs: [L0,R0,L1,R1] becomes pcmL [L0,L1] and pcmR
                            // [R0,R1]. The length is taken to be even.
                            if (output.getChannelCount() == 2) {
                                short[] pcmL = new short[pcm.length / 2];
                                short[] pcmR = new short[pcm.length / 2];
                                for (int i = 0, j = 0; i < pcm.length; i++) {
                                    pcmL[j] = pcm[i];
                                    pcmR[j] = pcm[++i];
                                    j++;
                                }

                                // Left and right go through separate banks, so one channel's
                                // samples never pass through the other channel's filters.
                                pcmL = filter(pcmL);
                                pcmR = filter2(pcmR);

                                // Reinterleaves the filtered halves into pcm in the same L,R
                                // order.
                                for (int i = 0, j = 0; i < pcm.length; i++) {
                                    pcm[i] = pcmL[j];
                                    pcm[++i] = pcmR[j];
                                    j++;
                                }
                            } else if (output.getChannelCount() > 1) {
                                // Only the first channel of each frame is kept: with 4 channels
                                // and 8 samples, p holds samples 0 and 4.
                                short[] p = new short[pcm.length / output.getChannelCount()];
                                for (int i = 0, j = 0; i < pcm.length; ) {
                                    p[j] = pcm[i];
                                    i += output.getChannelCount();
                                    j++;
                                }

                                pcm = filter(p);
                            } else if (output.getChannelCount() == 1) {
                                short[] p = new short[pcm.length * 2];
                                // The samples are filtered at their own rate, then each becomes an
                                // identical left/right pair, so p is twice as long as pcm.
                                pcm = filter(pcm);
                                for (int i = 0, j = 0; i < pcm.length; i++) {
                                    p[j] = pcm[i];
                                    p[j + 1] = pcm[i];
                                    j += 2;
                                }

                                pcm = p;
                            }

                            // Measures conversion and filtering only, not the write below.
                            if (System.currentTimeMillis() - t > maxT) {
                                maxT = System.currentTimeMillis() - t;
                                Log.e("maxT", maxT + "ms");
                            }

                            // The track is in stream mode, so this write blocks until the data is
                            // queued, which paces the loop to the playback rate.
                            at.write(pcm, 0, pcm.length);
                        }
                    }

                    // Runs after every frame header, including the final null one.
                    bitstream.closeFrame();
                } catch (Exception e) {
                    // Any decode or write error ends playback instead of skipping the frame.
                    e.printStackTrace();
                    is_run = false;
                }
            } else {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                    is_run = false;
                }
            }
        }

        // Reached only when the loop exits normally; an exception thrown before this point skips
        // both closes.
        bitstream.close();
        stream.close();
    }

    public static native void openslSetFx(float p);

    public static native boolean openslIsBufferReady();

    public static native boolean openslCreateBufferQueueAudioPlayer();

    public static native boolean openslCreateAudioRecorder();

    public static native void openslSetBuffer(short[] buffer);

    public static native short[] openslGetBuffer();

    public static native void openslSetPause(boolean flag);

    public static native void openslSetMute(boolean flag);

    public static native int openslGetVolumeMax();

    public static native boolean openslStartRecording();

    /**
     * MIC_INIT while playMic waits for setMicReady, MIC_PREPARED once recording has started.
     */
    public static int MIC_INIT = 1;
    public static int MIC_PREPARED = 2;
    public static volatile int micState = MIC_INIT;

    /**
     * Starts native recording and releases playMic's wait loop; it is meant to be called after
     * onMicPrepared.
     */
    public void setMicReady() {
        openslStartRecording();
        micState = MIC_PREPARED;
    }

    private void playMic() throws Exception {
        // Resetting here stops a MIC_PREPARED left over from an earlier session from skipping the
        // wait.
        micState = MIC_INIT;

        try {
            // Create the engine
            if (!openslCreateEngine()) {
                Log.e("playMic", "STATE_ERROR: openslCreateEngine");
                is_run = false;
                return;
            }

            // Create audio player
            if (!openslCreateBufferQueueAudioPlayer()) {
                Log.e("playMic", "STATE_ERROR: openslCreateBufferQueueAudioPlayer");
                is_run = false;
                openslShutdown();
                return;
            }

            // Create audio recorder
            if (!openslCreateAudioRecorder()) {
                Log.e("playMic", "STATE_ERROR: openslCreateAudioRecorder");
                is_run = false;
                openslShutdown();
                return;
            }

            openslSetMute(false);
        } catch (Error e) {
            e.printStackTrace();
            is_run = false;
        }

        // Also runs after a caught Error, but the early returns above skip it.
        if (listener != null) listener.onMicPrepared();
        // Waits in 100 ms steps until setMicReady or end().
        while (is_run && micState == MIC_INIT) {
            try {
                Thread.sleep(100);
            } catch (Error e) {
            }
        }
        Log.e("playMic", "MIC_PREPARED");

        // Each buffer the SpeakerThread delivers is run through the left bank only and handed to
        // native output.
        SpeakerThread speakerThread = new SpeakerThread(new SpeakerThread.Listener() {
            @Override
            public void onBuffer(short[] pcm) {
                try {
                    openslSetBuffer(filter(pcm));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        while (is_run && speakerThread.isRunning()) {
            if (isPlay) {
                // Polls every 3 ms while no buffer is ready; after draining at least one buffer it
                // sleeps 15 ms.
                long t = 3;
                try {
                    while (openslIsBufferReady()) {
                        SpeakerThread.add(openslGetBuffer());
                        t = 15;
                    }
                    Thread.sleep(t);
                } catch (Exception e) {
                    e.printStackTrace();
                    is_run = false;
                }
            } else {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    is_run = false;
                }
            }
        }

        // Teardown order: stop the speaker thread, mute, pause, shut the engine down, then wait
        // 500 ms before run releases the track.
        speakerThread.end();

        openslSetMute(true);
        openslSetPause(true);
        openslShutdown();

        Thread.sleep(500);
    }

    /**
     * Converts to double, runs the whole buffer through each band in turn (a cascade), and
     * converts back. Holding the lock keeps resetFilter from swapping filterArr mid-buffer.
     */
    private synchronized short[] filter(short[] pcm) throws Exception {
        return Fun.doubleToShort(filter(Fun.shortToDouble(pcm)));
    }

    /**
     * Filters in place. On an exception the partly filtered buffer is returned as it stands.
     */
    private synchronized double[] filter(double[] pcm) {
        try {
            for (int i = 0; i < filterArr.length; i++) {
                for (int j = 0; j < pcm.length; j++) {
                    pcm[j] = filterArr[i].filter(pcm[j]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pcm;
    }

    /**
     * Same cascade as filter, on the right-channel bank.
     */
    private synchronized short[] filter2(short[] pcm) throws Exception {
        return Fun.doubleToShort(filter2(Fun.shortToDouble(pcm)));
    }

    private synchronized double[] filter2(double[] pcm) {
        try {
            for (int i = 0; i < filter2Arr.length; i++) {
                for (int j = 0; j < pcm.length; j++) {
                    pcm[j] = filter2Arr[i].filter(pcm[j]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pcm;
    }

    public boolean isPlaying() {
        return isPlay;
    }

    public boolean isRunning() {
        return is_run;
    }

    /**
     * In FILE mode with no path, play is refused; the return value is the state actually set.
     */
    public boolean setPlay(boolean play) {
        if (mode == Mode.FILE && filePath.contentEquals("")) {
            isPlay = false;
        } else {
            isPlay = play;
        }

        return isPlay;
    }

    public int getBandNum() {
        return bandNum;
    }

    /**
     * A changed band count rebuilds both banks and sets every gain to 0.0.
     */
    public void setBandNum(int bandNum) {
        this.bandNum = bandNum;
        resetFilter();
    }

    /**
     * An out-of-range index is ignored; both banks get the gain so the left and right channels
     * stay matched.
     */
    public synchronized void setGain(int i, double gain) {
        if (i >= 0 && i < filterArr.length) {
            filterArr[i].setGain(gain);
        }

        if (i >= 0 && i < filter2Arr.length) {
            filter2Arr[i].setGain(gain);
        }
    }

    public Mode getMode() {
        return mode;
    }

    public String getPath() {
        return filePath;
    }

    /**
     * Does not wait: the loops stop at their next check, and run then cleans up without calling
     * onComplete.
     */
    public void end() {
        is_run = false;
        listener = null;
    }
}
