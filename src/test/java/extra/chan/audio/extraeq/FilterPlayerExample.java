package extra.chan.audio.extraeq;

import extra.chan.stubs.ShadowOpenSL;
import extra.chan.stubs.ShadowSpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The README's example: an app's part, run under Robolectric with the stand-ins.
 * mvn -q test -Dtest=FilterPlayerExample -Dmp3=IN.mp3 (or -Dmic=IN.wav) -Dbands=10
 * -Dgains=0,0,0,0,12,0,0,0,0,-12 -Dout=OUT.wav
 */
@RunWith(RobolectricTestRunner.class)
public class FilterPlayerExample {
    private static final int TIME_LIMIT_SECONDS = 300;

    @Test
    public void run() throws Exception {
        String mic = System.getProperty("mic");
        short[] heard = new short[0];
        AudioFormat format = null;
        if (mic != null) {
            // The WAV's 16-bit samples are what the microphone hears.
            AudioInputStream in = AudioSystem.getAudioInputStream(new File(mic));
            format = in.getFormat();
            byte[] bytes = in.readAllBytes();
            heard = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(heard);
        }

        short[] micPcm = heard;
        CountDownLatch complete = new CountDownLatch(1);
        FilterPlayer[] player = new FilterPlayer[1];
        player[0] = new FilterPlayer(Integer.parseInt(System.getProperty("bands", "10")),
                mic != null ? FilterPlayer.Mode.MIC : FilterPlayer.Mode.FILE,
                mic != null ? "" : System.getProperty("mp3", ""), new FilterPlayer.Listener() {
            @Override
            public void onComplete(int bandNum, String file) {
                System.out.println("onComplete(" + bandNum + ", " + file + ")");
                complete.countDown();
            }

            @Override
            public void onMicPrepared() {
                System.out.println("onMicPrepared()");
                player[0].setMicReady();
                for (int i = 0; i < micPcm.length; i += 1024) {
                    ShadowOpenSL.hear(Arrays.copyOfRange(micPcm, i, Math.min(i + 1024, micPcm.length)));
                }
            }
        });
        String[] gains = System.getProperty("gains", "").split(",");
        for (int i = 0; i < gains.length; i++) {
            if (!gains[i].isEmpty()) {
                player[0].setGain(i, Double.parseDouble(gains[i]));
            }
        }

        ShadowSpeaker.clear();
        player[0].start();
        player[0].setPlay(true);
        if (mic == null) {
            if (!complete.await(TIME_LIMIT_SECONDS, TimeUnit.SECONDS)) {
                System.out.println("No onComplete within " + TIME_LIMIT_SECONDS + " s");
            }
            format = new AudioFormat(ShadowSpeaker.sampleRate, 16, ShadowSpeaker.channelCount, true, false);
        } else {
            long end = System.currentTimeMillis() + TIME_LIMIT_SECONDS * 1000L;
            while (ShadowSpeaker.played().length < heard.length && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            if (ShadowSpeaker.played().length < heard.length) {
                System.out.println("The speaker did not play all that was heard within " + TIME_LIMIT_SECONDS + " s");
            }
            player[0].end();
            player[0].join(TIME_LIMIT_SECONDS * 1000L);
            format = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
        }

        short[] played = ShadowSpeaker.played();
        ByteBuffer bytes = ByteBuffer.allocate(played.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(played);
        AudioInputStream out = new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, played.length / format.getChannels());
        AudioSystem.write(out, AudioFileFormat.Type.WAVE, new File(System.getProperty("out", "out.wav")));
        System.out.println("Played " + played.length + " samples");
    }
}
