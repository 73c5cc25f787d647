#!/usr/bin/env python3
"""Writes the plainest placeholder resources that let every screen of the game open.

Run from the project root:  python3 tools/make_resources.py
Output: src/main/resources/{archive.dat,str,mid_bgm,bgm*.mid,*.png} and farm.jad.
Standard library only; the output is the same on every run.
All texts are short placeholders ("S12", "M3"...), except the soft-key labels, which must equal
the MenuLabels.labels texts to get their icons, and the name character set (string 161).
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src", "main", "resources")

# ---------------------------------------------------------------- byte helpers (big-endian)
def i32(*v): return b"".join(struct.pack(">i", x) for x in v)
def i16(*v): return b"".join(struct.pack(">h", x) for x in v)
def u8(*v): return bytes(v)

def utf(s):
    """Java modified UTF-8 with its u16 length, as DataInputStream.readUTF reads it."""
    raw = s.encode("utf-16-be", "surrogatepass")
    out = bytearray()
    for (unit,) in struct.iter_unpack(">H", raw):
        if 0 < unit < 0x80:
            out.append(unit)
        elif unit < 0x800:
            out += bytes([0xC0 | unit >> 6, 0x80 | unit & 0x3F])
        else:
            out += bytes([0xE0 | unit >> 12, 0x80 | unit >> 6 & 0x3F, 0x80 | unit & 0x3F])
    return struct.pack(">H", len(out)) + bytes(out)

# ---------------------------------------------------------------- PNG (8-bit indexed only)
PALETTE = [0x202020, 0xFFFFFF, 0x4CAF50, 0xA0522D, 0x6B3A1E, 0x64B5F6, 0xE53935, 0xFDD835,
           0xFB8C00, 0x8E24AA, 0xF48FB1, 0x9E9E9E, 0x1B5E20, 0x1A237E, 0x00897B, 0xF5DEB3]

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

PLTE = chunk(b"PLTE", b"".join(struct.pack(">I", c)[1:] for c in PALETTE))

def png(w, h, cw=None, ch=None, colour=lambda cx, cy: 2):
    """w x h image cut into cw x ch cells; each cell is filled with colour(cx, cy) and outlined in
    palette entry 0. IHDR is followed directly by PLTE, so PLTE starts at byte 33, and every image
    has the same 16-entry palette (the patch entries rely on both)."""
    cw, ch = cw or w, ch or h
    rows = bytearray()
    for y in range(h):
        rows.append(0)
        for x in range(w):
            edge = x % cw in (0, cw - 1) or y % ch in (0, ch - 1)
            rows.append(0 if edge else colour(x // cw, y // ch))
    ihdr = struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + PLTE
            + chunk(b"IDAT", zlib.compress(bytes(rows), 9)) + chunk(b"IEND", b""))

def cycle(start, cols=16):
    return lambda cx, cy: 2 + (start + cx + cy * cols) % 14

# Tile colours by tile id: 0/1/6/8 ground, 7 ground with flag 0x4, 2-5 tilled, 9-11 tilled 0x4,
# 12 water, 13 stone.
TILE_COLOUR = [2, 2, 3, 3, 4, 4, 2, 12, 2, 3, 4, 4, 5, 11]

def archive_image(i):
    if i == 0:  return png(240, 136, colour=lambda cx, cy: 5)           # title, press-ok at 128,118
    if i == 43: return png(224, 64, 32, 32, lambda cx, cy: TILE_COLOUR[cy * 7 + cx])  # tiles
    if i == 44: return png(56, 16, 8, 8, lambda cx, cy: TILE_COLOUR[cy * 7 + cx])     # overview
    if i == 52: return png(128, 128, 32, 32, cycle(3, 4))                # sprite frames (91)
    if i == 45: return png(32, 32, 8, 8, cycle(3, 4))                    # effect frames (92)
    if i == 23: return png(128, 64, 32, 32, cycle(5, 4))                 # weather / season
    if i == 14: return png(72, 24, 24, 24, cycle(6))                     # dog's icon, "!", "?"
    if i in (2, 3): return png(32, 32, colour=lambda cx, cy: 6 + 3 * (i - 2))   # farmers
    if i in (4, 5, 73, 74): return png(32, 32, colour=lambda cx, cy: 8 + 7 * (i % 2 == 1))  # dogs
    return png(32, 32, colour=lambda cx, cy: 2 + i % 14)

# Patch for images 4, 5, 43, 44, 65, 66, 73, 74: {int; int offset; int length} then length + 12
# bytes copied over the target PNG at offset. It rewrites the PLTE chunk with the same palette,
# so it changes nothing but keeps the real layout (a 0-byte patch would leave the target null).
PATCH = i32(0, 33, len(PLTE) - 12) + PLTE

# ---------------------------------------------------------------- data entries
def table(rows, cols=None):
    """Int table: int rows; int cols; cols bytes (skipped); rows*cols ints."""
    cols = cols if cols is not None else len(rows[0])
    return i32(len(rows), cols) + bytes(cols) + b"".join(i32(*r) for r in rows)

def hdr(n=0):
    return i32(0, n) + bytes(n)

def parts(sets, marker=None):
    """P file: one 32x32 part of image 0 per set (type 1), anchored at its bottom centre; the set
    numbered `marker` is the 8x8 overview mark."""
    body = b""
    for s in range(sets):
        w, ox, oy = (8, 0, 0) if s == marker else (32, -16, -30)
        body += u8(1) + u8(0, 0) + i16(0, 0, w, w, ox, oy)
    return i32(0) + i16(sets) + u8(1) + i32(0) + i32(*[0] * sets) + body

def seqs(n, ticks=4):
    """S file: n sequences of one frame each, showing part set 0."""
    frame = u8(1) + u8(0, ticks, 0) + i16(0, 0)
    return i32(0) + i16(n) + i32(0) + i32(*[0] * n) + frame * n

def frame_table(size, groups=6, frames=16):
    """91/92: P layout; row {img 0, mirror, srcX, srcY, w, h, drawX, drawY}; frame f is cell f of
    a 4x4 sheet (32px cells of image 52 for 91, 8px cells of image 45 for 92)."""
    body = b""
    for g in range(groups):
        body += u8(frames)
        for f in reversed(range(frames)):          # rows are stored last first
            body += u8(0, 0) + i16(f % 4 * size, f // 4 * size, size, size, 0, 0)
    return i32(0) + i16(groups) + u8(1) + i32(0) + i32(*[0] * groups) + body

DIRS = [(1, 0), (-1, 0), (0, -1), (0, 1)]         # facing 0 down, 1 up, 2 left, 3 right (row, col)

def tiles():
    """86: tiles {id; type, layer1, layer2, replacement, pass mask, flags}. pickTile (BattleRules)
    hard-codes ids 0, 2, 4, 7, 9 and 11, so 14 tiles are defined. Tile 0 may hide a find (0x10);
    tile 12 is water: not walkable, undiggable (0x2), takes thrown objects (0x80)."""
    rows = []
    for t in range(14):
        kind = 2 if t in (2, 3, 4, 5, 9, 10, 11) else 1                 # 1 ground, 2 tilled
        flags = 0x20 | 0x40 | (0x4 if t in (7, 9, 10, 11) else 0)       # free/spawn, put-down
        flags |= 0x10 if t == 0 else 0                                  # hidden find
        if t == 12:
            rows.append(i32(t, 5, 0, 0, t, 0, 0x2 | 0x80))
            continue
        rows.append(i32(t, kind, t, t, t, 1, flags))
    return i32(len(rows), 7) + bytes(7) + b"".join(rows)

def the_map():
    """87: 28 x 30 tile ids; all ground, with a tilled patch below-left of the start cell
    (the farmer starts at row 2, column 15; the dog house is placed at row 2, column 13), and a
    2x2 pond two cells right of the start cell."""
    cells = [[0] * 30 for _ in range(28)]
    for r in range(5, 8):
        for c in range(10, 15):
            cells[r][c] = 2
    for r in range(2, 4):
        for c in range(17, 19):
            cells[r][c] = 12
    return hdr() + b"".join(i32(*row) for row in cells)

def units():
    """89: 130 x {int; name; 5 stats; 7 phase costs (increasing, last one never reached); 3 info}.
    Stats: 0 footprint (1 = 2x2), 2 behaviour (4 = regrows after harvest), 3 hidden-find hint
    (2 and up shows "?"). Info: harvest count, find count, points per harvest. Kind 2 is a 2x2 tree,
    kinds 10-39 have behaviours 1-3 (each encyclopedia group needs a member), kind 76 a "?" find."""
    out = hdr()
    for u in range(130):
        behaviour = u // 10 if 10 <= u < 40 else 0
        stats = (1, 0, 4, 0, 0) if u == 2 else (0, 0, behaviour, 2 if u == 76 else 0, 0)
        out += i32(u) + utf("I%d" % u) + i32(*stats) + i32(1, 2, 3, 4, 5, 6, 999) + i32(1, 1, 100)
    return out

def timings():
    """90: 130 x {int; 2 frame codes; layer 0 per phase; layer 1 per phase}; code = group*1000+frame,
    -1 = nothing drawn."""
    out = hdr()
    for u in range(130):
        out += i32(u, 0, 0) + i32(*[1000 + p for p in range(7)]) + i32(*[-1] * 7)
    return out

def effects():
    """94: every kind listed with its remove/add rule lists, then -1. Rule {mode<<4 | phase;
    arg<<4 | opcode; short arg; int result}: kind 1 given the dog's fertiliser (opcode 6) becomes
    kind 5 on entering phase 1 (mode 2)."""
    rule = {1: u8(0x21, 0x06) + i16(0) + i32(5)}
    return b"".join(i32(u, 0) + (i32(1) + rule[u] if u in rule else i32(0))
                    for u in range(130)) + i32(-1)

def hybrids():
    """93: {kind; n; n x {seed, result}}..., then -1: seed 3 crossed onto a kind-1 seedling
    gives kind 4."""
    return i32(1, 1, 3, 4) + i32(-1)

def descriptions():
    """95: 130 x 3 texts, each must hold a newline (ItemData splits at it)."""
    return hdr() + b"".join(utf("D%d.%d\nd" % (u, k)) for u in range(130) for k in range(3))

def days():
    """96: 100 x {int; source (season); 5 chances (keep, then weights of weather 0..3); 12 pattern
    (most wild plants, chance per cell, ...); 11 rewards (hidden-find chance, weights of kinds
    75, 76...)}. Day row r has season r % 4 and weather r % 4; one wild plant of kind 0 a day; the
    day's hidden find is kind 75 ("!") or 76 ("?")."""
    def row(r):
        weather = [100 if w == r % 4 else 0 for w in range(4)]
        return (i32(0, r % 4) + i32(100, *weather) + i32(1, 100, *[0] * 10)
                + i32(100, 50, 50, *[0] * 8))
    return hdr() + b"".join(row(r) for r in range(100))

