#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: blank placeholder art (each frame a flat
filled rectangle, palette index 0 the transparent one), the levels, the texts and the settings.

Sheets are in the format that SpriteSheet.load reads: a 16-bit little-endian length, then flags,
width, height, palette count, the palette with its PLTE CRC, the frame count, and per frame its x
offset, columns, y offset, rows, the rows (a filter byte, then one palette index a pixel) and one
8-byte trailer (Adler-32 of the rows, CRC of the IDAT chunk) per stored flip variant.
Run from the project's root: python3 tools/resources.py
"""
import os, struct, zlib

OUT = os.path.join("src", "main", "resources")
FLIP_X, FLIP_Y = 32, 64


def trailer(rows):
   adler = struct.pack(">I", zlib.adler32(rows))
   block = bytes([1]) + struct.pack("<HH", len(rows), 0xFFFF - len(rows))
   return adler + struct.pack(">I", zlib.crc32(b"IDAT\x78\xda" + block + rows + adler))


def flat(x, y, cols, rows, colour):
   return (x, y, [[colour] * cols for _ in range(rows)])


def sheet(path, palette, frames, flags=0):
   """frames: (x offset, y offset, rows of palette indices), or None for an empty frame."""
   used = [f for f in frames if f]
   width = max(x + len(rows[0]) for x, y, rows in used)
   height = max(y + len(rows) for x, y, rows in used)
   plte = bytes(c for rgb in [(0, 0, 0)] + palette for c in rgb)
   raw = bytes([flags, width, height, len(plte) // 3]) + plte
   raw += struct.pack(">I", zlib.crc32(b"PLTE" + plte)) + bytes([len(frames)])
   data = lambda rows: b"".join(bytes([0] + row) for row in rows)
   for f in frames:
      if f is None:
         raw += bytes(4)
         continue
      x, y, rows = f
      # Trailers in the order plain, mirrored, flipped, both.
      variants = [rows]
      if flags & FLIP_X:
         variants.append([row[::-1] for row in rows])
      if flags & FLIP_Y:
         variants.append(rows[::-1])
      if flags & FLIP_X and flags & FLIP_Y:
         variants.append([row[::-1] for row in rows[::-1]])
      raw += bytes([x, len(rows[0]), y, len(rows)]) + data(rows)
      raw += b"".join(trailer(data(v)) for v in variants)
   with open(path if "/" in path else os.path.join(OUT, path), "wb") as out:
      out.write(struct.pack("<H", len(raw)) + raw)


KINDS = [(220, 40, 40), (40, 180, 40), (40, 80, 220), (230, 210, 30), (200, 40, 200)]
CHANGERS = [(110, 20, 20), (20, 90, 20), (20, 40, 110), (120, 105, 10), (100, 20, 100)]
PLAIN = [(240, 140, 40), (40, 200, 200), (240, 150, 180), (160, 230, 60), (120, 60, 200)]
# Palette indices of the tiles sheet: 1 ball, 2-6 kinds, 7-11 changers, 12 the changer back to
# no kind, 13 solid, 14 regrowing, 15-19 plain, 20 the mark a regrowing brick leaves.
TILE_PALETTE = [(255, 255, 255)] + KINDS + CHANGERS + [(200, 200, 200), (80, 80, 80),
                (150, 90, 40)] + PLAIN + [(70, 45, 20)]


def tiles():
   # Balls are drawn 2 px up and left of their centre, so their frames sit at 0, 0 too.
   ball = lambda colour: flat(0, 0, 5, 5, colour)
   brick = lambda colour: flat(0, 0, 13, 7, colour)
   frames = [ball(1)] + [brick(1 + k) for k in range(1, 6)] + [brick(13), brick(14)]
   frames += [brick(7 + (code - 8) // 2) for code in range(8, 18)] + [brick(12), brick(12)]
   frames += [brick(15 + i) for i in range(5)] + [ball(1 + k) for k in range(1, 6)]
   frames += [None, brick(20)]
   sheet("k20.hex", TILE_PALETTE, frames)


LEVELS = [
   # plain bricks, solid and regrowing
   [20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 20, 21, 22,
    0, 6, 0, 7, 7, 0, 0, 0, 7, 7, 0, 6, 0,
    24, 23, 22, 21, 20, 0, 0, 0, 20, 21, 22, 23, 24],
   # kinds 1-5 and the kind changers
   [1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2, 3,
    8, 0, 10, 0, 12, 0, 18, 0, 14, 0, 16, 0, 19,
    9, 0, 11, 0, 13, 0, 0, 0, 15, 0, 17, 0, 0,
    4, 5, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1],
] + [
   # every ball of one kind
   [code] + [0] * 12 + [code - 24] * 13 + [6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6]
   for code in range(25, 30)]


def main():
   os.makedirs(OUT, exist_ok=True)
   pictures = [(200, 60, 60), (60, 160, 60), (60, 90, 200), (200, 170, 40)]
   for number, colour in enumerate(pictures, 1):
      sheet("k%02d.hex" % number, [colour], [flat(0, 0, 176, 220, 1)], FLIP_Y)
   tiles()
   sheet("k21.hex", [(230, 230, 230)], [flat(0, 0, 32, 6, 1)])
   sheet("k22.hex", [(100, 220, 255)], [flat(0, 0, 7, 7, 1)])
   sheet("k23.hex", [(90 + 18 * d, 90 + 18 * d, 255) for d in range(10)],
         [flat(0, 0, 6, 8, 1 + d) for d in range(10)])
   sheet("k24.hex", [(40, 140, 40)], [flat(0, 0, 16, 16, 1)])
   sheet("k25.hex", [(200, 160, 40)], [flat(0, 0, 96, 32, 1)])
   with open(os.path.join(OUT, "k30.hex"), "wb") as out:
      out.write(bytes([len(LEVELS)]))
      for level in LEVELS:
         out.write(struct.pack("<H", len(level)) + bytes(level))
   texts = [""] * 5 + ["Resume", "Level", "Press fire", "Level complete", "Game over",
                       "Loading...", "High score", "Score", "", "", "Quit"]
   with open(os.path.join(OUT, "texts.txt"), "w") as out:
      out.write("\n".join(texts) + "\n")
   # Bytes 22-24 are the share of 256 that a mode-16 blend keeps, 25-27 the colour it blends to.
   with open(os.path.join(OUT, "settings.bin"), "wb") as out:
      out.write(bytes(22) + bytes([128, 128, 128, 255, 255, 255]))
   # The tests' sheet with both flips stored: frame 0 a 3 x 2 piece at 1, 0 whose flips differ.
   sheet(os.path.join("src", "test", "resources", "flips.hex"), [(255, 0, 0), (0, 0, 255)],
         [(1, 0, [[1, 1, 2], [2, 2, 2]]), flat(0, 0, 8, 4, 1)], FLIP_X | FLIP_Y)


main()
