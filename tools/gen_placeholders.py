#!/usr/bin/env python3
"""Writes the placeholder images (src/main/resources/img/<g>.bin, packed format of PngCodec) and sounds
(snd/0..5.mid, snd/6..9.amr). Blank transparent images (the HUD bar opaque white); frame blocks as the code and anims.txt need them.
Run from the project root: python3 tools/gen_placeholders.py"""
import os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
size = {g: (16, 16) for g in range(192)}          # whole-image size
frames = {}                                       # group -> list of (w, h)
size[26] = (120, 18)                              # HUD bar, drawn twice across 240x18
for g, n, w, h in [(29, 4, 12, 8), (30, 2, 8, 16), (52, 2, 8, 16), (79, 2, 16, 16), (88, 6, 16, 16),
                   (93, 9, 10, 10), (130, 4, 16, 16), (177, 2, 16, 16), (180, 3, 16, 16)] + \
                  [(g, 1, 24, 24) for g in range(56, 62)]:
    frames[g] = [(w, h)] * n
# falling blocks: frame shape*8 + (locked?4:0) + rotation, 13 px cells, odd rotations swap the box
SHAPES = [(4, 5), (2, 2), (2, 2), (3, 3), (3, 3), (3, 2), (3, 2), (3, 3)]   # rows, cols (Tetromino.SHAPES)
for g in [87] + list(range(186, 192)):
    size[g] = (65, 65)
    frames[g] = [(c * 13, r * 13) if f % 2 == 0 else (r * 13, c * 13)
                 for r, c in SHAPES for f in range(8)]

# anims.txt: every frameNo a sprite uses must exist; whole images of type 0 (backgrounds) fill the screen
anims = os.path.join(RES, 'anims.txt')
if os.path.exists(anims):
    for line in open(anims, encoding='latin-1'):
        t = line.split()
        if not t or t[0].startswith('#'):
            continue
        for i, tok in enumerate(t):
            if tok == 'S':
                g, n = int(t[i + 3]), int(t[i + 4])
                if n == 0 and t[0] == '0':
                    size[g] = (240, 286)
                if n > 0:
                    have = frames.setdefault(g, [])
                    have += [None] * (n - len(have))

def block(data):
    return struct.pack('>I', len(data)) + data

os.makedirs(os.path.join(RES, 'img'), exist_ok=True)
for g in range(192):
    w, h = size[g]
    flags, body = 0x34, b''
    if g < 6:                                     # fONT: 0 glyphs, height 12 (Font.loadFont)
        flags |= 1
        body += block(bytes([0, 12]))
    if g in frames:                               # aMAS: count, then u32 parts<<24 | w<<12 | h per frame
        flags |= 2
        body += block(bytes([len(frames[g])]) + b''.join(
            struct.pack('>I', (fw << 12) | fh) for fw, fh in (f or (w, h) for f in frames[g])))
    if g == 26:                                   # HUD bar background: opaque white, so labels repaint cleanly
        flags &= ~0x10
    body += block(b'\xff\xff\xff') + (block(b'\x00') if flags & 0x10 else b'') + block(zlib.compress(bytes(h * (w + 1))))
    open(os.path.join(RES, 'img', '%d.bin' % g), 'wb').write(bytes([flags]) + struct.pack('>HH', w, h) + body)

os.makedirs(os.path.join(RES, 'snd'), exist_ok=True)
midi = bytes.fromhex('4d546864000000060000000100604d54726b0000000400ff2f00')
for i in range(10):
    open(os.path.join(RES, 'snd', '%d.%s' % (i, 'mid' if i < 6 else 'amr')), 'wb').write(
        midi if i < 6 else b'#!AMR\n\x7c')