def help_pages(n=2):
    """150: int count; int; byte; byte; count x {7 lines joined by newlines; farmer sequence id}."""
    return i32(n, 0) + u8(0, 0) + b"".join(
        utf("\n".join("H%d.%d" % (p, l) for l in range(7))) + i32(0) for p in range(n))

def messages(n=41):
    """151: int n; int; byte; n hint texts (GameState.pickMessage returns 0..40)."""
    return i32(n, 0) + u8(0) + b"".join(utf("M%d" % m) for m in range(n))

def neighbours():
    """100: row orientation*4 + facing -> 4 (col, row) pairs: orientation 0 is the cell in front
    (all four pairs), orientation 1 the 2x2 block in front."""
    rows = [[dc, dr] * 4 for dr, dc in DIRS]
    for dr, dc in DIRS:                                      # top-left, top-right, bottom-left,
        top = -2 if dr < 0 else (1 if dr > 0 else 0)         # bottom-right, as in 101
        left = -2 if dc < 0 else (1 if dc > 0 else 0)
        rows.append([v for r in (0, 1) for c in (0, 1) for v in (left + c, top + r)])
    return table(rows)

def footprints():
    """101: row = part of a 2x2 plant (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right) ->
    9 (col, row) pairs, the first four leading to the plant's four cells."""
    parts = [(0, 0), (0, 1), (1, 0), (1, 1)]
    return table([[v for qr, qc in parts for v in (qc - pc, qr - pr)] + [0] * 10
                  for pr, pc in parts])

