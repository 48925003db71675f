/*
 * Turns a packed image resource into one Image per frame by building a whole PNG for each frame in
 * memory. load reads the shared palette, optionally replaces it through transformPalette or
 * another resource, writes each frame's size and header CRC, wraps the frame's rows in a single
 * stored deflate block and picks the matching precomputed trailer. Mirroring and flipping work on
 * the pixel bytes inside the PNG buffer, with the frame offsets moved to match. crc32 supplies the
 * chunk checksums, the static fromCache methods share loaded sheets through Assets keyed by
 * lowercased name and flags, and drawFrame places each frame at its offset.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
   /**
    * Per-channel weights out of 256 for mode 16, read from Config bytes 22-24.
    */
   public static final int scaleR;
   public static final int scaleG;
   public static final int scaleB;
   /**
    * Precomputed (256 - scale) * target * 256 with the target from Config bytes 25-27, so mode 16
    * blends each channel toward that target.
    */
   public static final int biasR;
   public static final int biasG;
   public static final int biasB;
   /**
    * load copies fixed ranges from here: 0..28 before the frame size is patched, 29..41 the
    * optional 13-byte block, 42..47 before the stored block, 49..60 the closing 12 bytes and
    * 61..68 the palette chunk head.
    */
   public static final byte[] pngTemplate = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 73, 68, 65, 84, 120, -38, 1, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 0, 80, 76, 84, 69};
   private int height;
   /**
    * Null where a frame has zero columns or rows, or where loading stopped early.
    */
   public Image[] frames;
   /**
    * Per-frame draw offsets from the sheet's top-left, adjusted when a frame is mirrored or
    * flipped.
    */
   public byte[] frameOffsetX;
   public byte[] frameOffsetY;
   private int width;
   public static int tintLevel;
   /**
    * Built on the first crc32 call and reused afterwards.
    */
   public static long[] crcTable;
   /**
    * With tintLevel, drives mode 4096: each channel becomes (c*tintAmount + (256 - tintAmount -
    * tintLevel)*255)/256.
    */
   public static int tintAmount;

   /**
    * Zero-pads single digits: 7 gives /k07.hex.
    */
   public SpriteSheet(int flags, int number) {
      this.load(flags, "/k" + (number < 10 ? "0" : "") + number + ".hex");
   }

   public SpriteSheet(int flags, String path) {
      this.load(flags, path);
   }

   /**
    * Standard reflected CRC-32 (polynomial 0xEDB88320, start and final XOR all ones) over
    * data[from, to), as PNG chunk CRCs need. The & 255 drops the sign bits of negative bytes
    * before indexing.
    */
   public static final int crc32(int from, int to, byte[] data) {
      if (crcTable == null) {
         crcTable = new long[256];

         for(int n = 0; n < 256; ++n) {
            long c = n;

            for(int k = 7; k >= 0; --k) {
               boolean b = (c & 1L) == 1L;
               c >>= 1;
               if (b) {
                  c ^= 0xEDB88320L;
               }
            }

            crcTable[n] = c;
         }
      }

      long crc = 0xFFFFFFFFL;

      for(int n = from; n < to; ++n) {
         crc = crc >> 8 ^ crcTable[(int)((crc ^ data[n]) & 255L)];
      }

      return (int)(crc ^ 0xFFFFFFFFL);
   }

   /**
    * Copies count*3 palette bytes after raw's 4-byte header, a count byte of 0 meaning 256
    * entries, and rewrites each colour by mode; any other mode returns the plain copy. Channels
    * are widened by <<8 so the >>16 after a weight out of 256 lands back on a byte.
    */
   public final byte[] transformPalette(int mode, byte[] raw) {
      int count = raw[3] & 255;
      if (count == 0) {
         count = 256;
      }

      byte[] out = new byte[count * 3];
      System.arraycopy(raw, 4, out, 0, out.length);

      for(int p = 0; p < out.length / 3; ++p) {
         int idx = p * 3;
         int r = (out[idx + 0] & 255) << 8;
         int g = (out[idx + 1] & 255) << 8;
         int b = (out[idx + 2] & 255) << 8;
         int outR;
         int outG;
         int outB;
         int lum;
         switch(mode) {
         case 16:
            // Blends toward the Config target: (c*scale + (256-scale)*target)/256. scale 128, c
            // 200 and target 0 give 100.
            outR = r * scaleR + biasR;
            outG = g * scaleG + biasG;
            outB = b * scaleB + biasB;
            out[idx + 0] = (byte)(outR >> 16);
            out[idx + 1] = (byte)(outG >> 16);
            out[idx + 2] = (byte)(outB >> 16);
            break;
         case 256:
            // The weights sum to 127, so grey comes out near half brightness: white 255 gives 126.
            lum = r * 38 + g * 75 + b * 14;
            out[idx + 0] = (byte)(lum >> 16);
            out[idx + 1] = (byte)(lum >> 16);
            out[idx + 2] = (byte)(lum >> 16);
            break;
         case 4096:
            // With tintLevel 0 this blends toward white; tintAmount 128 on black gives 127.
            outR = r * tintAmount + (256 - tintAmount - tintLevel) * 255 * 256;
            outG = g * tintAmount + (256 - tintAmount - tintLevel) * 255 * 256;
            outB = b * tintAmount + (256 - tintAmount - tintLevel) * 255 * 256;
            out[idx + 0] = (byte)(outR >> 16);
            out[idx + 1] = (byte)(outG >> 16);
            out[idx + 2] = (byte)(outB >> 16);
         }
      }

      return out;
   }

   /**
    * Reverses each row in place. Rows sit rowLength+1 apart because every PNG scanline starts with
    * a filter byte, which rowStart skips. It swaps rowLength/2 pairs, so an odd row keeps its
    * middle byte: width 5 swaps 2 pairs.
    */
   public final void mirrorRows(byte[] pixels, int offset, int rowLength, int rows) {
      int rowStart = offset + 1;
      int halfWidth = rowLength / 2 - 1;

      for(int y = rows - 1; y >= 0; rowStart += 1 + rowLength) {
         int rightPos = rowStart - 1 + rowLength;
         int leftPos = rowStart;

         for(int x = halfWidth; x >= 0; --x) {
            byte tmp = pixels[leftPos];
            pixels[leftPos++] = pixels[rightPos];
            pixels[rightPos--] = tmp;
         }

         --y;
      }

   }

   /**
    * Swaps row y with row rows-1-y for rows/2 pairs, leaving filter bytes alone; with 5 rows the
    * middle row stays. bottomStart moves up one stride per pair.
    */
   public final void flipRows(byte[] pixels, int offset, int rowLength, int rows) {
      int topStart = offset + 1;
      int bottomStart = topStart + (rowLength + 1) * (rows - 1);
      int pairs = rows / 2 - 1;

      for(int y = pairs; y >= 0; topStart += rowLength + 1) {
         int topPos = topStart;
         int bottomPos = bottomStart;

         for(int x = rowLength - 1; x >= 0; ++bottomPos) {
            byte tmp = pixels[topPos];
            pixels[topPos++] = pixels[bottomPos];
            pixels[bottomPos] = tmp;
            --x;
         }

         --y;
         bottomStart -= rowLength + 1;
      }

   }

   /**
    * 0 until load has built the frame array.
    */
   public final int getFrameCount() {
      return this.frames == null ? 0 : this.frames.length;
   }

   /**
    * Null frames report 0; index must be below getFrameCount.
    */
   public final int getFrameHeight(int index) {
      return this.frames[index] == null ? 0 : this.frames[index].getHeight();
   }

   public final int getHeight() {
      return this.height;
   }

   public final Image getFrame(int index) {
      return this.frames[index];
   }

   public final int getFrameWidth(int index) {
      return this.frames[index] == null ? 0 : this.frames[index].getWidth();
   }

   public final int getWidth() {
      return this.width;
   }

   /**
    * Reads a 16-bit little-endian length, then that many bytes: header flags, sheet width and
    * height, palette count, palette, frame count and frame records. Header bits 32 and 64 say
    * which flipped trailers are stored; flags 32 and 1024 ask for them. Any exception stops
    * loading, keeping the frames built so far.
    */
   public final void load(int flags, String path) {
      try {
         byte[] palette = null;
         InputStream stream = Assets.openStream(path);
         if (stream == null) {
            return;
         }

         int dataLen = stream.read() & 255 | stream.read() << 8;
         byte[] raw = new byte[dataLen];
         readFully(stream, raw);
         stream.close();
         byte header = raw[0];
         boolean hasFlipX = (header & 32) == 32;
         this.width = raw[1] & 255;
         this.height = raw[2] & 255;
         boolean hasFlipY = (header & 64) == 64;
         boolean storesPalette = (header & 4) == 0;
         // Later checks overwrite earlier ones, so 4096 beats 512, which beats 16, which beats
         // 256.
         if ((flags & 256) > 0) {
            palette = this.transformPalette(256, raw);
         }

         if ((flags & 16) > 0) {
            palette = this.transformPalette(16, raw);
         }

         if ((flags & 512) > 0) {
            palette = Assets.readBytes("/k42.hex");
         }

         if ((flags & 4096) > 0) {
            palette = this.transformPalette(4096, raw);
         }

         int paletteSize;
         if (palette == null) {
            // Unchanged palette: count*3 bytes, where a count of 0 means 256 entries, 768 bytes.
            paletteSize = (raw[3] & 255) * 3;
            if (paletteSize == 0) {
               paletteSize = 768;
            }
         } else {
            paletteSize = palette.length;
         }

         // PLTE chunk: length, type, palette data and CRC
         byte[] block = new byte[12 + paletteSize];
         System.arraycopy(pngTemplate, 61, block, 0, 8);
         block[2] = (byte)(paletteSize >> 8 & 255);
         block[3] = (byte)(paletteSize & 255);
         if (palette == null) {
            // Copies the stored palette together with the 4 bytes after it, which fill the CRC
            // slot; a replaced palette gets a fresh CRC instead.
            System.arraycopy(raw, 4, block, 8, paletteSize + 4);
         } else {
            System.arraycopy(palette, 0, block, 8, paletteSize);
            // The CRC runs from byte 4, so the length field is left out.
            this.writeInt32(block, 8 + paletteSize, crc32(4, 8 + paletteSize, block));
         }

         // Frame records start after the 4 header bytes and, when header bit 4 is clear, the
         // palette and its 4 trailing bytes.
         int pos = 4 + (storesPalette ? paletteSize + 4 : 0);
         this.frames = new Image[raw[pos++] & 255];
         this.frameOffsetX = new byte[this.frames.length];
         this.frameOffsetY = new byte[this.frames.length];

         for(int i = 0; i < this.frames.length; ++i) {
            this.frameOffsetX[i] = raw[pos++];
            int frameCols = raw[pos++] & 255;
            // An empty frame still carries its offsetY and row-count bytes, skipped here; its
            // image stays null.
            if (frameCols == 0) {
               pos += 2;
            } else {
               this.frameOffsetY[i] = raw[pos++];
               int frameRows = raw[pos++] & 255;
               // Each row has one filter byte ahead of its frameCols pixels.
               int frameBytes = (frameCols + 1) * frameRows;
               if (frameRows != 0) {
                  // Assemble a PNG: signature and IHDR, PLTE, optional tRNS, IDAT with one stored deflate block, IEND
                  byte[] png = new byte[68 + block.length + frameBytes + ((flags & 64) == 0 ? 13 : 0)];
                  // 68 is the 33 bytes before the palette chunk plus 4 length, 6 template, 5 block
                  // header, 8 trailer and 12 closing bytes; flag 64 clear adds the 13-byte block.
                  int chunkPos = 33 + block.length;
                  System.arraycopy(pngTemplate, 0, png, 0, 29);
                  // Only the low two bytes of width and height are written, the higher ones coming
                  // from the template; the CRC then covers bytes 12..28.
                  png[18] = (byte)(frameCols >> 8 & 255);
                  png[19] = (byte)(frameCols & 255);
                  png[22] = (byte)(frameRows >> 8 & 255);
                  png[23] = (byte)(frameRows & 255);
                  this.writeInt32(png, 29, crc32(12, 29, png));
                  System.arraycopy(block, 0, png, 33, block.length);
                  if ((flags & 64) == 0) {
                     System.arraycopy(pngTemplate, 29, png, chunkPos, 13);
                     chunkPos += 13;
                  }

                  // 11 + frameBytes counts everything after the 4-byte type besides the pixels: 2
                  // template bytes, the 5-byte block header and the 4-byte Adler-32.
                  this.writeInt32(png, chunkPos, 11 + frameBytes);
                  chunkPos += 4;
                  System.arraycopy(pngTemplate, 42, png, chunkPos, 6);
                  chunkPos += 6;
                  // A stored block's length is 16 bits, so frameBytes must stay at or below 65535.
                  int dataStart = this.writeBlockHeader(png, chunkPos, frameBytes, true);
                  System.arraycopy(raw, pos, png, dataStart, frameBytes);
                  int dataEnd = pos + frameBytes;
                  // The resource stores the trailing 8 bytes once per flip variant
                  int trailerOffset = 0;
                  // The Adler-32 and IDAT CRC cover the pixels, so each transformed frame needs
                  // its own trailer. Trailers are stored in the order plain, X, Y, XY. span sums
                  // the trailers present and trailerOffset picks one. With both present and only
                  // 1024 set, the offset is 16 and the span 32.
                  int span = 8;
                  if (hasFlipX) {
                     if ((flags & 32) != 0) {
                        this.mirrorRows(png, dataStart, frameCols, frameRows);
                        trailerOffset = span;
                        // Mirrors the offset within the sheet width: width 32, offset 4 and 10
                        // columns give 18.
                        this.frameOffsetX[i] = (byte)(this.width - this.frameOffsetX[i] - frameCols);
                     }

                     span += 8;
                  }

                  if (hasFlipY) {
                     if ((flags & 1024) != 0) {
                        this.flipRows(png, dataStart, frameCols, frameRows);
                        trailerOffset = span;
                        // Same reflection vertically, using the sheet height and the row count.
                        this.frameOffsetY[i] = (byte)(this.height - this.frameOffsetY[i] - frameRows);
                     }

                     span += 8;
                     if (hasFlipX) {
                        if ((flags & 32) != 0 && (flags & 1024) != 0) {
                           trailerOffset = span;
                        }

                        span += 8;
                     }
                  }

                  int outPos = dataStart + frameBytes;
                  int srcPos = dataEnd + trailerOffset;
                  System.arraycopy(raw, srcPos, png, outPos, 8);
                  // Skips the unused trailers, so pos lands on the next frame record.
                  pos = srcPos + (span - trailerOffset);
                  outPos += 8;
                  System.arraycopy(pngTemplate, 49, png, outPos, 12);
                  outPos += 12;
                  this.frames[i] = Image.createImage(png, 0, png.length);
               }
            }
         }
      } catch (Exception e) {
      }

      System.gc();
   }

   /**
    * Repeats read until length bytes arrive, read returns -1 or it throws; exceptions are
    * swallowed, so a short read leaves the rest of buf as it was.
    */
   public static final void readFully(InputStream stream, byte[] buf, int offset, int length) {
      try {
         do {
            int n = stream.read(buf, offset, length);
            offset += n;
            length -= n;
            if (n == -1) {
               break;
            }
         } while(length > 0);
      } catch (Exception e) {
      }

   }

   public static final void readFully(InputStream stream, byte[] buf) {
      readFully(stream, buf, 0, buf.length);
   }

   /**
    * Writes a deflate stored-block header: final flag byte, LEN little-endian, then its ones'
    * complement. Length 300 gives 1, 0x2C, 0x01, 0xD3, 0xFE.
    */
   public final int writeBlockHeader(byte[] buf, int pos, int length, boolean last) {
      buf[pos++] = last ? (byte)1 : (byte)0;
      buf[pos++] = (byte)(length & 255);
      buf[pos++] = (byte)(length >> 8 & 255);
      int complement = 0xffff - length;
      buf[pos++] = (byte)(complement & 255);
      buf[pos++] = (byte)(complement >> 8 & 255);
      return pos;
   }

   /**
    * Big-endian, as PNG lengths and CRCs need.
    */
   private void writeInt32(byte[] buf, int pos, int value) {
      buf[pos++] = (byte)(value >> 24);
      buf[pos++] = (byte)(value >> 16);
      buf[pos++] = (byte)(value >> 8);
      buf[pos] = (byte)value;
   }

   public final void drawFrame(Graphics graphics, int frame, int x, int y) {
      // Frames out of range or null draw nothing.
      if (frame < this.frames.length && this.frames[frame] != null) {
         int drawX = x + this.frameOffsetX[frame];
         int drawY = y + this.frameOffsetY[frame];
         // The offsets place the frame's top-left corner.
         graphics.drawImage(this.frames[frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Returns the sheet cached under the lowercased name and flags. Otherwise it loads one with
    * those flags and stores it at the old array length after ensureCapacity. Returns null if
    * anything throws.
    */
   public static final SpriteSheet fromCache(String name, int flags) {
      SpriteSheet sheet = null;

      try {
         String key = name.toLowerCase();
         sheet = Assets.lookup(key, flags);
         if (sheet == null) {
            int length = Assets.cacheNames.length;
            Assets.ensureCapacity(length);
            Assets.cacheNames[length] = key;
            sheet = new SpriteSheet(flags, key);
            Assets.cache[length] = sheet;
            Assets.cacheFlags[length] = flags;
         }
      } catch (Exception e) {
      }

      return sheet;
   }

   public static final SpriteSheet fromCache(String name) {
      return fromCache(name, 0);
   }

   /**
    * Same /kNN.hex naming as the numbered constructor, but through the cache.
    */
   public static final SpriteSheet fromIndex(int number, int flags) {
      return fromCache("/k" + (number < 10 ? "0" : "") + number + ".hex", flags);
   }

   static {
      // Read unsigned once, when the class is first used.
      scaleR = Config.readByte(22) & 255;
      scaleG = Config.readByte(23) & 255;
      scaleB = Config.readByte(24) & 255;
      biasR = (256 - scaleR) * (Config.readByte(25) & 255) * 256;
      biasG = (256 - scaleG) * (Config.readByte(26) & 255) * 256;
      biasB = (256 - scaleB) * (Config.readByte(27) & 255) * 256;
   }
}
