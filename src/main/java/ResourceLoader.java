/*
 * Loads the game's data from class-path resources and caches it in static arrays. init must run
 * before any sound, image or text call, since it allocates the entry, frame table, image and queue
 * arrays those calls index. loadStatesAndFonts parses /states.txt and registers the fonts; getData
 * reads one sound or image entry on demand and the text file whole; loadAnimations parses
 * /anims.txt into duration and record tables that createObject and updateObject turn into widgets.
 * prepareState, resetCounters and loadNextImage form the step-by-step image loading: queue every
 * undecoded group, reset the counters, then call loadNextImage until it returns false.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The game's data: archive 0 = animations (/anims.txt), 1 = sounds (/snd/), 2 = packed images (/img/),
 * 3 = texts (/texts.txt), plus the per-state records (/states.txt). Every entry is a resource file of its own,
 * read whole when first needed; the loading calls read the rest of an archive, and the image queue decodes
 * one image per loadNextImage() call.
 */
public final class ResourceLoader {
    /**
     * Image group ids, frame tables, decoded images and the queue are all sized by this, so every
     * group id must be below 192.
     */
    private static final int GROUPS = 192;
    private static final int SOUNDS = 10;
    private static final int STATES = 38;

    /**
     * total starts at 1 and resetCounters never sets it below 1, which keeps a loaded-to-total
     * ratio defined even with nothing queued.
     */
    public static int loaded, total = 1;

    /** frameDurations[type][frame] = {duration low byte, duration high byte} */
    public static byte[][][] frameDurations;

    /** frameData[group][frame] = part count, 3 header bytes (width u12, height u12), 8 bytes per part */
    public static byte[][][] frameData;

    /** records[type][frame][k] = {code, fields...} */
    private static int[][][][] records;

    /** entries[file][id]: raw bytes of archives 1 (sounds), 2 (images), 3 (texts) */
    private static byte[][][] entries;

    /**
     * Decoded images per group, filled only by getImage and not cleared anywhere in this class.
     */
    private static Image[] images;

    /** stateRecords[state][0] = slot types added on entry, [2] = {flags} */
    private static short[][][] stateRecords;

    /**
     * Group ids waiting to be decoded; queuePos is the next one to decode and queueLength the
     * number queued.
     */
    private static short[] queue;
    private static int queueLength, queuePos;

    public static void init() {
        entries = new byte[4][][];
        entries[1] = new byte[SOUNDS][];
        entries[2] = new byte[GROUPS][];
        frameData = new byte[GROUPS][][];
        images = new Image[GROUPS];
        queue = new short[GROUPS];
    }

    /** Reads the per-state records and registers the fonts 0..5 (block 0 of image groups 0..5). */
    public static void loadStatesAndFonts() {
        // A line reads "state flags slot*": for example "12 3 40 41" gives state 12 the slots {40,
        // 41} and the flags {3}. Index 1 of each state is never filled, and a state id of 38 or
        // more throws.
        stateRecords = new short[STATES][3][];
        byte[] data = readAll("/states.txt");
        for (int p = 0; p < data.length;) {
            int end = lineEnd(data, p);
            Vector t = tokens(data, p, end);
            // p moves past the newline before the skip below, so a short or empty line does not
            // stall the loop.
            p = end + 1;
            if (t.size() < 2)
                continue;
            int state = toInt((String) t.elementAt(0));
            short[] slots = new short[t.size() - 2];
            for (int i = 0; i < slots.length; i++)
                slots[i] = (short) toInt((String) t.elementAt(i + 2));
            stateRecords[state][0] = slots;
            stateRecords[state][2] = new short[] { (short) toInt((String) t.elementAt(1)) };
        }
        for (int f = 0; f < 6; f++) {
            byte[] raw = getData((byte) 2, Font.imageIds[f]);
            // Bit 3 of the font image's first byte chooses 6 or 5, plus 4, so Font.loadFont
            // receives 10 or 9.
            Font.loadFont(raw, f, ((raw[0] & 8) != 0 ? 6 : 5) + 4);
        }
    }

    public static short[] getRecordShorts(int state, int k) {
        // Returns the stored array itself; it is null for a state absent from the file and always
        // null for k 1.
        return stateRecords[state][k];
    }

