package extra.chan.audio.extraeq.abstracts;

/**
 * Band counts that FilterPlayer knows by name. Any other count uses the 32-band table.
 */
public abstract class BandNum {
    public static final int BAND_10 = 10;
    public static final int BAND_16 = 16;
}
