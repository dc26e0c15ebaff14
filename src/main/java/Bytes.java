/**
 * Static helpers over raw byte arrays: String conversion using the platform default charset,
 * equality, range copying, concatenation, naive search, sequence replacement and ASCII
 * upper-casing. indexOf is built on copyRange and equalBytes by copying a slice at each candidate
 * start, and indexOfAll repeats indexOf. No state is kept and input arrays are only read.
 */
public final class Bytes {
    public static final byte[] toBytes(String s) {
        return s.getBytes();
    }

    public static final String toText(byte[] b) {
        return new String(b);
    }

    public static final boolean equalBytes(byte[] a, byte[] b) {
        if(a.length != b.length)
            return false;
        int idx = a.length;
        while(--idx >= 0)
            if(a[idx] != b[idx])
                return false;
        return true;
    }

    public static final byte[] copyRange(byte[] src, int offset, int length) {
        // Returns null when length exceeds the source or offset is at or past its end, so an empty
        // source gives null even at offset 0.
        if(length > src.length || offset >= src.length)
            return null;
        byte result[] = new byte[length];
        System.arraycopy(src, offset, result, 0, length);
        return result;
    }

    public static final byte[] copyFrom(byte[] src, int offset) {
        return copyRange(src, offset, src.length - offset);
    }

    public static final byte[] concat(byte[] a, byte[] b) {
        if(a == null && b == null)
            return null;
        if(a == null) {
            byte result[] = new byte[b.length];
            System.arraycopy(b, 0, result, 0, b.length);
            return result;
        }
        if(b == null) {
            byte result[] = new byte[a.length];
            System.arraycopy(a, 0, result, 0, a.length);
            return result;
        }
        byte result[] = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static final int indexOf(byte[] haystack, byte[] needle, int fromIndex) {
        if(needle.length > haystack.length || fromIndex >= haystack.length)
            return -1;
        // Exclusive bound on start positions: a 5-byte haystack and a 2-byte needle allow starts 0
        // to 3.
        int lastPossiblePos = haystack.length - needle.length + 1;
        for(int pos = fromIndex; pos < lastPossiblePos; pos++) {
            byte slice[] = copyRange(haystack, pos, needle.length);
            if(equalBytes(slice, needle))
                return pos;
        }

        return -1;
    }

    /**
     * Matches never overlap because each new search starts after the end of the last match, so
     * "aa" in "aaaa" yields [0, 2].
     */
    public static final int[] indexOfAll(byte[] haystack, byte[] needle) {
        int indices[] = new int[haystack.length];
        int count = -1;
        int next;
        for(int start = 0; (next = indexOf(haystack, needle, start)) >= 0; start = next + needle.length) {
            indices[++count] = next;
        }

        int found = ++count;
        int result[] = new int[found];
        do {
            if(--found < 0)
                break;
            result[found] = indices[found];
        } while(true);
        return result;
    }

    public static final byte[] replaceAll(byte[] data, byte[] search, byte[] replace) {
        if(data == null || search == null || replace == null || search.length == 0)
            return data;
        int matched = 0;
        int matchCount = 0;
        // start offsets of the matches in the output
        int matches[] = new int[data.length / search.length + 1];
        for(int idx = 0; idx < data.length; idx++) {
            if(data[idx] == search[matched])
                matched++;
            else {
                // resume one byte after where the partial match began
                idx -= matched;
                matched = 0;
            }
            if(matched != search.length)
                continue;
            // Converts the match start in data (idx - matched + 1) to its offset in the output by
            // subtracting the size change of each earlier match. Replacing "ab" with "Z" in
            // "abcab", the second match at data offset 3 lands at output offset 3 - 1 = 2.
            matches[matchCount] = (idx - matched + 1) - matchCount * (search.length - replace.length);
            matched = 0;
            matchCount++;
        }

        byte result[] = data;
        if(matchCount > 0) {
            result = new byte[data.length - matchCount * (search.length - replace.length)];
            // Sentinel at the output end: every idx stays below it, so the while loop below cannot
            // step m past matchCount.
            matches[matchCount] = result.length;
            int m = 0;
            int idx = 0;
            do {
                if(idx >= result.length)
                    break;
                while(idx - matches[m] == replace.length)
                    m++;
                // Inside a replacement the byte comes from replace; otherwise it comes from data,
                // shifted by the size change of the m matches already passed. For the "ZcZ"
                // output, index 1 reads data[1 + 1] = 'c'.
                if(idx - matches[m] < replace.length && idx - matches[m] >= 0)
                    result[idx] = replace[idx - matches[m]];
                else
                    result[idx] = data[idx + m * (search.length - replace.length)];
                idx++;
            } while(true);
        }
        return result;
    }

    public static final boolean isLowerCase(char c) {
        if(c < 'a' || c > 'z')
            return false;
        return true;
    }

    public static final byte toUpperByte(byte b) {
        char ch;
        // Masking with 255 reads the byte as 0 to 255, so values from 128 upward are left alone;
        // subtracting 32 turns 'q' (113) into 'Q' (81).
        if(isLowerCase(ch = (char)(b & 255)) && ch >= 'a' && ch <= 'z')
            return (byte)(ch - 32);
        else
            return b;
    }

    public static final byte[] toUpperCase(byte[] data) {
        if(data == null)
            return null;
        byte result[] = new byte[data.length];
        for(int idx = -1; ++idx < data.length;)
            result[idx] = toUpperByte(data[idx]);

        return result;
    }
}
