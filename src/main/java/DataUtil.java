public final class DataUtil {
    // the decimal number of a number text entry
    public static final int parseInt(byte[] text) {
        return Integer.parseInt(Bytes.toText(text));
    }

    // the inverse of Font.readBits: count bits of value, most significant first, from bitOffset on
    public static final void writeBits(int value, int count, byte[] data, int bitOffset) {
        for (int bit = bitOffset; bit < bitOffset + count; bit++) {
            int mask = 1 << (7 - (bit & 7));
            if ((value >> (count - 1 - (bit - bitOffset)) & 1) != 0) {
                data[bit >> 3] |= mask;
            } else {
                data[bit >> 3] &= ~mask;
            }
        }
    }
}