    /** Queues every image group not decoded yet. */
    public static void prepareState(int target) {
        // The queue is rebuilt from empty on each call, and groups already decoded are left out.
        queueLength = 0;
        queuePos = 0;
        for (int g = 0; g < GROUPS; g++)
            if (images[g] == null)
                queue[queueLength++] = (short) g;
    }

    public static void resetCounters() {
        loaded = 0;
        // For example 5 queued groups give total 5, and an empty queue gives total 1 with loaded
        // 0.
        total = queueLength > 0 ? queueLength : 1;
    }

    /** Decodes the next queued image; false once the queue is empty. */
    public static boolean loadNextImage() {
        if (queuePos >= queueLength)
            return false;
        // getImage also reads the raw entry when it is not cached, so one step may both read a
        // file and decode it.
        getImage(queue[queuePos++]);
        loaded++;
        return true;
    }

    // Every entry is read through a stream of its own (readAll), so no archive stream stays open.
    public static void openStream(int file) {
    }

    public static void closeStream(int file) {
    }

    public static void closeAllStreams() {
    }

    public static void advance(byte file) {
        load(file);
    }

    public static void loadIndex(int file) {
        load(file);
    }

    /** id -1 = all entries; the texts are one file, read whole. */
    public static void loadEntry(byte file, int id) {
        load(file);
    }

    public static void loadRecord(byte file, int id) {
        getData(file, id);
    }

    public static void loadFrame(int group, int palette, boolean keepRaw) {
        getImage(group);
    }

    /** Reads the whole archive unless it is in memory already. */
    private static void load(int file) {
        // Each branch skips what is already cached, so calling load again costs only the checks;
        // for sounds and images every id goes through getData, which reads only the missing
        // entries.
        if (file == 0) {
            if (frameDurations == null)
                loadAnimations();
        } else if (file == 3) {
            if (entries[3] == null)
                loadTexts();
        } else {
            for (int id = 0; id < entries[file].length; id++)
                getData((byte) file, id);
        }
    }

    /** texts.txt: line n = entry n; escapes \n, \\ and \1..\9. */
    private static void loadTexts() {
        // Lines are split only on '\n', so a '\r' before it stays in the entry, and an empty line
        // in the middle still takes its number.
        byte[] data = readAll("/texts.txt");
        Vector lines = new Vector();
        for (int p = 0; p < data.length;) {
            int end = lineEnd(data, p);
            byte[] entry = new byte[end - p];
            int n = 0;
            for (int i = p; i < end; i++) {
                byte b = data[i];
                // "\n" becomes byte 10, "\\" one backslash and "\1".."\9" the bytes 1..9; any
                // other pair keeps the backslash, and the next byte is then handled on its own.
                // For example a\2b gives 'a', 2, 'b'.
                if (b == '\\' && i + 1 < end) {
                    byte c = data[i + 1];
                    if (c == 'n') {
                        b = 10;
                        i++;
                    } else if (c == '\\') {
                        i++;
                    } else if (c >= '1' && c <= '9') {
                        b = (byte) (c - '0');
                        i++;
                    }
                }
                entry[n++] = b;
            }
            // Escapes only shrink a line, so the buffer sized to the raw line is always large
            // enough; this trims it to the bytes written.
            byte[] text = new byte[n];
            System.arraycopy(entry, 0, text, 0, n);
            lines.addElement(text);
            p = end + 1;
        }
        entries[3] = new byte[lines.size()][];
        lines.copyInto(entries[3]);
    }

