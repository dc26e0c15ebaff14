/*
 * Holds up to six bitmap fonts in static tables and uses them to measure, wrap and draw 8-bit
 * text. loadFont unpacks a font's glyph records and character map once, and glyphIndex,
 * measureRange, wrapLines and drawGlyph all read those tables, so a font must be loaded before any
 * of them is used with it. Per-font tables are reached through tableIndex, while spaceWidths and
 * imageIds are indexed by the font number directly. Glyph pixels are regions of an image fetched
 * from ResourceLoader, and readBits decodes every packed field.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Font {
    public static final int[] imageIds    = { 0, 1, 2, 3, 4, 5 };
    /**
     * Maps a font number to its table slot; the static block sets each entry to its own number.
     */
    public static final byte[] tableIndex = new byte[6];

    static {
        tableIndex[0] = 0;
        tableIndex[1] = 1;
        tableIndex[2] = 2;
        tableIndex[3] = 3;
        tableIndex[4] = 4;
        tableIndex[5] = 5;
    }

    public static final byte[] spaceWidths = { 5, 5, 5, 5, 5, 5 };

    public static final int[] heights = new int[6];

    public static final Hashtable[] charMaps = new Hashtable[6];

    private static byte[][][] glyphs = new byte[6][][];

    /**
     * Input layout: a glyph count byte, a height byte, then for each glyph a bit-packed header, a
     * 2-byte big-endian character code and partCount 5-byte parts. Each glyph is stored as
     * [partCount, advance, kernLeft, kernRight, parts...], and a font whose map already exists is
     * left untouched.
     */
    public static final boolean loadFont( byte[] data, int font, int offset ) {
        if ( charMaps[tableIndex[font]] != null )
            return true;

        int pos = offset;

        byte count = data[pos++];
        charMaps[tableIndex[font]] = new Hashtable( count );
        glyphs[tableIndex[font]] = new byte[count][];
        heights[tableIndex[font]] = data[pos++];

        for ( int glyph = 0; glyph < count; ++glyph ) {
            int kernLeft = 0;
            int kernRight = 0;
            int advance;
            int partCount;

            // a set first bit marks the long 3-byte header carrying signed kerning values
            if ( readBits( 1, data, pos * 8 ) > 0 ) {
                // Long form packs 1 flag bit, a 7-bit advance, two 5-bit kerns and a 6-bit part
                // count into 24 bits; the kerns are 5-bit two's complement, so a stored 30 becomes
                // -2.
                advance = readBits( 7, data, pos * 8 + 1 );
                kernLeft = readBits( 5, data, pos * 8 + 8 );
                if ( kernLeft > 15 )
                    kernLeft -= 32;
                kernRight = readBits( 5, data, pos * 8 + 13 );
                if ( kernRight > 15 )
                    kernRight -= 32;
                partCount = readBits( 6, data, pos * 8 + 18 );
                pos += 3;
            } else {
                // Short form packs the flag, a 9-bit advance and a 6-bit part count into 16 bits,
                // with no kerning.
                advance = readBits( 9, data, pos * 8 + 1 );
                partCount = readBits( 6, data, pos * 8 + 10 );
                pos += 2;
            }

            // Both bytes are read unsigned, and + binds tighter than <<, so bytes 0x01 and 0xE9
            // give 256 + 233 = 489.
            int code = ( data[pos] >= 0 ? data[pos] << 8 : 256 + data[pos] << 8 )
                    + ( data[pos + 1] >= 0 ? data[pos + 1] : 256 + data[pos + 1] );
            pos = pos + 2;
            charMaps[tableIndex[font]].put( new Character( ( char ) code ), new Integer( glyph ) );
            // Five bytes per part is 40 bits, the stride drawGlyph reads after the 4-byte record
            // header.
            int partBytes = partCount * 5;
            glyphs[tableIndex[font]][glyph] = new byte[partBytes + 4];
            glyphs[tableIndex[font]][glyph][0] = ( byte ) partCount;
            glyphs[tableIndex[font]][glyph][1] = ( byte ) advance;
            glyphs[tableIndex[font]][glyph][2] = ( byte ) kernLeft;
            glyphs[tableIndex[font]][glyph][3] = ( byte ) kernRight;
            System.arraycopy( data, pos, glyphs[tableIndex[font]][glyph], 4, partBytes );
            pos += partCount * 5;
        }

        return true;
    }

    public static final int glyphIndex( char ch, int font ) {
        Integer index;
        if ( ( index = ( Integer ) charMaps[tableIndex[font]].get( new Character( ch ) ) ) == null )
            return -1;
        return index.intValue( );
    }

    public static final int measureText( byte[] text, int font ) {
        return measureRange( text, 0, text.length, font );
    }

    /**
     * Sums widths over [start, end): a space adds the font's space width, a character without a
     * glyph adds 5 except newline, which adds nothing, and a glyph adds its advance plus only its
     * negative kerns. An advance of 6 with kerns -1 and 2 counts as 5.
     */
    public static final int measureRange( byte[] text, int start, int end, int font ) {
        int width = 0;
        int pos = start - 1;

        while ( ++pos < end ) {
            char ch;
            if ( ( ch = charAt( text, pos ) ) == 32 ) {
                width += spaceWidths[font];
            } else {
                int glyph;
                if ( ( glyph = glyphIndex( ch, font ) ) == -1 ) {
                    if ( ch != 10 ) {
                        width += 5;
                    }
                } else {
                    width += glyphs[tableIndex[font]][glyph][1];
                    if ( glyphs[tableIndex[font]][glyph][2] < 0 )
                        width += glyphs[tableIndex[font]][glyph][2];
                    if ( glyphs[tableIndex[font]][glyph][3] < 0 )
                        width += glyphs[tableIndex[font]][glyph][3];
                }
            }
        }

        return width;
    }

    public static final int getHeight( int font ) {
        return heights[tableIndex[font]];
    }

    // returns the offsets at which lines start, the last entry being the text end
    public static final int[] wrapLines( byte[] text, int maxWidth, int font ) {
        // Each newline, each space that overflows and the last character can end a line. On
        // overflow the break goes at the last space inside the current line, or else at the last
        // position still measuring under maxWidth, and pos is rewound so scanning restarts from
        // the break. With letters 4 wide, a space of 5 and maxWidth 13, "ab cd" yields [0, 2, 5],
        // the second line starting at the space.
        int length = text.length;
        int count = 0;
        int lastSpace = 0;
        int[] breaks;
        // Room for the leading 0, at most one break per character and the end.
        if ( length < 2 )
            breaks = new int[3];
        else
            breaks = new int[length + 2];

        breaks[count++] = 0;
        int pos = -1;

        while ( ++pos < length ) {
            char ch;
            if ( ( ch = charAt( text, pos ) ) == 10 ) {
                if ( measureRange( text, breaks[count - 1], pos, font ) > maxWidth ) {
                    if ( lastSpace > breaks[count - 1] ) {
                        breaks[count++] = lastSpace;
                        pos = lastSpace - 1;
                    } else {
                        // Steps pos until the line from its start reaches maxWidth; the two
                        // decrements then put the break one position back and let the loop's
                        // increment resume at it.
                        for ( pos = breaks[count - 1] + 1;
                                measureRange( text, breaks[count - 1], pos, font ) < maxWidth;
                                ++pos ) {
                            ;
                        }

                        --pos;
                        breaks[count++] = pos;
                        --pos;
                    }
                } else {
                    // A fitting line ends at the newline itself, so the next line begins with that
                    // newline.
                    breaks[count++] = pos;
                }
            } else if ( ch == 32 ) {
                if ( measureRange( text, breaks[count - 1], pos, font ) > maxWidth ) {
                    if ( lastSpace > breaks[count - 1] ) {
                        breaks[count++] = lastSpace;
                        pos = lastSpace - 1;
                    } else {
                        for ( pos = breaks[count - 1] + 1;
                                measureRange( text, breaks[count - 1], pos, font ) < maxWidth;
                                ++pos ) {
                            ;
                        }

                        --pos;
                        breaks[count++] = pos;
                        --pos;
                    }
                }

                // Records the space, or after a rewind the position just before the break.
                lastSpace = pos;
            }

            // Closes the final line at the last character, appending the text length when it fits.
            if ( pos == length - 1 ) {
                if ( measureRange( text, breaks[count - 1], length, font ) > maxWidth ) {
                    if ( lastSpace > breaks[count - 1] ) {
                        breaks[count++] = lastSpace;
                        pos = lastSpace - 1;
                    } else {
                        for ( pos = breaks[count - 1] + 1;
                                measureRange( text, breaks[count - 1], pos, font ) < maxWidth;
                                ++pos ) {
                            ;
                        }

                        --pos;
                        breaks[count++] = pos;
                        --pos;
                    }
                } else {
                    breaks[count++] = length;
                }
            }
        }

        int[] result = new int[count];
        System.arraycopy( breaks, 0, result, 0, count );
        return result;
    }

    public static final char charAt( byte[] text, int index ) {
        // Reads the byte unsigned, so -23 becomes 233.
        return text[index] < 0 ? ( char )( 256 + text[index] ) : ( char )text[index];
    }

    public static final void setChar( byte[] text, char ch, int index ) {
        text[index] = ( byte )ch;
    }

    // a negative glyph draws a red placeholder box
    public static final void drawGlyph( int glyph, int x, int y, Graphics g, int font ) {
        if ( glyph < 0 ) {
            g.setColor( 16711680 );
            g.fillRect( x, y, 4, getHeight( font ) );
        } else {
            int part = -1;

            // Part p starts at bit 32 + 40p; stored width and height are one less than drawn,
            // giving 1 to 32 pixels.
            while ( ++part < glyphs[tableIndex[font]][glyph][0] ) {
                int srcX = readBits( 10, glyphs[tableIndex[font]][glyph], 32 + part * 40 );
                int srcY = readBits( 10, glyphs[tableIndex[font]][glyph], 42 + part * 40 );
                int width = readBits( 5, glyphs[tableIndex[font]][glyph], 52 + part * 40 ) + 1;
                int height = readBits( 5, glyphs[tableIndex[font]][glyph], 57 + part * 40 ) + 1;
                int dx = readBits( 5, glyphs[tableIndex[font]][glyph], 62 + part * 40 );
                int dy = readBits( 5, glyphs[tableIndex[font]][glyph], 67 + part * 40 );
                g.drawRegion(
                    ResourceLoader.getImage( imageIds[font] ),
                    srcX,
                    srcY,
                    width,
                    height,
                    javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                    x + dx,
                    y + dy,
                    Graphics.TOP | Graphics.LEFT );
            }
        }
    }

    public static final void drawText( byte[] text, int x, int y, Graphics g, int font ) {
        drawTextRange( text, 0, text.length, x, y, g, font );
    }

    public static final void drawTextRange(
        byte[] text,
        int start,
        int end,
        int x,
        int y,
        Graphics g,
        int font ) {
        // Without the font image, the literal text "null" is drawn in place of the range.
        if ( ResourceLoader.getImage( imageIds[font] ) == null ) {
            g.drawString( "null", x, y, Graphics.TOP | Graphics.LEFT );
        } else {
            int offset = 0;
            int pos = start - 1;

            while ( ++pos < end ) {
                char ch;
                if ( ( ch = charAt( text, pos ) ) == 10 ) {
                    ;
                } else if ( ch == 32 ) {
                    offset += spaceWidths[font];
                } else {
                    int glyph;
                    // Draws the placeholder box and advances 5, matching how measureRange counts
                    // it.
                    if ( ( glyph = glyphIndex( ch, font ) ) == -1 ) {
                        drawGlyph( glyph, x + offset, y, g, font );
                        offset += 5;
                    } else {
                        // A negative left kern pulls the glyph back, except for the first
                        // character of the range.
                        if ( glyphs[tableIndex[font]][glyph][2] < 0 && pos != start )
                            offset += glyphs[tableIndex[font]][glyph][2];
                        drawGlyph( glyph, x + offset, y, g, font );
                        offset += glyphs[tableIndex[font]][glyph][1];
                        if ( glyphs[tableIndex[font]][glyph][3] < 0 )
                            offset += glyphs[tableIndex[font]][glyph][3];
                    }
                }
            }

        }
    }

    // reads count bits, most significant first, starting at the given bit offset
    public static final int readBits( int count, byte[] data, int bitOffset ) {
        int value = 0;

        for ( int bit = bitOffset; bit < bitOffset + count; ++bit ) {
            if ( ( data[bit >> 3] & ( 1 << ( 7 - bit & 7 ) ) ) != 0 )
                value |= 1 << count - 1 - ( bit - bitOffset );
        }

        return value;
    }
}