def moves():
    """79: farmer state (func | facing, 0..55) -> {sequence, flip, steps, dx, dy}. The sequence is
    the state itself, so getSequence() & 3 is the facing. Walking covers one 32px cell in 4 steps."""
    rows = []
    for state in range(56):
        func, d = state & ~3, state & 3
        steps, dx, dy = 0, 0, 0
        if func in (4, 20):
            steps = 1
        elif func in (8, 24):
            steps, dy, dx = 4, DIRS[d][0] * 8, DIRS[d][1] * 8
        elif func in (12, 28, 32, 36, 40):
            steps = 8
        rows.append([state, 0, steps, dx, dy])
    return table(rows)

def dog_moves():
    """83: dog move 0..19 -> {sequence, flip, -, vx, vy}; moves 4..7 patrol 8px per tick."""
    rows = []
    for m in range(20):
        v = DIRS[m & 3] if 4 <= m < 8 else (0, 0)
        rows.append([m, 0, 0, v[1] * 8, v[0] * 8])
    return table(rows)

def entries():
    e = [archive_image(i) for i in range(75)]
    e.append(b"")                                            # 75 unused
    e += [parts(40, 39), parts(40, 39), seqs(56), moves()]   # 76-79 farmer (animParts[39] used)
    e += [parts(26, 25), parts(26, 25), seqs(20), dog_moves()]  # 80-83 dog (animParts[25] used)
    e += [parts(1), seqs(2)]                                 # 84-85 map sprite, image 67
    e += [tiles(), the_map(), i32(1, 15, 1, -1, -1, -1)]     # 86-88 (88: notice-board cell)
    e += [units(), timings(), frame_table(32), frame_table(8)]  # 89-92
    e += [hybrids(), effects(), descriptions(), days()]     # 93-96
    e.append(table([[100 * l * l, 3, 1] for l in range(22)]))        # 97 level points, reward
    e.append(table([[0] * 22] * 2))                          # 98 title per farmer and level
    e.append(table([[1, 5], [2, 5], [3, 5]]))                # 99 start inventory {item, count}
    e.append(neighbours())                                   # 100
    e.append(footprints())                                   # 101
    e.append(table([[0, -24, 0, -22]] * 8))                  # 102 carried sprite offsets
    e.append(table([[0, 0, 0 if t < 6 else 1] for t in range(19)]))  # 103 music, col 2 = loops
    e.append(table([[0, 0]] * 12))                           # 104 empty random ranges
    e.append(table([[0] * 7] * 6))                           # 105 status sprites (w = 0)
    e += [table([[0, 0]]), table([[0, 0]])]                  # 106-107 areas (>= 1 row each)
    e.append(table([[-1, 0, 0]] * 15 + [[100, 7, 3]] + [[-1, 0, 0]] * 4))  # 108 spawn rules
    # {chance, object type, item}: rule group 3 (rows 15-19) drops one collectable (type 7) of
    # item 3 a day
    e.append(table([[0, 0]] * 9))                            # 109 draw offsets by part 0..8
    e.append(table([[0, 1, 2, 0, r, g, b] for r, g, b in     # 110 terrain rules never match,
                    [(0, 255, 0), (255, 255, 0), (255, 0, 0), (0, 0, 255), (0, 0, 0), (0, 0, 0)]]))
    e.append(table([[dr, dc, 1, d] for d, (dr, dc) in enumerate(DIRS)]))  # 111
    e.append(table([[100 + i, 8, 40 + 16 * i, 200, 40 + 16 * i] for i in range(4)]))  # 112
    e.append(table([[0, 5, 0, 0, 0, 2], [4, 26, 0, 0, 30, 26], [4, 50, 24, 0, 30, 50],
                    [4, 74, 48, 0, 30, 74], [46, 196, 0, 0, 54, 198]]))   # 113
    e += [PATCH] * 36                                        # 114-149 palette patches
    e += [help_pages(), messages()]                          # 150, 151
    return e

