/*
 * Turns a packed image record into a complete palette PNG and, through decodeImage, into an MIDP
 * Image, optionally rotating or mirroring the pixels on the way. A record starts with a flag byte
 * whose bit n marks block n as present, then a palette-count byte when bit 3 is set, then a 16-bit
 * width and height. The blocks follow, each as a 4-byte length plus data, with block 3 repeated
 * until the palette count is reached (block 2 counts as one palette). applyOrientation walks these
 * blocks twice, first to size the output and then to write signature, IHDR, the chosen palette,
 * tRNS, IDAT and a closing chunk, using inflate and crc32 on the way. The inflater keeps its
 * positions in static fields and caches its fixed tables statically, so calls must not overlap;
 * addTransparency and setTransparentAlpha instead edit the tRNS chunk of an already complete PNG.
 */
import javax.microedition.lcdui.Image;

public final class PngCodec
{
	/**
	 * Bit 1 of the flag byte marks block 1, the block readFrameTable parses; only in[0] is tested,
	 * so the record must start at index 0.
	 */
	public static final boolean hasFrameTable(byte[] in)
	{
		if ((in[ 0 ] & 2) != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Same test as hasFrameTable for a record that starts at offset.
	 */
	public static final boolean hasFrameTableAt(byte[] in, int offset)
	{
		if ((in[ offset + 0 ] & 2) != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns null when block 1 is absent. Otherwise skips the block's 4-byte length word, reads
	 * an entry count byte, then cuts each entry as 4 + 8 * n bytes where n is the entry's own
	 * first byte; a first byte of 2 gives a 20-byte entry. Each entry is a new array.
	 */
	public static final byte[][] readFrameTable(byte[] in, int offset, int len)
	{
		if (hasFrameTableAt(in, offset))
		{
			int index = findBlockOffset(in, offset, len, 1) + 4;
			byte[][] retval = new byte[ in[ index ++ ] ][];
			for (int a = 0; a < retval.length; a++)
			{
				byte[] array = new byte[ 4 + 8 * in[ index ] ];
				for (int b = index; b < index + array.length; b++)
					array[ b - index ] = in[ b ];
				retval[ a ] = array;
				index += array.length;
			}
			return retval;
		}
		else
			return null;
	}
	
	/**
	 * Bit 6 of the flag byte marks block 6, the block readDataBlock copies out.
	 */
	public static final boolean hasBlock6(byte[] in)
	{
		if ((in[ 0 ] & 0x40) != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Copies the data of block 6 into a new array sized by the 4-byte length word at the block's
	 * start.
	 */
	public static final byte[] readDataBlock(byte[] in, int offset, int len)
	{
		int blockPos = findBlockOffset(in, offset, len, 6);
		byte[] retval = new byte[ BitReader.readInt(in, blockPos, true) ];
		System.arraycopy(in, blockPos + 4, retval, 0, retval.length);
		return retval;
	}
	
	/**
	 * Returns null when applyOrientation returns null (its size check failed) or when
	 * Image.createImage throws; the exception is only printed.
	 */
	public static final Image decodeImage(byte[] in, int offset, int len, int palette, int transform)
	{
		Image retval = null;
		byte[] tempImage;
		if ((tempImage = applyOrientation(in, offset, len, palette, transform)) != null)
			try
			{
				retval = Image.createImage(tempImage, 0, tempImage.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		return retval;
	}
	
	/**
	 * Expects a complete PNG with a PLTE chunk and returns a new array whose tRNS chunk has one
	 * alpha byte per palette entry, all 0xFF except possibly entry 0. The palette size is PLTE's
	 * length over 3, so 48 bytes give 16 entries and a tRNS chunk of 12 + 16 = 28 bytes.
	 */
	public static final byte[] addTransparency(byte[] in)
	{
		int paletteSize = BitReader.readInt(in, findChunk(in, 1347179589), true) / 3;
		int chunkPos;
		boolean hadTrns;
		byte[] retval;
		// An existing tRNS chunk is taken to hold exactly one data byte (13 bytes in all): bytes
		// before it are copied, and bytes after it are moved so the new chunk fits in its place,
		// growing the array by paletteSize - 1.
		if (hadTrns = (chunkPos = findChunk(in, 1951551059)) >= 0)
		{
			retval = new byte[ in.length + paletteSize - 1 ];
			System.arraycopy(in, 0, retval, 0, chunkPos);
			System.arraycopy(in, chunkPos + 12 + 1, retval, chunkPos + 12 + paletteSize, in.length - (chunkPos + 12 + 1));
		}
		else
		{
			// Without tRNS the new chunk is inserted just before the IDAT chunk, so the array
			// grows by a whole chunk of 12 + paletteSize bytes.
			chunkPos = findChunk(in, 1229209940);
			retval = new byte[ in.length + 12 + paletteSize ];
			System.arraycopy(in, 0, retval, 0, chunkPos);
			System.arraycopy(in, chunkPos, retval, chunkPos + 12 + paletteSize, in.length - chunkPos);
		}
		// In both cases chunkPos is where the new tRNS chunk starts: length word, type word, then
		// the alpha bytes.
		System.arraycopy(BitReader.toBytes(paletteSize), 0, retval, chunkPos, 4);
		System.arraycopy(BitReader.toBytes(1951551059), 0, retval, chunkPos + 4, 4);
		// Entry 0 becomes fully transparent only when the input already had a tRNS chunk;
		// otherwise it stays opaque like the rest.
		if (hadTrns)
			retval[ chunkPos + 8 ] = 0;
		else
			retval[ chunkPos + 8 ] = -1;
		for (int a = 1; a < paletteSize; a++)
			retval[ chunkPos + 8 + a ] = -1;
		// The CRC covers the 4 type bytes plus the paletteSize alpha bytes and is written right
		// after them.
		System.arraycopy(BitReader.toBytes(crc32(retval, paletteSize + 4, chunkPos + 4)), 0, retval, chunkPos + 8 + paletteSize, 4);
		return retval;
	}
	
	/**
	 * Rewrites in place every nonzero alpha byte of the tRNS chunk to alpha, so fully transparent
	 * entries (0) stay transparent, then refreshes the chunk's CRC. The PNG must already contain
	 * tRNS, as after addTransparency.
	 */
	public static final void setTransparentAlpha(byte[] in, byte alpha)
	{
		int chunkPos = findChunk(in, 1951551059);
		int len = BitReader.readInt(in, chunkPos, true);
		chunkPos += 8;
		for (int a = 0; a < len; a++)
		{
			if (in[ chunkPos + a ] != 0)
				in[ chunkPos + a ] = alpha;
		}
		// chunkPos now points at the CRC; the CRC spans the type word and the len data bytes
		// before it.
		chunkPos += len;
		System.arraycopy(BitReader.toBytes(crc32(in, len + 4, chunkPos - len - 4)), 0, in, chunkPos, 4);
	}
	
	/**
	 * Width is the 16-bit big-endian value after the flag byte, one byte further on when bit 3
	 * adds the palette-count byte.
	 */
	public static final int readWidth(byte[] data, int offset)
	{
		int index = offset;
		index += ((data[ index ] & 0xFF & 8) != 0)? 2: 1;
		return (0xFF & data[ index++ ]) << 8 | data[ index ] & 0xFF;
	}
	
    /**
     * Height follows the width, so it sits at offset 3, or 4 with the palette-count byte.
     */
    public static final int readHeight(byte[] data, int offset)
    {
        int index = offset;
        index += (0xFF & data[ index ] & 8) != 0? 4: 3;
        return (data[ index++ ] & 0xFF) << 8 | data[ index ] & 0xFF;
    }
    
	/**
	 * Builds a PNG from the record at in[offset .. offset + length) and returns it, or null when
	 * the bytes written differ from the precomputed size. palette picks which palette block
	 * becomes PLTE, counting block 2 as palette 0; transform is a Sprite transform constant, or 8,
	 * which copies rows in order.
	 */
	public static final byte[] applyOrientation(byte[] in, int offset, int length, int palette, int transform)
	{
		int pngLength = length;
		byte[] out = null;
		int offsetIn = offset;
		int offsetOut = 0;
		int blockCount = 0;
		int palettesScanned = 0;
		int palettesCopied = 0;
		int chunkType = 0;
		int chunkLen = 0;
		int copyBlock = -1;
		// 5 header bytes: flag byte plus 16-bit width and height; 6 when the palette-count byte is
		// present.
		int headerLength = 5;
		int paletteCount = 0;
		int outWidth = 0;
		int outHeight = 0;
		int idatLen = 0;
		boolean hasTrns = false;
		int blockFlags = in[ offsetIn++ ] & 0xFF;
		if ((blockFlags & 8) != 0)
		{
			paletteCount = in[ offsetIn++ ] & 0xFF;
			++headerLength;
		}
		else
		{
			// Without a palette-count byte there is exactly one palette, so any requested palette
			// index is forced to 0.
			paletteCount = 1;
			palette = 0;
		}
		int xLen = (in[ offsetIn++ ] & 0xFF) << 8 | (in[ offsetIn++ ] & 0xFF);
		int yLen = (in[ offsetIn++ ] & 0xFF) << 8 | (in[ offsetIn++ ] & 0xFF);
		
		// transforms with the value 4 bit set (the ones that turn by 90 degrees) swap width and height
		if ((transform & 4) != 0)
		{
			outWidth = yLen;
			outHeight = xLen;
		}
		else
		{
			outWidth = xLen;
			outHeight = yLen;
		}
		
		// estimate the size of the rebuilt PNG from the packed blocks
		pngLength = length - headerLength + 15 + 30;
		int scanPos = offset + headerLength;
		int blockIndex = 0;
		while (scanPos < offset + length)
		{
			if ((blockFlags & 1 << blockIndex) != 0)
			{
				chunkLen = BitReader.readInt(in, scanPos, true);
				// Each input block spends 4 + chunkLen bytes. Dropped blocks (0, 1, 6 and unchosen
				// palettes) remove them, while kept ones (tRNS, IDAT, the chosen palette) become
				// PNG chunks 8 bytes longer: a 48-byte palette goes from 52 to 60 bytes.
				if ((blockIndex != 4 && blockIndex != 5) && ((blockIndex != 2 && blockIndex != 3) || palettesScanned != palette))
					pngLength -= chunkLen + 4;
				else
					pngLength += 8;
				scanPos += chunkLen + 4;
				if (blockIndex == 2 || blockIndex == 3)
					++palettesScanned;
				if (blockIndex == 4)
					hasTrns = true;
				if (blockIndex == 5)
					idatLen = chunkLen;
			}
			// block 3 repeats once per palette
			if (blockIndex == 3 && palettesScanned != paletteCount)
				continue;
			++blockIndex;
		}
		
		// a transformed image is rewritten as stored deflate blocks
		if (transform != javax.microedition.lcdui.game.Sprite.TRANS_NONE)
		{
			// Each output row is a filter byte plus one byte per pixel. The data is split into
			// stored blocks of at most 65497 bytes with a 5-byte header each, and the zlib stream
			// adds 2 header and 4 Adler-32 bytes: a 100 x 50 output gives 5050 raw bytes, one
			// block and an IDAT of 5061 bytes.
			int rawLength = (outWidth + 1) * outHeight;
			int lensWithoutIdat = pngLength - idatLen;
			blockCount = rawLength / 65497 + ((rawLength % 65497 == 0)? 0: 1);
			idatLen = 6 + rawLength + blockCount * 5;
			pngLength = lensWithoutIdat + idatLen;
		}
		out = new byte[ pngLength ];
		while (offsetIn < offset + length)
		{
			int skipChunk = 0;
			int dataLen = 0;
			// The first pass reads no input; it writes the signature and the IHDR chunk with the
			// output size, and the CRC step at the loop's end closes it with dataLen 13.
			if (offsetOut == 0)
			{
				// PNG signature and IHDR chunk
				dataLen = 13;
				System.arraycopy(PNG_SIGNATURE, 0, out, 0, PNG_SIGNATURE.length);
				offsetOut += PNG_SIGNATURE.length;
				System.arraycopy(BitReader.toBytes(dataLen), 0, out, offsetOut, 4);
				System.arraycopy(BitReader.toBytes(1229472850), 0, out, offsetOut + 4, 4);
				System.arraycopy(BitReader.toBytes(outWidth), 0, out, offsetOut + 8, 4);
				System.arraycopy(BitReader.toBytes(outHeight), 0, out, offsetOut + 12, 4);
				offsetOut += 16;
				
				// 8 bit depth, palette colour, no interlace
				out[ offsetOut++ ] = 8;
				out[ offsetOut++ ] = 3;
				out[ offsetOut++ ] = 0;
				out[ offsetOut++ ] = 0;
				out[ offsetOut++ ] = 0;
			}
			else
			{
				// After a palette block, stepping back one lets the increment below land on block
				// 3 again until every palette has been consumed.
				if (copyBlock == 3 && palettesCopied != paletteCount)
					copyBlock--;
				
				// grab the next meta block
				do
				{
					// Advances to the next block whose flag bit is set, in the same order as the
					// sizing loop.
					copyBlock++;
				} while ((!((blockFlags & 1 << copyBlock) != 0)));
				dataLen = BitReader.readInt(in, offsetIn, true);
				
				switch (copyBlock)
				{
				// Blocks 0, 1 and 6 are consumed but not written to the PNG.
				case 0:
				{
					chunkType = 1716473428;
					skipChunk = 1;
					break;
				}
				case 6:
				{
					chunkType = 1632452934;
					skipChunk = 1;
					break;
				}
				case 1:
				{
					chunkType = 1632452947;
					skipChunk = 1;
					break;
				}
				case 2:
				case 3:
				{
					// PLTE, only the selected palette is kept
					chunkType = 1347179589;
					// Every palette block advances palettesCopied, but only the one whose order
					// equals palette is written.
					if (palette != palettesCopied)
						skipChunk = 1;
					++palettesCopied;
					break;
				}
				case 4:
				{
					// tRNS
					chunkType = 1951551059;
					break;
				}
				case 5:
				{
					// IDAT
					chunkType = 1229209940;
					break;
				}
				}
				
				// copy the chunk, rebuilding IDAT when a transform is requested
				if (skipChunk == 0)
				{
					// The block's length word is reused as the chunk length; for a rebuilt IDAT it
					// is overwritten later through lengthPos.
					System.arraycopy(in, offsetIn, out, offsetOut, 4);
					offsetIn += 4;
					System.arraycopy(BitReader.toBytes(chunkType), 0, out, offsetOut + 4, 4);
					offsetOut += 8;
					if (chunkType == 1229209940 && transform != javax.microedition.lcdui.game.Sprite.TRANS_NONE)
					{
						byte[] pixels;
						int pixelBase;
						// A block shorter than the raw data plus one stored block's overhead is
						// treated as compressed and inflated into a scratch array; otherwise its
						// data is read in place as a single stored block. For a 10 x 10 image the
						// threshold is 110 + 11 = 121 bytes.
						if (dataLen < (xLen + 1) * yLen + 6 + 5)
						{
							pixels = new byte[ (xLen + 1) * yLen ];
							pixelBase = 0;
							inflate(in, offsetIn, dataLen, pixels, 0, pixels.length);
							offsetIn += dataLen;
						}
						else
						{
							// stored data: skip the zlib header and the block header
							pixels = in;
							pixelBase = offsetIn + 2 + 5;
							offsetIn += dataLen;
						}
						int rawLength = (outWidth + 1) * outHeight;
						dataLen = idatLen;
						// Position of the length word just written, patched with the new IDAT
						// length once the data is complete.
						int lengthPos = offsetOut - 8;
						// Two zlib header bytes start the rewritten stream.
						out[ offsetOut++ ] = 120;
						out[ offsetOut++ ] = -38;
						// All stored-block headers are laid out first and their positions kept in
						// blockStarts, so the pixel loops only need to jump 5 bytes whenever
						// offsetOut reaches the next one.
						int[] blockStarts = new int[ blockCount ];
						int pos = offsetOut;
						for (int block = 0; block < blockCount; block++)
						{
							blockStarts[ block ] = pos;
							int blockLen;
							// Only the last block has its final flag set; it holds the remainder,
							// or a full 65497 bytes when rawLength divides evenly. For rawLength
							// 70000 there are two blocks, of 65497 and 4503 bytes.
							if (block < blockCount - 1)
							{
								blockLen = 65497;
								out[ pos++ ] = 0;
							}
							else
							{
								blockLen = (rawLength % 65497 == 0)? 65497: (rawLength % 65497);
								out[ pos++ ] = 1;
							}
							out[ pos++ ] = (byte) (blockLen & 0xFF);
							out[ pos++ ] = (byte) (blockLen >> 8 & 0xFF);
							// LEN is little-endian and NLEN is its one's complement, each byte
							// taken from the byte two positions back.
							out[ pos ] = (byte) ~out[ pos - 2 ];
							pos++;
							out[ pos ] = (byte) ~out[ pos - 2 ];
							pos++;
							pos += blockLen;
						}
						int nextBlock = 1;
						// Skips the first block header, which sits right after the zlib header.
						offsetOut += 5;
						// Source rows are xLen + 1 bytes with the filter byte first; every case
						// writes a 0 filter byte per output row and reads only pixel bytes, so
						// source filter bytes are ignored.
						switch (transform)
						{
						// Rows are taken bottom to top, pixels left to right: a vertical flip.
						case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180:
						{
							for (int row = 0; row < yLen; row++)
							{
								int src = (yLen - row - 1) * (xLen + 1) + pixelBase;
								out[ offsetOut++ ] = 0;
								src++;
								if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
								{
									++nextBlock;
									offsetOut += 5;
								}
								for (int col = 0; col < xLen; col++)
								{
									out[ offsetOut++ ] = pixels[ src++ ];
									if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
									{
										++nextBlock;
										offsetOut += 5;
									}
								}
							}
							break;
						}
						// Rows in order, each read from its last pixel backward; (row + 1) * xLen
						// + row equals row * (xLen + 1) + xLen, so with xLen 4 and row 1 it is
						// index 9, the last pixel of the second row.
						case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR:
						{
							for (int row = 0; row < yLen; row++)
							{
								int src = (row + 1) * xLen + row + pixelBase;
								out[ offsetOut++ ] = 0;
								if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
								{
									++nextBlock;
									offsetOut += 5;
								}
								for (int col = 0; col < xLen; col++)
								{
									out[ offsetOut++ ] = pixels[ src-- ];
									if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
									{
										++nextBlock;
										offsetOut += 5;
									}
								}
							}
							break;
						}
						// Rows bottom to top, each read backward, starting at the last pixel of
						// the last row.
						case javax.microedition.lcdui.game.Sprite.TRANS_ROT180:
						{
							for (int row = 0; row < yLen; row++)
							{
								int src = (yLen - row) * (xLen + 1) - 1 + pixelBase;
								out[ offsetOut++ ] = 0;
								if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
								{
									++nextBlock;
									offsetOut += 5;
								}
								for (int col = 0; col < xLen; col++)
								{
									out[ offsetOut++ ] = pixels[ src-- ];
									if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
									{
										++nextBlock;
										offsetOut += 5;
									}
								}
							}
							break;
						}
						// Output row r is source column r read top to bottom, so output (r, c) is
						// source (c, r); outWidth is yLen and outHeight xLen here because bit 4
						// swapped them.
						case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270:
						{
							int start = 1 + pixelBase;
							for (int row = 0; row < outHeight; row++)
							{
								int src = start + row;
								out[ offsetOut++ ] = 0;
								if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
								{
									++nextBlock;
									offsetOut += 5;
								}
								for (int col = 0; col < outWidth; col++)
								{
									out[ offsetOut++ ] = pixels[ src ];
									src += xLen + 1;
									if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
									{
										++nextBlock;
										offsetOut += 5;
									}
								}
							}
							break;
						}
						// Output row r is source column r read from the last source row upward, a
						// clockwise quarter turn.
						case javax.microedition.lcdui.game.Sprite.TRANS_ROT90:
						{
							int start = (xLen + 1) * (yLen - 1) + 1 + pixelBase;
							for (int row = 0; row < outHeight; row++)
							{
								int src = start + row;
								out[ offsetOut++ ] = 0;
								if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
								{
									++nextBlock;
									offsetOut += 5;
								}
								for (int col = 0; col < outWidth; col++)
								{
									out[ offsetOut++ ] = pixels[ src ];
									src -= xLen + 1;
									if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
									{
										++nextBlock;
										offsetOut += 5;
									}
								}
							}
							break;
						}
						// Start is the last pixel of source row 0; output row r is source column
						// xLen - 1 - r read downward, the opposite quarter turn to TRANS_ROT90.
						case javax.microedition.lcdui.game.Sprite.TRANS_ROT270:
						{
							int start = xLen + pixelBase;
							for (int row = 0; row < outHeight; row++)
							{
								int src = start - row;
								out[ offsetOut++ ] = 0;
								if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
								{
									++nextBlock;
									offsetOut += 5;
								}
								for (int col = 0; col < outWidth; col++)
								{
									out[ offsetOut++ ] = pixels[ src ];
									src += xLen + 1;
									if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
									{
										++nextBlock;
										offsetOut += 5;
									}
								}
							}
							break;
						}
						// Start is the last pixel of the last row; output row r is source column
						// xLen - 1 - r read upward.
						case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90:
						{
							int start = (xLen + 1) * yLen - 1 + pixelBase;
							for (int row = 0; row < outHeight; row++)
							{
								int src = start - row;
								out[ offsetOut++ ] = 0;
								if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
								{
									++nextBlock;
									offsetOut += 5;
								}
								for (int col = 0; col < outWidth; col++)
								{
									out[ offsetOut++ ] = pixels[ src ];
									src -= xLen + 1;
									if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
									{
										++nextBlock;
										offsetOut += 5;
									}
								}
							}
							break;
						}
						// Rows are copied in order; only the filter byte is replaced by 0.
						case 8:
						{
							int src = pixelBase;
							for (int row = 0; row < yLen; row++)
							{
								out[ offsetOut++ ] = 0;
								if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
								{
									++nextBlock;
									offsetOut += 5;
								}
								src++;
								for (int col = 0; col < xLen; col++)
								{
									out[ offsetOut++ ] = pixels[ src++ ];
									if (nextBlock < blockCount && offsetOut == blockStarts[ nextBlock ])
									{
										++nextBlock;
										offsetOut += 5;
									}
								}
							}
							break;
						}
						default:
							break;
						}
						
						// Adler-32 of the raw data, skipping the stored block headers
						int adlerA = 1;
						int adlerB = 0;
						// skipped counts header bytes passed so far; when the next header's start
						// lines up with the current byte its 5 bytes are stepped over, so at k = 0
						// the first header is skipped at once.
						int skipped = 0;
						int headerIndex = 0;
						for (int k = 0; k < rawLength; k++)
						{
							if (headerIndex < blockCount && blockStarts[ headerIndex ] == blockStarts[ 0 ] + k + skipped)
							{
								skipped += 5;
								++headerIndex;
							}
							int sumA = adlerA + (0xFF & out[ blockStarts[ 0 ] + k + skipped ]);
							int sumB = sumA + adlerB;
							// Both sums are reduced modulo 65521 on every byte, so they stay far
							// below int overflow.
							adlerA = sumA % 65521;
							adlerB = sumB % 65521;
						}
						
						// The checksum is written big-endian after the data, closing the zlib
						// stream.
						int adler = adlerB << 16 | adlerA;
						out[ offsetOut++ ] = (byte) (adler >>> 24 & 0xFF);
						out[ offsetOut++ ] = (byte) (adler >>> 16 & 0xFF);
						out[ offsetOut++ ] = (byte) (adler >>> 8 & 0xFF);
						out[ offsetOut++ ] = (byte) (adler & 0xFF);
						// dataLen now holds the rebuilt length so the CRC step below covers the
						// whole new chunk.
						System.arraycopy(BitReader.toBytes(dataLen), 0, out, lengthPos, 4);
					}
					else
					{
						// memcopy from input to output
						System.arraycopy(in, offsetIn, out, offsetOut, dataLen);
						// When the record has a tRNS block, the first palette entry's colour is
						// overwritten with 255, 0, 255.
						if (chunkType == 1347179589 && hasTrns)
						{
							out[ offsetOut ] = -1;
							out[ offsetOut + 1 ] = 0;
							out[ offsetOut + 2 ] = -1;
						}
						offsetOut += dataLen;
						offsetIn += dataLen;
					}
				}
				else
					offsetIn += 4 + dataLen;
			}
			// Dropped blocks get no CRC; for written chunks the CRC spans the type word and the
			// dataLen bytes ending at offsetOut.
			if (skipChunk == 0)
			{
				System.arraycopy(BitReader.toBytes(crc32(out, dataLen + 4, offsetOut - dataLen - 4)), 0, out, offsetOut, 4);
				offsetOut += 4;
			}
		}
		// The chunk list ends with a zero-length chunk of fixed type and fixed CRC.
		System.arraycopy(BitReader.toBytes(0), 0, out, offsetOut, 4);
		System.arraycopy(BitReader.toBytes(1229278788), 0, out, offsetOut + 4, 4);
		System.arraycopy(BitReader.toBytes(-1371381630), 0, out, offsetOut + 8, 4);
		offsetOut += 12;
		// A mismatch means the sizing pass and the writing pass disagreed, so no partial PNG is
		// returned.
		if (offsetOut != out.length)
			return null;
		else
			return out;
	}
	
	/**
	 * Walks the record's blocks the same way as applyOrientation and returns the index of
	 * wantedBlock's length word, or -1 if the walk ends first. Asking for 3 yields the first block
	 * 3, since the walk returns at its first match.
	 */
	private static final int findBlockOffset(byte[] in, int offset, int len, int wantedBlock)
	{
		int pos = offset + 5;
		
		int paletteCount = 1;
		int blockFlags = in[ offset ] & 0xFF;
		if ((blockFlags & 8) != 0)
		{
			paletteCount = in[ offset + 1 ] & 0xFF;
			++pos;
		}
		int blockIndex = 0, palettesSeen = 0;
		int end = offset + len;
		while (pos < end)
		{
			if ((blockFlags & 1 << blockIndex) != 0)
			{
				if (blockIndex == wantedBlock)
					return pos;
				pos += BitReader.readInt(in, pos, true) + 4;
				if (blockIndex == 2 || blockIndex == 3)
					++palettesSeen;
			}
			if (blockIndex == 3 && palettesSeen != paletteCount)
				continue;
			++blockIndex;
		}
		return -1;
	}
	
	/**
	 * Scans the chunks of a complete PNG after the 8-byte signature, stepping by length + 12
	 * (length, type and CRC words), and returns the offset of the first matching chunk's length
	 * word, or -1.
	 */
	private static final int findChunk(byte[] in, int chunkType)
	{
		for (int offset = PNG_SIGNATURE.length; offset < in.length;
		offset += BitReader.readInt(in, offset, true) + 12)
		{
			if (BitReader.readInt(in, offset + 4, true) == chunkType)
			{
				return offset;
			}
		}
		return -1;
	}
	
	/**
	 * Decompresses a zlib stream of inLen bytes at inOffset into out from index offset up to end
	 * index outLen. Returns 0 when the final block decodes, 1 when out fills up, or a negative
	 * code on bad data. All positions live in the static fields, so each block decoder continues
	 * where the previous one stopped.
	 */
	private static final int inflate(byte[] in, int inOffset, int inLen, byte[] out, int offset, int outLen)
	{
		outputEnd = outLen;
		outputPos = offset;
		inputPos = inOffset;
		inputEnd = inLen + inputPos;
		bitBuffer = 0;
		bitCount = 0;
		
		// skip the 2-byte zlib header
		readBits(in, 16);
		
		boolean lastBlock = false;
		
		int result;
		
		// Each block starts with a final-block bit and a 2-bit type; type 3 is rejected with -1.
		while (true)
		{
			if (readBits(in, 1) == 1)
				lastBlock = true;
			switch (readBits(in, 2))
			{
			case 0:
			{
				result = storedBlock(in, out);
				break;
			}
			case 1:
			{
				result = fixedBlock(in, out);
				break;
			}
			case 2:
			{
				result = dynamicBlock(in, out);
				break;
			}
			default:
			{
				result = -1;
				break;
			}
			}
			if ((result != 0) || (lastBlock))
			{
				break;
			}
		}
		return result;
	}
	
	/**
	 * Stored blocks start on a byte boundary, so leftover bits are dropped first. With out null
	 * the bytes are only counted, not copied.
	 */
	private static final int storedBlock(byte[] in, byte[] out)
	{
		bitBuffer = 0;
		bitCount = 0;
		
		if (inputPos + 4 > inputEnd)
			return -1;
		
		// LEN followed by its one's complement NLEN, both little endian
		int inputLen = (in[ inputPos++ ] & 0xFF) | (in[ inputPos++ ] & 0xFF) << 8;
		if ((in[ inputPos++ ] & 0xFF) == (~inputLen & 0x000000FF) && (in[ inputPos++ ] & 0xFF) == (~inputLen >> 8 & 0x000000FF))
		{
			if (inputPos + inputLen > inputEnd)
				return -1; // -1 means less data than expected
			if (out != null)
			{
				if (outputPos + inputLen > outputEnd)
					return -1; // -1 means to small of output buffer
				while (inputLen-- != 0)
				{
					out[ outputPos++ ] = in[ inputPos++ ];
				}
			}
			else
			{
				outputPos += inputLen;
				inputPos += inputLen;
			}
			return 0;
		}
		else
			return -1;
	}
	
	/**
	 * Set until fixedBlock first builds the fixed-code tables, which later calls then reuse.
	 */
	private static boolean fixedTablesNeeded = true;
	
	/**
	 * Code counts per length and symbols in code order for the fixed literal/length code; the two
	 * Dist fields below hold the same for the fixed distance code.
	 */
	private static short[] fixedLitCounts;
	
	private static short[] fixedLitSymbols;
	
	private static short[] fixedDistCounts;
	
	private static short[] fixedDistSymbols;
	
	/**
	 * Fixed lengths are 8 bits for symbols 0-143, 9 for 144-255, 7 for 256-279 and 8 for 280-287,
	 * and 5 bits for all 30 distance codes.
	 */
	private static final int fixedBlock(byte[] in, byte[] out)
	{
		if (fixedTablesNeeded)
		{
			fixedLitCounts = new short[ 16 ];
			fixedLitSymbols = new short[ 288 ];
			fixedDistCounts = new short[ 16 ];
			fixedDistSymbols = new short[ 30 ];
			short[] lengths = new short[ 288 ];
			int a;
			
			// Literal/length table
			for (a = 0; a < 144; a++)
			{
				lengths[ a ] = 8;
			}
			for (; a < 256; a++)
			{
				lengths[ a ] = 9;
			}
			for (; a < 280; a++)
			{
				lengths[ a ] = 7;
			}
			for (; a < 288; a++)
			{
				lengths[ a ] = 8;
			}
			
			buildHuffman(fixedLitCounts, fixedLitSymbols, lengths, 0, 288);
			
			// Distance table
			for (a = 0; a < 30; a++)
			{
				lengths[ a ] = 5;
			}
			
			buildHuffman(fixedDistCounts, fixedDistSymbols, lengths, 0, 30);
			fixedTablesNeeded = false;
		}
		
		return decodeCodes(in, out, fixedLitCounts, fixedLitSymbols, fixedDistCounts, fixedDistSymbols);
	}
	
	/**
	 * Reads the block's counts of literal/length, distance and code-length codes, decodes the code
	 * lengths, builds both tables and decodes the data. Negative returns: -3 more than 286 or 30
	 * codes, -4 bad code-length code, -5 a repeat with nothing before it, -6 a repeat running past
	 * the end, -7 and -8 bad literal or distance tables.
	 */
	private static final int dynamicBlock(byte[] in, byte[] out)
	{
		short[] lengths = new short[ 316 ];
		short[] litCounts = new short[ 16 ];
		short[] litSymbols = new short[ 286 ];
		short[] distCounts = new short[ 16 ];
		short[] distSymbols = new short[ 30 ];
		// Code-length code lengths arrive in this fixed order; those not sent are set to zero.
		short[] codeLengthOrder = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
		
		int a;
		int litCodeCount = 257 + readBits(in, 5);
		
		int distCodeCount = 1 + readBits(in, 5);
		
		int codeLengthCodeCount = 4 + readBits(in, 4);
		
		int totalCodeCount;
		
		if (litCodeCount > 286 || distCodeCount > 30)
			return -3;
		
		totalCodeCount = litCodeCount + distCodeCount;
		
		for (a = 0; a < codeLengthCodeCount; a++)
		{
			lengths[ codeLengthOrder[ a ] ] = (short) readBits(in, 3);
		}
		
		for (; a < 19; a++)
		{
			lengths[ codeLengthOrder[ a ] ] = 0;
		}
		
		// The code-length code is built into litCounts and litSymbols for now; they are rebuilt
		// for the literal code below.
		if (buildHuffman(litCounts, litSymbols, lengths, 0, 19) != 0)
			return -4;
		
		a = 0;
		while (a < totalCodeCount)
		{
			int symbol;
			if ((symbol = decodeSymbol(in, litCounts, litSymbols)) < 16)
			{
				lengths[ a++ ] = (short) symbol;
			}
			else
			{
				int length = 0;
				// 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros and 18 writes
				// 11-138 zeros; length stays 0 for the last two.
				if (symbol == 16)
				{
					if (a == 0)
						return -5;
					length = lengths[ a - 1 ];
					symbol = 3 + readBits(in, 2);
				}
				else if (symbol == 17)
				{
					symbol = 3 + readBits(in, 3);
				}
				else
				{
					symbol = 11 + readBits(in, 7);
				}
				if (a + symbol > totalCodeCount)
					return -6;
				while (symbol-- != 0)
				{
					lengths[ a++ ] = (short) length;
				}
			}
		}
		
		int left;
		
		// An incomplete code (left > 0) is accepted only when exactly one length is nonzero.
		if ((left = buildHuffman(litCounts, litSymbols, lengths, 0, litCodeCount)) < 0 || (left > 0 && litCodeCount - litCounts[ 0 ] != 1))
			return -7;
		
		if ((left = buildHuffman(distCounts, distSymbols, lengths, litCodeCount, distCodeCount)) < 0 || (left > 0 && distCodeCount - distCounts[ 0 ] != 1))
			return -8;
		
		return decodeCodes(in, out, litCounts, litSymbols, distCounts, distSymbols);
	}
	
	/**
	 * Fills counts with the number of codes of each length 0-15 and symbols with symbol numbers
	 * (relative to offset) sorted by length, then value, the canonical order decodeSymbol relies
	 * on. Returns 0 for a complete code or all-zero lengths, a negative value if the lengths
	 * oversubscribe the code space, else the unused space. For lengths 1, 2, 2, left goes 2 - 1 =
	 * 1, then 2 - 2 = 0.
	 */
	private static final int buildHuffman(short[] counts, short[] symbols, short[] lengths, int offset, int len)
	{
		short[] offsets = new short[ 16 ];
		
		int left = 1;
		
		for (int a = 0; a <= 15; a++)
			counts[ a ] = 0;
		for (int a = 0; a < len; a++)
			counts[ lengths[ a + offset ] ]++;
		if (counts[ 0 ] == len)
			return 0;
		for (int a = 1; a <= 15; a++)
			if ((left = (left << 1) - counts[ a ]) < 0)
				return left;
		// offsets[n] is the first slot in symbols for codes of length n.
		offsets[ 1 ] = 0;
		for (int a = 1; a < 15; a++)
			offsets[ a + 1 ] = (short) (offsets[ a ] + counts[ a ]);
		for (int a = 0; a < len; a++)
			if (lengths[ a + offset ] != 0)
				symbols[ offsets[ lengths[ a + offset ] ]++ ] = (short) a;
		return left;
	}
	
	/**
	 * Decodes one canonical Huffman symbol bit by bit on local copies of the bit buffer, loading
	 * input bytes as needed. Returns -1 if no code of up to 15 bits matches or the input ends.
	 */
	private static final int decodeSymbol(byte[] in, short[] counts, short[] symbols)
	{
		int bitBuffer_ = bitBuffer;
		int bitCount_ = bitCount;
		int code = 0;
		int first = 0;
		int index = 0;
		int count = 1;
		int countIndex = 1;
		while (true)
		{
			if (bitCount_-- != 0)
			{
				code |= bitBuffer_ & 1;
				bitBuffer_ >>= 1;
				
				// codes of the current length run from first to first + countAtLen - 1
				short countAtLen = counts[ countIndex++ ];
				if (code < first + countAtLen)
				{
					bitBuffer = bitBuffer_;
					// count is the number of bits consumed, and (bitCount - count) & 7 is what is
					// left of the last byte held: with 3 bits held and a 5-bit code, 2 bits come
					// from a new byte and 6 remain.
					bitCount = bitCount - count & 7;
					return symbols[ index + (code - first) ];
				}
				
				index += countAtLen;
				first = (first + countAtLen) << 1;
				// Code bits arrive most significant first, so each new bit is appended at the
				// bottom.
				code = (code << 1);
				++count;
			}
			else
			{
				if ((bitCount_ = 16 - count) == 0)
					return -1;
				if (inputPos == inputEnd)
					return -1;
				bitBuffer_ = in[ inputPos++ ] & 0xFF;
				// At most 8 bits per byte, and fewer near the end so a code never exceeds 15 bits.
				if (bitCount_ > 8)
					bitCount_ = 8;
			}
		}
	}
	
	/**
	 * Decodes literal and length/distance symbols until end-of-block symbol 256. Returns 0 at the
	 * end of the block, 1 when out would overflow, a negative decodeSymbol code, -9 for a length
	 * symbol above 285 and -10 for a distance reaching before the output start.
	 */
	private static final int decodeCodes(byte[] in, byte[] out, short[] litCounts, short[] litSymbols, short[] distCounts, short[] distSymbols)
	{
		// Base values and extra-bit counts for the 29 length symbols and 30 distance symbols.
		short[] lengthBase = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195,
				227, 258 };
				short[] lengthExtra = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
				short[] distBase = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073,
				4097, 6145, 8193, 12289, 16385, 24577 };
				short[] distExtra = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
				
				int symbol;
				
				int length;
				
				int distance;
				
				do
				{
					if ((symbol = decodeSymbol(in, litCounts, litSymbols)) < 0) // Error
						return symbol;
					
					if (symbol < 256)
					{
						if (out != null)
						{
							if (outputPos == outputEnd)
								return 1;
							
							out[ outputPos ] = (byte) symbol;
						}
						++outputPos;
					}
					else if (symbol > 256)
					{
						symbol -= 257;
						if (symbol >= 29)
							return -9;
						length = lengthBase[ symbol ] + readBits(in, lengthExtra[ symbol ]);
						
						if ((symbol = decodeSymbol(in, distCounts, distSymbols)) < 0)
							return symbol;
						if ((distance = distBase[ symbol ] + readBits(in, distExtra[ symbol ])) > outputPos)
							return -10;
						if (out != null)
						{
							if (outputPos + length > outputEnd)
								return 1; //Output buffer too small
							
							// Copy match
							while (length-- != 0)
							{
								// Copying one byte at a time lets a match overlap its own output:
								// distance 1 with length 4 repeats the last byte four times.
								out[ outputPos ] = out[ outputPos - distance ];
								++outputPos;
							}
						}
						else
						{
							outputPos += length;
						}
					}
				} while (symbol != 256);
				
				return 0;
	}
	
	/**
	 * Returns the next len bits, least significant first, topping up the bit buffer a byte at a
	 * time; unused bits stay in bitBuffer for the next call.
	 */
	private static final int readBits(byte[] in, int len)
	{
		long val = bitBuffer;
		while (bitCount < len)
		{
			// The mask drops the sign extension of a negative byte so only its 8 bits are added
			// above the held bits.
			val |= in[ inputPos++ ] << bitCount & (1l << (8 + bitCount)) - 1;
			bitCount += 8;
		}
		bitBuffer = (int) (val >> len);
		bitCount -= len;
		return (int) (val & (1l << len) - 1);
	}
	
	/**
	 * Fills crcTable with the reflected CRC-32 table for polynomial 0xEDB88320 that PNG chunk CRCs
	 * use.
	 */
	public static final void buildCrcTable()
	{
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (byte k = 0; k < 8; k++)
			{
				boolean lsb = (c & 1) == 1;
				c >>= 1;
				// Clearing the top bit turns the arithmetic shift into a logical one.
				c &= 0x7FFFFFFF;
				if (lsb)
					c ^= 0xedb88320;
			}
			crcTable[ n ] = c;
		}
	}
	
	/**
	 * CRC-32 over len bytes starting at off; the length comes before the offset. Starts from all
	 * ones, folds each byte through crcTable and inverts the result.
	 */
	public static final int crc32(byte[] buf, int len, int off)
	{
		int c = 0xffffffff;
		int endoff = off + len;
		for (int n = off; n < endoff; n++)
		{
			c = crcTable[ (c ^ buf[ n ]) & 0xff ] ^ ((c >> 8) & 0xffffff);
		}
		return c ^ 0xffffffff;
	}
	
	/**
	 * The fixed 8-byte PNG signature, written first by applyOrientation and skipped by findChunk.
	 */
	private static final byte[] PNG_SIGNATURE = {
		(byte) 0x89,
		(byte) 0x50,
		(byte) 0x4e,
		(byte) 0x47,
		(byte) 0x0d,
		(byte) 0x0a,
		(byte) 0x1a,
		(byte) 0x0a
	};
	
	/**
	 * Filled by the static initializer, so it is ready before any crc32 call.
	 */
	private static final int[] crcTable = new int[ 256 ];
	
	/**
	 * Inflater state shared by inflate and its helpers: input end and read position, pending bits
	 * and their count, output end and write position; inflate resets all of them on each call.
	 */
	private static int inputEnd = 0;
	
	private static int inputPos = 0;
	
	private static int bitBuffer = 0;
	
	private static int bitCount = 0;
	
	private static int outputEnd = 0;
	
	private static int outputPos = 0;
	
	static
	{
		buildCrcTable();
	}
}
