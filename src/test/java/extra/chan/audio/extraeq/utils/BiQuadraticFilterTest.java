package extra.chan.audio.extraeq.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BiQuadraticFilterTest {
    /**
     * The peak amplitude of a steady tone after the filter, over the second half of a second.
     */
    private static double amplitude(BiQuadraticFilter filter, double frequency, double sampleRate) {
        double peak = 0;
        for (int i = 0; i < sampleRate; i++) {
            double out = filter.filter(Math.sin(2 * Math.PI * frequency * i / sampleRate));
            if (i > sampleRate / 2) {
                peak = Math.max(peak, Math.abs(out));
            }
        }
        return peak;
    }

    @Test
    public void gainAtCentreAndFarFromIt() {
        BiQuadraticFilter boost = new BiQuadraticFilter(BiQuadraticFilter.Type.PEAK, 1000, 44100, 2, 12);
        assertEquals(Math.pow(10, 12 / 20.0), amplitude(boost, 1000, 44100), 0.02);
        boost.setGain(-12);
        assertEquals(Math.pow(10, -12 / 20.0), amplitude(boost, 1000, 44100), 0.01);

        BiQuadraticFilter far = new BiQuadraticFilter(BiQuadraticFilter.Type.PEAK, 8000, 44100, 2, 12);
        assertEquals(1, amplitude(far, 100, 44100), 0.02);
        BiQuadraticFilter flat = new BiQuadraticFilter(BiQuadraticFilter.Type.PEAK, 1000, 44100, 2, 0);
        assertEquals(1, amplitude(flat, 1000, 44100), 0.001);
    }

    @Test
    public void bandAboveHalfTheRatePassesUnchanged() {
        BiQuadraticFilter filter = new BiQuadraticFilter(BiQuadraticFilter.Type.PEAK, 16384, 22050, 2, 12);
        for (double x : new double[]{1, -0.5, 0.25, 0.9}) {
            assertEquals(x, filter.filter(x), 0);
        }
    }
}