def archive():
    """short count; count x u16 size; the entries. Entry i starts at 2 + 2*count + sum(size[<i])."""
    e = entries()
    assert len(e) == 152
    for i, data in enumerate(e):
        assert len(data) <= (14336 if i < 76 or 114 <= i < 150 else 24576), i
    return i16(len(e)) + b"".join(struct.pack(">H", len(d)) for d in e) + b"".join(e)

# ---------------------------------------------------------------- /str, /mid_bgm
# Soft-key labels (GameCanvas2.setSoftKeys -> GameCanvas3.resolveSoftKeys) must equal a
# MenuLabels.labels text to get icons: 41 main-menu left (exit dialog), 42 community, 43 map menu,
# 44 map/overview switch, 45 cancel targeting, 46 back, 47 pick character, 50 day-end dialog.
SOFT_KEYS = {41: "退出", 42: "社区", 43: "选单", 44: "转换", 45: "解除",
             46: "返回", 47: "选择", 50: "翌日"}

def strings():
    """249 strings (indices 0..248; 249 is the "秘笈" sentinel the code supplies itself).
    [0]: CardPanel takes char kind (0..3) or substring(4); [161]: farm-name characters, the
    digit 0 of the name entry means "none" and is never added to the name."""
    s = ["S%d" % i for i in range(249)]
    s[0] = "ABCDE"
    s[161] = "-ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    for i, label in SOFT_KEYS.items():
        s[i] = label
    return struct.pack(">H", len(s)) + b"".join(utf(x) for x in s)