    /**
     * anims.txt: `type frame durationMs record*`, records S x y group frameNo depth / B x y w h color depth /
     * T x y w h textId font align depth.
     */
    private static void loadAnimations() {
        byte[] data = readAll("/anims.txt");
        // Animation types are fixed at 67 slots, so a type of 67 or more throws.
        Vector[] durations = new Vector[67];
        Vector[] frames = new Vector[67];
        for (int p = 0; p < data.length;) {
            int end = lineEnd(data, p);
            Vector t = tokens(data, p, end);
            p = end + 1;
            // Lines with fewer than three words or starting with '#' are skipped.
            if (t.size() < 3 || ((String) t.elementAt(0)).charAt(0) == '#')
                continue;
            int type = toInt((String) t.elementAt(0));
            int frame = toInt((String) t.elementAt(1));
            int duration = toInt((String) t.elementAt(2));
            Vector recs = new Vector();
            for (int i = 3; i < t.size();) {
                char code = ((String) t.elementAt(i++)).charAt(0);
                int[] rec;
                if (code == 'S') {
                    rec = new int[] { 3, 0, 0, 0, 0 };
                    rec[1] = toInt((String) t.elementAt(i++));
                    rec[2] = toInt((String) t.elementAt(i++));
                    int group = toInt((String) t.elementAt(i++));
                    // The frame number and group share one int: "S 10 20 7 2 1" gives {3, 10, 20,
                    // 2 << 16 | 7 = 131079, 1}, which lowWord and highWord split back into 7 and
                    // 2.
                    rec[3] = toInt((String) t.elementAt(i++)) << 16 | group;
                    rec[4] = toInt((String) t.elementAt(i++));
                } else {
                    // Every code other than 'S' and 'B' is read as a text record: 'B' gives code 4
                    // plus six numbers, the rest code 5 plus eight.
                    rec = new int[code == 'B' ? 7 : 9];
                    rec[0] = code == 'B' ? 4 : 5;
                    for (int k = 1; k < rec.length; k++)
                        rec[k] = toInt((String) t.elementAt(i++));
                }
                recs.addElement(rec);
            }
            int[][] frameRecs = new int[recs.size()][];
            recs.copyInto(frameRecs);
            if (frames[type] == null) {
                frames[type] = new Vector();
                durations[type] = new Vector();
            }
            // Frames may come in any order; setSize pads with nulls, so a frame number missing
            // from the file leaves null records and durations.
            if (frames[type].size() <= frame) {
                frames[type].setSize(frame + 1);
                durations[type].setSize(frame + 1);
            }
            frames[type].setElementAt(frameRecs, frame);
            // Stored low byte first: 1000 ms (0x3E8) becomes {(byte) 0xE8, 3}, and bits above 16
            // are lost.
            durations[type].setElementAt(new byte[] { (byte) duration, (byte) (duration >> 8) }, frame);
        }
        frameDurations = new byte[67][][];
        records = new int[67][][][];
        for (int type = 0; type < 67; type++) {
            // A type with no lines gets empty arrays, so getFrameCount returns 0 for it instead of
            // throwing.
            int n = frames[type] == null ? 0 : frames[type].size();
            frameDurations[type] = new byte[n][];
            records[type] = new int[n][][];
            if (n > 0) {
                durations[type].copyInto(frameDurations[type]);
                frames[type].copyInto(records[type]);
            }
        }
    }

    public static int getFrameCount(int type) {
        return frameDurations[type].length;
    }

    public static int getRecordCount(int type, int frame) {
        return records[type][frame].length;
    }

    public static int[] readSequenceRecord(int type, int frame, int k) {
        return records[type][frame][k];
    }

    /** Record code = widget kind: 3 Sprite, 4 ColorBar, 5 ScrollingText. */
    public static int toWidgetKind(int code) {
        return code;
    }

    public static Widget createObject(int[] rec) {
        if (rec[0] == 3)
            return new Sprite((short) rec[1], (short) rec[2], rec[3], (byte) rec[4]);
        if (rec[0] == 4) {
            ColorBar bar = new ColorBar((short) rec[1], (short) rec[2], (short) rec[3], (short) rec[4], rec[5]);
            // ColorBar's constructor takes no depth, so it is set afterwards; ScrollingText
            // receives its depth as the last argument.
            bar.depth = (byte) rec[6];
            return bar;
        }
        return new ScrollingText((short) rec[1], (short) rec[2], (short) rec[3], (short) rec[4], rec[5], (byte) rec[6],
                (byte) rec[7], (byte) rec[8]);
    }

    public static void updateObject(Widget w, int[] rec) {
        // The widget must be of the class matching rec[0], otherwise the cast throws
        // ClassCastException; the field layout is the one createObject uses.
        if (rec[0] == 3) {
            ((Sprite) w).setFrame((short) rec[1], (short) rec[2], rec[3], (byte) rec[4]);
        } else if (rec[0] == 4) {
            ((ColorBar) w).reshape((short) rec[1], (short) rec[2], (short) rec[3], (short) rec[4], rec[5]);
            w.depth = (byte) rec[6];
        } else {
            ((ScrollingText) w).setBounds((short) rec[1], (short) rec[2], (short) rec[3], (short) rec[4], rec[5],
                    (byte) rec[6], (byte) rec[7], (byte) rec[8]);
        }
    }

