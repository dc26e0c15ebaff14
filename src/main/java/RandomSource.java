public final class RandomSource {
    public static long seed;
    public static long mask;

    public static final void reseed() {
        seed = System.currentTimeMillis();
        mask = 281474976710655L;
    }

    // Branch-free absolute value.
    public static final long abs(long v) {
        // y is 1 for negative input, so xor with -y plus y negates in two's complement.
        long y = v >> 63 & 1L;
        return (v ^ ~y + 1L) + y;
    }

    // 48-bit linear congruential step; returns the upper 32 bits.
    public static final int nextRandom() {
        seed = seed * 25214903917L + 11L & mask;
        return (int) (seed >>> 16);
    }
}
