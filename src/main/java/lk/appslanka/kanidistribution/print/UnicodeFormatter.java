package lk.appslanka.kanidistribution.print;

/**
 * Formats bytes for the print fragments' logs.
 */
public class UnicodeFormatter {

    /**
     * The byte as two lower-case hex digits, e.g. (byte) 0xA2 gives "a2" and 0x1D gives "1d".
     */
    public static String byteToHex(byte b) {
        return String.format("%02x", b);
    }
}
