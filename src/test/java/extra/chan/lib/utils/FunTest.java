package extra.chan.lib.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FunTest {
    @Test
    public void roundsAndSaturates() {
        short[] out = Fun.doubleToShort(new double[]{40000, -40000, 1.6, -1.6, 32767.4});
        assertArrayEquals(new short[]{32767, -32768, 2, -2, 32767}, out);
        assertArrayEquals(new double[]{-32768, 5}, Fun.shortToDouble(new short[]{-32768, 5}), 0);
    }
}
