package extra.chan.audio.extraeq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import extra.chan.audio.extraeq.abstracts.BandNum;
import extra.chan.stubs.ShadowOpenSL;
import extra.chan.stubs.ShadowSpeaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FilterPlayerTest {
    private static final String STEREO = "src/test/resources/stereo44.mp3";
    private static final String MONO = "src/test/resources/mono22.mp3";

    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final FilterPlayer.Listener listener = new FilterPlayer.Listener() {
        @Override
        public void onComplete(int bandNum, String file) {
            calls.add(bandNum + " " + file);
        }

        @Override
        public void onMicPrepared() {
            calls.add("prepared");
        }
    };

    @Before
    public void clearSpeaker() {
        ShadowSpeaker.clear();
    }

    private FilterPlayer player(String path) {
        return new FilterPlayer(BandNum.BAND_10, FilterPlayer.Mode.FILE, path, listener);
    }

    private short[] play(FilterPlayer player) throws Exception {
        ShadowSpeaker.clear();
        player.start();
        player.setPlay(true);
        player.join(20000);
        assertFalse(player.isAlive());
        return ShadowSpeaker.played();
    }

    private static double rms(short[] pcm, int from, int step) {
        double sum = 0;
        for (int i = from; i < pcm.length; i += step) {
            sum += (double) pcm[i] * pcm[i];
        }
        return Math.sqrt(sum / (pcm.length / step));
    }

    @Test
    public void playsMp3ThroughEqualizer() throws Exception {
        short[] pcm = play(player(STEREO));

        assertEquals(List.of("10 " + STEREO), calls);
        assertEquals(44100, ShadowSpeaker.sampleRate);
        assertEquals(2, ShadowSpeaker.channelCount);
        assertTrue(pcm.length >= 44100);
        assertTrue(rms(pcm, 0, 2) > 3000 && rms(pcm, 1, 2) > 3000);
    }

    @Test
    public void boostedBandRaisesToneOnBothChannels() throws Exception {
        short[] flat = play(player(STEREO));
        FilterPlayer boosted = player(STEREO);
        boosted.setGain(5, 12);
        short[] pcm = play(boosted);

        assertTrue(rms(pcm, 0, 2) > 3 * rms(flat, 0, 2));
        assertTrue(rms(pcm, 1, 2) > 3 * rms(flat, 1, 2));
    }

    @Test
    public void gainsKeptOnlyForSameBandCountAndOutOfRangeIgnored() throws Exception {
        double flat = rms(play(player(STEREO)), 0, 1);

        FilterPlayer same = player(STEREO);
        same.setGain(5, 12);
        same.setBandNum(BandNum.BAND_10);
        assertTrue(rms(play(same), 0, 1) > 3 * flat);

        FilterPlayer other = player(STEREO);
        other.setGain(5, 12);
        other.setBandNum(BandNum.BAND_16);
        assertEquals(BandNum.BAND_16, other.getBandNum());
        assertEquals(flat, rms(play(other), 0, 1), flat * 0.01);

        FilterPlayer outside = player(STEREO);
        outside.setGain(-1, 12);
        outside.setGain(10, 12);
        assertEquals(flat, rms(play(outside), 0, 1), flat * 0.01);
    }

    @Test
    public void monoFileAtOtherRateFillsFramesAndKeepsGain() throws Exception {
        short[] flat = play(player(MONO));
        FilterPlayer boosted = player(MONO);
        boosted.setGain(5, 12);
        short[] pcm = play(boosted);

        assertEquals(22050, ShadowSpeaker.sampleRate);
        int zeros = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            assertEquals(pcm[i], pcm[i + 1]);
            if (pcm[i] == 0) {
                zeros += 2;
            }
        }
        assertTrue(zeros < pcm.length / 20);
        assertTrue(rms(pcm, 0, 1) > 3 * rms(flat, 0, 1));
    }

    @Test
    public void onlyMp3NamesAreDecodedAndUnreadableOnesComplete() throws Exception {
        File dir = Files.createTempDirectory("eq").toFile();
        File wav = new File(dir, "tone.wav");
        File upper = new File(dir, "tone.MP3");
        Files.copy(new File(STEREO).toPath(), wav.toPath());
        Files.copy(new File(STEREO).toPath(), upper.toPath());

        String missing = new File(dir, "missing.mp3").getPath();
        assertEquals(0, play(player(wav.getPath())).length);
        assertTrue(play(player(upper.getPath())).length > 0);
        assertEquals(0, play(player(missing)).length);
        assertEquals(List.of("10 " + wav.getPath(), "10 " + upper.getPath(), "10 " + missing), calls);
    }

    @Test
    public void setPlayAndModeRules() {
        FilterPlayer noPath = player("");
        assertFalse(noPath.setPlay(true));
        assertFalse(noPath.isPlaying());

        FilterPlayer mic = new FilterPlayer(BandNum.BAND_10, FilterPlayer.Mode.MIC, "", listener);
        assertTrue(mic.setPlay(true));
        FilterPlayer keeps = new FilterPlayer(BandNum.BAND_10, FilterPlayer.Mode.DEFAULT, STEREO, listener);
        assertEquals(FilterPlayer.Mode.MIC, keeps.getMode());
        assertEquals(STEREO, keeps.getPath());
    }

    private static void startPaused(FilterPlayer player) throws Exception {
        player.start();
        while (!player.isRunning()) {
            Thread.sleep(10);
        }
    }

    @Test
    public void pausesResumesAndEndsWithoutOnComplete() throws Exception {
        FilterPlayer paused = player(STEREO);
        startPaused(paused);
        Thread.sleep(200);
        assertEquals(0, ShadowSpeaker.played().length);
        assertTrue(paused.setPlay(true));
        paused.join(20000);
        assertTrue(ShadowSpeaker.played().length > 0);
        assertEquals(List.of("10 " + STEREO), calls);

        FilterPlayer ended = player(STEREO);
        startPaused(ended);
        ended.end();
        ended.join(5000);
        assertFalse(ended.isAlive());
        assertFalse(ended.isRunning());
        assertEquals(1, calls.size());
    }

    /**
     * Plays a 1 kHz tone through the microphone, heard in buffers of 1024 samples.
     */
    private short[] playMic(double gain, short[] tone) throws Exception {
        ShadowSpeaker.clear();
        FilterPlayer[] mic = new FilterPlayer[1];
        mic[0] = new FilterPlayer(BandNum.BAND_10, FilterPlayer.Mode.MIC, "", new FilterPlayer.Listener() {
            @Override
            public void onComplete(int bandNum, String file) {
                calls.add(bandNum + " " + file);
            }

            @Override
            public void onMicPrepared() {
                mic[0].setMicReady();
                for (int i = 0; i < tone.length; i += 1024) {
                    ShadowOpenSL.hear(Arrays.copyOfRange(tone, i, i + 1024));
                }
            }
        });
        mic[0].setGain(5, gain);
        mic[0].start();
        mic[0].setPlay(true);
        for (int i = 0; i < 1000 && ShadowSpeaker.played().length < tone.length; i++) {
            Thread.sleep(10);
        }
        mic[0].end();
        mic[0].join(5000);
        assertFalse(mic[0].isAlive());
        assertFalse(ShadowOpenSL.engineExists());
        return ShadowSpeaker.played();
    }

    @Test
    public void equalizesMicrophone() throws Exception {
        short[] tone = new short[16 * 1024];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (3000 * Math.sin(2 * Math.PI * 1000 * i / 44100));
        }

        assertArrayEquals(tone, playMic(0, tone));
        assertTrue(rms(playMic(12, tone), 0, 1) > 3 * rms(tone, 0, 1));
        assertTrue(calls.isEmpty());
    }
}
