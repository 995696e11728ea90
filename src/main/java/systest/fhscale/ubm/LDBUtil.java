package systest.fhscale.ubm;

import java.nio.ByteBuffer;

/**
 * Key and value encoding for the LevelDB benchmarks.
 */
public class LDBUtil {

    /**
     * Each value as an 8-byte big-endian long, in order: the layout decodeKey reads.
     */
    public static byte[] encode(long... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 8);
        for (long value : values) {
            buffer.putLong(value);
        }
        return buffer.array();
    }

    /**
     * A value of sizeBytes bytes that holds the given long big-endian in its last bytes. A size
     * under 8 keeps only the low bytes.
     */
    public static byte[] encode(int sizeBytes, long value) {
        byte[] result = new byte[sizeBytes];
        for (int i = 0; i < Math.min(sizeBytes, 8); i++) {
            result[sizeBytes - 1 - i] = (byte) (value >>> (8 * i));
        }
        return result;
    }
}