MUSIC = ["bgm%d.mid" % t for t in range(8)]              # playMusic plays tracks 0..7 only

def midi():
    """Smallest useful SMF: format 0, one track, one beat of silence, end of track."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x60\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)

# ---------------------------------------------------------------- loose PNGs (drawRegion does not
# clamp, so they must hold every region the code cuts)
def loose_pngs():
    def loading(cx, cy):                                  # 144x30 logo, small pieces right/below
        return 5 if cy == 0 and cx == 0 else 6 + (cx + cy) % 4
    return {
        "splogo.png": png(120, 60, colour=lambda cx, cy: 13),           # centred on white
        # LoadingScreen frames reach x 168 (12 wide at 156) and y 42 (6 high at 36)
        "j_loading.png": png(168, 42, 144, 30, loading),
        # five 78x18 strips stacked
        "j_loading_sc.png": png(78, 90, 78, 18, lambda cx, cy: 2 + cy),
        # icon codes 0..29 are 18x18 cells, 10 per row; row 54 holds two 36x18 cells
        "stringsoftkey.png": png(180, 72, 18, 18, lambda cx, cy: 2 + (cx + cy * 10) % 14),
    }

# ---------------------------------------------------------------- JAD
JAD = """MIDlet-1: Farm, , unnamed.ExtendTorpedoMidlet
MIDlet-Name: Farm
MIDlet-Vendor: Sample Soft
MIDlet-Version: 1.0.0
MIDlet-Jar-URL: farm-1.0.jar
MicroEdition-Profile: MIDP-2.0
MicroEdition-Configuration: CLDC-1.1
sid: 0
auth-mode: 0
auth-value: 0
opid: 0
surl: http://example.com/
ask: 1
"""

def write(path, data):
    with open(path, "wb") as f:
        f.write(data)

def main():
    os.makedirs(RES, exist_ok=True)
    data = archive()
    assert len(data) <= 20480 * 19                       # Messenger.archiveBuffer
    write(os.path.join(RES, "archive.dat"), data)
    write(os.path.join(RES, "str"), strings())
    write(os.path.join(RES, "mid_bgm"), struct.pack(">H", len(MUSIC)) + b"".join(utf(m) for m in MUSIC))
    for name in MUSIC:
        write(os.path.join(RES, name), midi())
    for name, image in loose_pngs().items():
        write(os.path.join(RES, name), image)
    write(os.path.join(ROOT, "farm.jad"), JAD.encode("ascii"))
    print("archive.dat: %d bytes, %d entries" % (len(data), 152))

if __name__ == "__main__":
    main()
