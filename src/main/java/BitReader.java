/** 4-byte integers in byte arrays (the length, type and CRC fields of PNG chunks). */
public final class BitReader {
    public static final int readInt(byte[] data, int offset, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | data[offset + (bigEndian ? i : 3 - i)] & 0xff;
        }
        return value;
    }

    // big-endian
    public static final byte[] toBytes(int v) {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }
}