    public static int lowWord(int ref) {
        return ref & 0xFFFF;
    }

    public static int highWord(int ref) {
        // The unsigned shift keeps a high word up to 65535 non-negative.
        return ref >>> 16;
    }

    public static int getImageWidth(int group) {
        // Reads the size from the raw entry's header through PngCodec without decoding the image.
        return PngCodec.readWidth(getData((byte) 2, group), 0);
    }

    public static int getImageHeight(int group) {
        return PngCodec.readHeight(getData((byte) 2, group), 0);
    }

    public static int getFrameWidth(int group, int frame) {
        // Reading the entry first makes sure frameData[group] is parsed; the width is 12 bits from
        // bit 8 and the height 12 bits from bit 20, just past the part count byte.
        getData((byte) 2, group);
        return Font.readBits(12, frameData[group][frame], 8);
    }

    public static int getFrameHeight(int group, int frame) {
        getData((byte) 2, group);
        return Font.readBits(12, frameData[group][frame], 20);
    }

    /** Frame part code = MIDP Sprite.TRANS_* value. */
    public static int toTransform(int code) {
        // Codes 0..7 pass through unchanged; any other code becomes 0.
        return code < 8 ? code : 0;
    }

    public static Image getImage(int group) {
        // Decodes a group only once; later calls return the cached image.
        if (images[group] == null) {
            byte[] raw = getData((byte) 2, group);
            images[group] = PngCodec.decodeImage(raw, 0, raw.length, 0, 0);
        }
        return images[group];
    }

    /** Mode 0 = not drawn; any other mode draws the shared image. */
    public static Image loadImage(int group, int mode) {
        return mode == 0 ? null : getImage(group);
    }

    // Only the shared image exists, and it stays cached.
    public static void releaseImage(int group, int mode) {
    }

    public static byte[] getData(int id) {
        return getData((byte) 3, id);
    }

    /** Entry id of archive file: 1 = sound, 2 = packed image, 3 = text. */
    public static byte[] getData(byte file, int id) {
        if (file == 3) {
            load(3);
        } else if (entries[file][id] == null) {
            if (file == 1) {
                // Ids below 6 are MIDI files and the rest AMR, so id 7 reads "/snd/7.amr".
                entries[1][id] = readAll("/snd/" + id + (id < 6 ? ".mid" : ".amr"));
            } else {
                byte[] raw = entries[2][id] = readAll("/img/" + id + ".bin");
                // The frame table is parsed in the same step as the raw read, so frameData[id] is
                // set whenever entries[2][id] is.
                frameData[id] = PngCodec.readFrameTable(raw, 0, raw.length);
            }
        }
        return entries[file][id];
    }

    private static byte[] readAll(String name) {
        try {
            // A missing resource gives a null stream, and the resulting exception is turned into a
            // RuntimeException carrying the resource name.
            InputStream in = ResourceLoader.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(name);
        }
    }

    private static int lineEnd(byte[] data, int p) {
        while (p < data.length && data[p] != '\n')
            p++;
        // Returns the index of the next '\n' or data.length; callers resume at end + 1, which past
        // the last line ends their loop.
        return p;
    }

    /** The whitespace-separated words of data[p..end). */
    private static Vector tokens(byte[] data, int p, int end) {
        Vector t = new Vector();
        while (p < end) {
            // Every byte up to 0x20 counts as a separator, so tabs and the '\r' of CRLF lines
            // never end up in a word.
            while (p < end && (data[p] & 0xFF) <= ' ')
                p++;
            int start = p;
            while (p < end && (data[p] & 0xFF) > ' ')
                p++;
            if (p > start)
                t.addElement(new String(data, start, p - start));
        }
        return t;
    }

    /** Decimal, or hexadecimal with 0x. */
    private static int toInt(String s) {
        // Only a lowercase "0x" prefix selects hexadecimal; anything else goes to the decimal
        // parse, which throws NumberFormatException on non-digits.
        if (s.startsWith("0x"))
            return Integer.parseInt(s.substring(2), 16);
        return Integer.parseInt(s);
    }
}
