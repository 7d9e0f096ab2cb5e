package extra.chan.lib.utils;

public class Fun {
    public static double[] shortToDouble(short[] in) {
        double[] out = new double[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = in[i];
        }
        return out;
    }

    /**
     * Rounds each value. A value beyond the short range saturates instead of wrapping round.
     */
    public static short[] doubleToShort(double[] in) {
        short[] out = new short[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(in[i])));
        }
        return out;
    }
}
