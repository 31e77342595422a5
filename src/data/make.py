#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources: the placeholder art (flat colours), the
two fonts, the sprite templates, the texts of src/data/texts.txt, the music and the two levels.
Run from anywhere: python3 src/data/make.py

All numbers are big-endian, as java.io.DataInputStream reads them. A GlyphSet is: u16 frame
count, u8 palette count, u8 colours per palette, the palettes as s32 ARGB, then per frame u8
width, u8 height and width * height colour indexes.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'main', 'resources')


def u8(v): return struct.pack('>B', v & 0xff)
def s16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def s32(v): return struct.pack('>i', v)
def s64(v): return struct.pack('>q', v)


def utf(text):
    data = text.encode('utf-8')
    return u16(len(data)) + data


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- GlyphSets -----------------------------------------------------------------------------

def glyphset(frames, palettes):
    """frames: (width, height, bytes of colour indexes); palettes: lists of ARGB colours."""
    out = u16(len(frames)) + u8(len(palettes)) + u8(len(palettes[0]))
    for palette in palettes:
        out += b''.join(s32(c - (1 << 32) if c >= 1 << 31 else c) for c in palette)
    for w, h, pixels in frames:
        out += u8(w) + u8(h) + bytes(pixels)
    return out


def box(w, h, colour):
    return (w, h, bytes([colour]) * (w * h))


def framed(w, h, colour, border):
    pixels = bytearray([colour]) * (w * h)
    for x in range(w):
        pixels[x] = pixels[(h - 1) * w + x] = border
    for y in range(h):
        pixels[y * w] = pixels[y * w + w - 1] = border
    return (w, h, bytes(pixels))


# A 5 x 7 font: per character seven rows, bit 4 the leftmost pixel.
FONT = {
    '!': '04040404040004', '"': '0a0a0a00000000', '#': '0a0a1f0a1f0a0a', '$': '040f140e051e04',
    '%': '18190204081303', '&': '0c12140815120d', "'": '0c040800000000',
    '(': '02040808080402', ')': '08040202020408', '*': '0004150e150400', '+': '0004041f040400',
    ',': '000000000c0408', '-': '0000001f000000', '.': '00000000000c0c', '/': '00010204081000',
    '0': '0e11131519110e', '1': '040c040404040e', '2': '0e11010204081f',
    '3': '1f02040201110e', '4': '02060a121f0202', '5': '1f101e0101110e',
    '6': '0608101e11110e', '7': '1f010204080808', '8': '0e11110e11110e', '9': '0e11110f01020c',
    ':': '000c0c000c0c00', ';': '000c0c000c0408', '<': '02040810080402', '=': '00001f001f0000',
    '>': '08040201020408', '?': '0e110102040004', '@': '0e11010d15150e', 'A': '0e1111111f1111',
    'B': '1e11111e11111e', 'C': '0e11101010110e', 'D': '1c12111111121c', 'E': '1f10101e10101f',
    'F': '1f10101e101010', 'G': '0e11101711110f', 'H': '1111111f111111', 'I': '0e04040404040e',
    'J': '0702020202120c', 'K': '11121418141211', 'L': '1010101010101f', 'M': '111b1515111111',
    'N': '11111915131111', 'O': '0e11111111110e', 'P': '1e11111e101010', 'Q': '0e11111115120d',
    'R': '1e11111e141211', 'S': '0f10100e01011e', 'T': '1f040404040404', 'U': '1111111111110e',
    'V': '11111111110a04', 'W': '1111111515150a', 'X': '11110a040a1111', 'Y': '1111110a040404',
    'Z': '1f01020408101f', '[': '0e08080808080e', '\\': '00100804020100', ']': '0e02020202020e',
    '^': '040a1100000000', '_': '0000000000001f', '`': '08040200000000', 'a': '00000e010f110f',
    'b': '1010161911111e', 'c': '00000e1010110e', 'd': '01010d1311110f', 'e': '00000e111f100e',
    'f': '0609081c080808', 'g': '000f11110f010e', 'h': '10101619111111', 'i': '04000c0404040e',
    'j': '0200060202120c', 'k': '10101214181412', 'l': '0c04040404040e', 'm': '00001a15151111',
    'n': '00001619111111', 'o': '00000e1111110e', 'p': '00001e111e1010', 'q': '00000d130f0101',
    'r': '00001619101010', 's': '00000e100e011e', 't': '08081c08080906', 'u': '0000111111130d',
    'v': '00001111110a04', 'w': '0000111115150a', 'x': '0000110a040a11', 'y': '000011110f010e',
    'z': '00001f0204081f', '{': '02040408040402', '|': '04040404040404', '}': '08040402040408',
    '~': '00000815020000',
}


def glyph(ch, scale):
    rows = [int(FONT[ch][i:i + 2], 16) for i in range(0, 14, 2)]
    used = [x for x in range(5) if any(r & (16 >> x) for r in rows)] or [0]
    left, right = min(used), max(used)
    w, h = (right - left + 1) * scale, 8 * scale
    pixels = bytearray(w * h)
    for y, r in enumerate(rows):
        for x in range(left, right + 1):
            if r & (16 >> x):
                for dy in range(scale):
                    for dx in range(scale):
                        pixels[(y * scale + dy) * w + (x - left) * scale + dx] = 1
    return (w, h, bytes(pixels))


def font(scale):
    """164 frames: ASCII 33..126, the accented letters (shown as '?'), then the extra symbols and
    the two digit sets that the text code asks for."""
    frames = [glyph(chr(c), scale) for c in range(33, 127)]
    frames += [glyph('?', scale)] * 45
    frames += [glyph('`', scale), glyph('$', scale), glyph('^', scale)]
    frames += [glyph(str(d), scale) for d in range(10)] * 2
    frames += [glyph('.', scale), glyph('+', scale)]
    # Palettes 0 white, 1 and 2 yellow, 3 red, 4 light blue.
    colours = [0xffffffff, 0xffffff40, 0xffffc040, 0xffff4040, 0xff90c8ff]
    return glyphset(frames, [[0, c] for c in colours])


# ---- Sprite banks and image packs ------------------------------------------------------------

def image_entry(index, glyphs):
    return u8(index) + u8(1) + u16(len(glyphs)) + glyphs


def bank_entry(index, image, frames, anims):
    """frames: lists of parts (module, dx, dy, flip); anims: lists of frame numbers."""
    body = s16(image) + u16(0)
    body += u16(len(frames)) + b''.join(u8(len(f)) for f in frames)
    body += b''.join(u8(m) + u8(dx) + u8(dy) + u8(fl) for f in frames for (m, dx, dy, fl) in f)
    body += u16(len(anims)) + b''.join(u8(len(a)) for a in anims)
    body += b''.join(u8(n) for a in anims for n in a)
    return u8(index) + u16(len(body)) + body


def part(module, dx, dy):
    return (module, dx, dy, 0)


# ---- Sprite templates (/c) and records --------------------------------------------------------

TEMPLATES = []


def template(name, kind, flags, depth, bounds, params=None):
    row = [flags, kind, depth] + list(bounds) + [0] * 16
    for slot, value in (params or {}).items():
        row[7 + slot] = value
    TEMPLATES.append((name, row))
    return len(TEMPLATES) - 1


def record(tpl, x, y, params=None, bounds=None, depth=None, flags=None):
    """A sprite record: template, override bits, [flags], [depth], [bounds], x, y, then param
    overrides written as sign, 4-bit slot and 11-bit magnitude."""
    body = u8(tpl) + u8((0x80 if flags is not None else 0) | (0x20 if bounds else 0)
                        | (0x40 if depth is not None else 0))
    if flags is not None:
        body += s16(flags)
    if depth is not None:
        body += u8(depth)
    if bounds:
        body += b''.join(s16(v) for v in bounds)
    body += s16(x) + s16(y)
    for slot, value in (params or {}).items():
        body += u16((0x8000 if value < 0 else 0) | slot << 11 | abs(value))
    return u8(len(body)) + body


# ---- Music ---------------------------------------------------------------------------------

def midi(notes, program=0):
    """A one-track MIDI file playing the notes (pitch, length in ticks) in turn."""
    track = b'\x00\xc0' + bytes([program])
    for pitch, length in notes:
        track += b'\x00\x90' + bytes([pitch, 96]) + varlen(length) + b'\x80' + bytes([pitch, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def varlen(v):
    out = bytes([v & 0x7f])
    v >>= 7
    while v:
        out = bytes([v & 0x7f | 0x80]) + out
        v >>= 7
    return out


TRACKS = {
    0: midi([(84, 12)], 80),                                   # selection
    1: midi([(40, 24)], 118),                                  # hit
    4: midi([(72, 24), (79, 24)], 80),                         # aim mode
    6: midi([(45, 12)] * 4, 118),                              # heavy fire
    13: midi([(60, 48), (55, 48), (48, 96)]),                  # level lost
    14: midi([(60, 24), (64, 24), (67, 24), (72, 96)]),        # level won
    15: midi([(60, 48), (62, 48), (64, 48), (67, 96)] * 2),    # menu
    16: midi([(57, 48), (60, 48), (57, 48), (52, 96)]),        # briefing
    17: midi([(45, 48), (48, 48), (50, 48), (45, 96)] * 2, 33),  # level
    19: midi([(43, 48), (47, 48), (50, 48), (43, 96)] * 2, 33),  # level
}


# ---- Texts ---------------------------------------------------------------------------------

def read_texts():
    """src/data/texts.txt: sections [name] of lines 'index: text'. Indexes left out are empty."""
    tables, table = {}, None
    with open(os.path.join(HERE, 'texts.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line.strip() or line.startswith(';'):
                continue
            if line.startswith('['):
                table = tables.setdefault(line.strip('[]'), {})
            else:
                index, text = line.split(':', 1)
                table[int(index)] = text.strip()
    return {name: '~'.join(t.get(i, '') for i in range(max(t) + 1)) for name, t in tables.items()}


# ---- PNG -----------------------------------------------------------------------------------

def png(w, h, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---- Art -----------------------------------------------------------------------------------

# Level art (image 0 of /i): one palette, flat colours that tell the sides apart.
LEVEL_COLOURS = [0, 0xff30c030, 0xff206020, 0xffe03030, 0xff901818, 0xff601010, 0xffffffff, 0xff909090,
                 0xffffe040, 0xffff8020, 0xff3070e0, 0xff805020, 0xff40e0e0, 0xff40ff40, 0xffffff00,
                 0xffff0000, 0xff202020, 0xff345a6c]
(SOLDIER, SOLDIER_DOWN, ENEMY, HEAVY, ENEMY_DOWN, BAR_WHITE, POST_WHITE, BAR_RED, POST_RED, BAR_GREY,
 POST_GREY, BAR_ORANGE, POST_ORANGE, MARK, ARROW, HIT, BLAST, SPARK, ICON, ICON_STUN, DOOR, DOOR_OPEN,
 PEEPHOLE, PIP, WEAPON, HEALTH, HEALTH_MID, HEALTH_LOW, HEALTH_OUT, HEALTH_DOWN, HUD_ICON, MODE_ICON,
 STAR, BRIEFING, BRIEFING_MARK, HUD_BACK, ALLY, DEVICE, CHARGE) = range(39)
LEVEL_ART = [box(10, 24, 1), box(22, 6, 2), box(10, 24, 3), box(14, 26, 4), box(22, 6, 5),
             box(11, 1, 6), box(1, 11, 6), box(11, 1, 15), box(1, 11, 15), box(11, 1, 7), box(1, 11, 7),
             box(11, 1, 9), box(1, 11, 9), framed(5, 5, 0, 6), box(6, 6, 8), box(4, 4, 8), box(14, 14, 9),
             box(3, 3, 6), box(5, 5, 8), box(5, 5, 12), box(60, 80, 11), framed(60, 80, 16, 11),
             box(12, 16, 10), box(2, 8, 14), box(10, 12, 7), box(16, 6, 13), box(16, 6, 14), box(16, 6, 9),
             box(16, 6, 15), box(16, 6, 7), box(10, 10, 6), box(10, 10, 12), box(12, 12, 8),
             framed(110, 130, 16, 7), box(8, 8, 15), box(28, 10, 17), box(10, 24, 12), box(10, 10, 8),
             box(8, 8, 9)]


def cross(bar, post):
    return [part(bar, -5, 0), part(post, 0, -5)]


def unit_bank(alive, down, height, down_anims):
    """A unit: a two-step body for every animation but the ones that show it down."""
    frames = [[part(alive, -5, -height)], [part(alive, -5, -height - 1)], [part(down, -11, -6)]]
    return frames, [[2] if a in down_anims else [0, 1] for a in range(1084)]


def level_banks():
    banks = {}
    banks[0] = unit_bank(ENEMY, ENEMY_DOWN, 24, range(547, 558))
    banks[1] = unit_bank(HEAVY, ENEMY_DOWN, 26, range(15, 20))
    squad = [[part(SOLDIER, -5, -24)], [part(SOLDIER, -5, -25)], [part(SOLDIER, -5, -24), part(SPARK, -1, -28)],
             [part(SOLDIER_DOWN, -11, -6)]]
    banks[2] = (squad, [[0]] * 5 + [[0, 1]] * 5 + [[2]] * 5 + [[3]] * 5 + [[0]] * 11)
    banks[5] = ([[part(DEVICE, -5, -10)]], [[0]])
    banks[7] = ([[part(PEEPHOLE, -6, -16)]], [[0]] * 5)
    banks[57] = unit_bank(ALLY, SOLDIER_DOWN, 24, ())
    banks[61] = ([[part(CHARGE, -4, -8)]], [[0]])
    banks[13] = ([[part(HIT, -2, -2)], [part(BLAST, -7, -7)], [part(SPARK, -1, -1)]], [[0] * 3, [1] * 4, [2] * 2])
    cursor = [cross(BAR_WHITE, POST_WHITE), cross(BAR_RED, POST_RED), cross(BAR_GREY, POST_GREY),
              cross(BAR_ORANGE, POST_ORANGE), [part(ARROW, -3, -3)], [part(MARK, -2, -2)]]
    banks[15] = (cursor, [[1], [2], [1], [0], [1], [3]] + [[0]] * 12 + [[4]] * 8 + [[5], [0]])
    banks[18] = ([[part(ICON, -2, -36)], [part(ICON_STUN, -2, -36)]], [[0], [1]] + [[0]] * 9)
    banks[23] = ([[part(DOOR, -30, -40)], [part(DOOR_OPEN, -30, -40)]], [[0]] + [[1]] * 50)
    hud = [[part(HUD_BACK, -13, -18)] + [part(PIP, -12 + 3 * i, -17) for i in range(k)] for k in range(9)]
    hud += [[part(h, -8, -14)] for h in (HEALTH, HEALTH_MID, HEALTH_LOW, HEALTH_OUT, HEALTH_DOWN)]
    hud += [[part(WEAPON, -5, -17)], [part(HUD_ICON, -5, -15)], [part(ICON_STUN, 0, 0)],
            [part(MODE_ICON, -5, -17)], [part(STAR, 0, 0)]]
    anims = [[14]] * 44
    anims[4] = list(range(9))
    for anim, frame in ((1, 9), (40, 10), (41, 11), (42, 12), (3, 13), (5, 14), (6, 14), (7, 15), (15, 16),
                        (37, 17), (38, 17), (39, 17), (43, 18)):
        anims[anim] = [frame]
    banks[24] = (hud, anims)
    banks[31] = ([[part(BRIEFING, -115, -100)], [part(BRIEFING_MARK, -65, -40)]], [[0], [1]])
    return banks


# Menu art (image 0 of /o).
MENU_COLOURS = [0, 0xff102040, 0xff3060a0, 0xffa0c0e0, 0xffffe040, 0xff1d6795]
MENU_ART = [framed(120, 80, 1, 2), framed(120, 80, 2, 3), framed(120, 90, 1, 3), box(6, 6, 4), box(6, 6, 3),
            box(240, 3, 5)]


def menu_banks():
    return {16: ([[part(2, -60, -45)]], [[0], [0]]),
            # The art fills the screen at x 120 (title) and shows its middle left of the menu
            # divider at x 52.
            26: ([[part(0, -120, -80), part(0, 0, -80), part(0, -120, 0), part(0, 0, 0)],
                  [part(1, -120, -80), part(1, 0, -80), part(1, -120, 0), part(1, 0, 0)]], [[0, 1]]),
            27: ([[part(3, 4, -3)], [part(4, 4, -3)]], [[0], [1]]),
            28: ([[part(5, -120, -4)]], [[0]])}


def pack_banks(banks, count):
    out = u16(count)
    for index in sorted(banks):
        frames, anims = banks[index]
        out += bank_entry(index, 0, frames, anims)
    return out + u8(255)


def mask(indexes):
    return sum(1 << i for i in indexes)


# ---- Templates -----------------------------------------------------------------------------

PANEL_NOTICE = template('notice picture', 16, 0, 0, (0, 0, 0, 0))
PANEL_ART = template('menu art', 26, 0, 0, (0, 0, 0, 0))
PANEL_MARK = template('menu row mark', 27, 0, 0, (0, 0, 0, 0))
PANEL_BAR = template('menu bottom bar', 28, 0, 0, (0, 0, 0, 0))
SQUAD = template('soldier', 2, 0x120c, 0, (-6, -26, 6, 0), {8: 0, 11: 250})
ENEMY_SOLDIER = template('enemy soldier', 0, 0x070c, 9, (-10, -32, 10, 0),
                         {3: -1, 6: -1, 8: -1, 10: -1, 11: 200, 12: 48, 13: 48, 14: 1})
ENEMY_HEAVY = template('enemy heavy', 1, 0x070c, 14, (-8, -28, 8, 0), {3: -1, 5: 300, 6: -1, 8: -1, 10: -1, 14: 2})
# The objective chain: the mission (the chain's root, whose stats[8] names the objective after it)
# holds the ammunition, the texts and, in stats[6], no actor; the objective holds the enemies to
# beat, linked through stats[6], the orders shown in play (stats[7], after stats[10]) and the text
# of a loss (stats[11]).
MISSION = template('mission', 22, 0, 0, (0, 0, 0, 0), {2: 8, 3: 0, 4: 8, 6: -1, 9: -1})
OBJECTIVE = template('objective', 22, 0, 0, (0, 0, 0, 0), {3: -1, 6: -1, 8: -1, 9: -1, 10: -1})
EXIT = template('scene exit', 21, 0x10, 0, (0, 0, 31, 63), {1: -1, 4: -1, 6: -1})
PEEPHOLE_T = template('peephole', 7, 0x060c, 0, (-8, -16, 8, 0), {1: -1, 2: -1, 6: -1, 14: -1, 15: 1})
# A cut-scene: message 1 plays cut-scene stats[1] of the level, the view following this sprite.
# With stats[8] above 0 its end saves the checkpoint again, without the view on the sprite: one
# played on a scene's arrival starts before that scene's checkpoint is saved.
CUTSCENE = template('cut-scene', 74, 0x20, 0, (0, 0, 0, 0), {1: 0, 6: -1})
# An object to use: using it marks it done (status 1).
DEVICE_T = template('device', 5, 0x060c, 0, (-8, -16, 8, 0), {6: -1})
# An armed object of type 61: using it hits the units up to 100 pixels in front of it.
CHARGE_T = template('charge', 61, 0x061c, 0, (-8, -16, 8, 0), {6: -1})
# An ally (type 57): enemies hunt it, the HUD shows its health out of stats[8].
ALLY_T = template('ally', 57, 0x020c, 0, (-5, -24, 5, 0), {6: -1, 8: 100})
AREA = template('viewed area', 42, 0, 0, (0, 0, 0, 0))
OBJECTS = [template('effects', 13, 0, 0, (0, 0, 0, 0)), template('cursor', 15, 0, 27, (0, 0, 0, 0)),
           template('cursor entity', 8, 0, 0, (0, 0, 0, 0)), template('door picture', 23, 0, 0, (0, 0, 0, 0)),
           template('status icon', 18, 0, 0, (0, 0, 0, 0)), template('hud', 24, 0, 0, (0, 0, 0, 0)),
           template('aura', 4, 0, 0, (0, 0, 0, 0)), template('briefing picture', 31, 0, 0, (0, 0, 0, 0)),
           template('blast', 14, 0, 0, (0, 0, 0, 0), {1: 0, 6: -1})]


# ---- Levels --------------------------------------------------------------------------------

def scene(origin_x, origin_y, rows, xray=None):
    """One scene from its map rows: '#' wall, '.' floor, 'E' exit floor, 'L' low wall that
    blocks walking and cover lines but not sight, 'C' cover floor (collision bit 2). xray:
    (left, top, right, bottom) tiles whose floor aim mode shows."""
    w, h = len(rows[0]), len(rows)
    tiles = {'#': 1, '.': 0, 'E': 2, 'R': 3, 'L': 1, 'C': 3}
    plane = bytes(tiles[c] for row in rows for c in row)
    attrs = bytearray({'#': 7, 'L': 6, 'C': 2}.get(c, 0) for row in rows for c in row)
    if xray:
        left, top, right, bottom = xray
        for y in range(top, bottom + 1):
            for x in range(left, right + 1):
                attrs[y * w + x] |= 0x40
    out = s16(origin_x) + s16(origin_y) + s16(w) + s16(h) + s16(16) + s16(0)
    out += plane + b'\xff' * (w * h) + bytes((w * h + 1) // 2) + u8(0) + bytes(attrs) + u8(0) + u8(0)
    return out + utf('tiles') + utf('tiles')


def cutscene(camera, start, end, frames):
    """The view moves from start to end over frames; the mission's track (actor 0, type 22)
    ends the cut-scene one frame later."""
    tracks = [[camera, 0, start[0], start[1], 0, frames, end[0], end[1], 0],
              [0, 0, 0, 0, 0x8000, frames + 1, 0, 0, 0x8000]]
    return u8(len(tracks)) + b''.join(u8(2 * len(t)) + b''.join(u16(v & 0xffff) for v in t) for t in tracks)


def level(scenes, actors, regions, strings, cutscenes=()):
    out = s64(1) + s64(mask(level_banks())) + s32(len(scenes)) + b''.join(scenes)
    out += s16(len(actors)) + b''.join(actors)
    out += s16(len(regions)) + b''.join(u8(0) + b''.join(s16(v) for v in r) for r in regions)
    out += s16(0)                      # no links between regions
    out += s16(0) + s16(0)             # no patrol scripts
    out += s16(0)                      # no guard posts
    out += u8(len(cutscenes)) + b''.join(cutscenes)
    return out + utf(strings)


def walls(w, h, inner=()):
    rows = [['.'] * w for _ in range(h)]
    for x in range(w):
        rows[0][x] = rows[h - 1][x] = '#'
    for y in range(h):
        rows[y][0] = rows[y][w - 1] = '#'
    for x0, y0, x1, y1, c in inner:
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                rows[y][x] = c
    return [''.join(r) for r in rows]


def level1(strings):
    """Two scenes side by side; the exit zone by the east wall of the first leads to the second,
    which a cut-scene shows on arrival. Win: the two enemies of the first scene, then the two of
    the second. A scene left drops its map, so each zone leads to a scene of its own and fires
    once: the zone by the west wall of the second leads back to a copy of the first (scene 2),
    and the zone south of the exit, opened when the first objective is met (by enemy 5's
    stats[3]), leads to a copy of the second (scene 3)."""
    first = walls(24, 24, [(8, 6, 15, 6, '#'), (4, 15, 10, 15, '#'), (21, 9, 22, 13, 'E'),
                           (21, 17, 22, 20, 'E')])
    second = walls(24, 24, [(6, 8, 16, 8, '#'), (4, 16, 9, 16, '#'), (1, 9, 2, 13, 'E')])
    actors = [record(MISSION, 0, 0, {3: 1, 7: 137, 8: 1, 10: 139, 11: 131, 12: 136}),
              record(OBJECTIVE, 0, 0, {6: 5, 7: 141, 8: 2, 11: 143}),
              record(OBJECTIVE, 0, 0, {6: 8, 7: 141, 11: 143}),
              record(SQUAD, 48, 330), record(SQUAD, 72, 330),
              record(ENEMY_SOLDIER, 180, 150, {3: 12, 6: 6, 7: 2 | 1 << 4}),
              record(ENEMY_SOLDIER, 300, 250),
              record(ENEMY_SOLDIER, 520, 200, {14: 3}, None, 5),
              record(ENEMY_HEAVY, 700, 90, {6: 7}, None, 10),
              record(EXIT, 336, 144, {1: 1, 2: 430, 3: 330, 4: 10}, (0, 0, 31, 79)),
              record(CUTSCENE, 430, 330, {8: 1}),
              record(EXIT, 400, 144, {1: 2, 2: 300, 3: 184}, (0, 0, 31, 79)),
              record(EXIT, 336, 272, {1: 3, 2: 430, 3: 330}, flags=0)]
    return level([scene(0, 0, first), scene(24, 0, second)] * 2, actors,
                 [(0, 0, 383, 383), (384, 0, 767, 383)], strings, [cutscene(10, (550, 300), (650, 150), 24)])


def level2(strings):
    """A scene with a guarded room; the peephole south of the room shows its inside, and the
    zone around the peephole plays a cut-scene of the room. Win: the three guards down and the
    device by the start used. The zone in the south-west corner leads to the yard, a second
    scene of three strips: a door with an enemy in sight and one behind a wall; an armed
    charge with an enemy in front of it, and two more enemies, each behind its own wall; a
    kind-5 enemy beside another, and an enemy that watches a strip of cover behind a low wall,
    where an ally stands. The zone in the yard's south-west corner leads back to a copy of the
    first scene (scene 2), as a scene left drops its map."""
    rows = walls(24, 24, [(12, 1, 12, 10, '#'), (12, 10, 22, 10, '#'), (12, 5, 12, 6, '.'),
                          (13, 2, 22, 9, 'R'), (6, 16, 16, 16, '#')])
    yard = walls(24, 24, [(3, 16, 22, 16, '#'), (1, 8, 20, 8, '#'), (15, 17, 15, 22, '#'), (12, 9, 12, 13, '#'),
                          (18, 9, 18, 13, '#'), (10, 1, 10, 3, '#'), (1, 3, 9, 3, 'L'), (1, 4, 12, 5, 'C'),
                          (1, 22, 2, 22, 'E')])
    actors = [record(MISSION, 0, 0, {7: 138, 8: 1, 10: 140, 11: 134, 12: 136}),
              record(OBJECTIVE, 0, 0, {6: 6, 7: 142, 11: 143}),
              record(SQUAD, 130, 340), record(SQUAD, 154, 340),
              record(ENEMY_SOLDIER, 300, 90, {6: 5}),
              record(ENEMY_SOLDIER, 80, 100, {6: 11, 7: 2 | 2 << 4, 14: 3}),
              record(ENEMY_HEAVY, 300, 360, {6: 4}, None, 12),
              record(PEEPHOLE_T, 280, 190, {1: 8}),
              record(AREA, 208, 32, None, (0, 0, 159, 127)),
              record(CUTSCENE, 280, 190),
              record(EXIT, 232, 176, {6: 9}, (0, 0, 95, 63)),
              record(DEVICE_T, 220, 330),
              record(EXIT, 16, 320, {1: 1, 2: 430, 3: 340}, (0, 0, 31, 47)),
              # the yard, x from 384
              record(PEEPHOLE_T, 520, 340),
              record(ENEMY_SOLDIER, 590, 330, None, None, 7),
              record(ENEMY_SOLDIER, 670, 330, None, None, 7),
              record(CHARGE_T, 504, 200),
              record(ENEMY_SOLDIER, 554, 200, None, None, 7),
              record(ENEMY_SOLDIER, 640, 180, None, None, 7),
              record(ENEMY_SOLDIER, 712, 180, None, None, 5),
              record(ENEMY_SOLDIER, 684, 40, {14: 5}, None, 5),
              record(ENEMY_SOLDIER, 709, 40, None, None, 5),
              record(ENEMY_SOLDIER, 504, 24),
              record(ALLY_T, 484, 88),
              record(EXIT, 400, 352, {1: 2, 2: 130, 3: 340}, (0, 0, 31, 15))]
    hall = scene(0, 0, rows, (13, 2, 22, 9))
    return level([hall, scene(24, 0, yard), hall], actors,
                 [(0, 0, 383, 383), (384, 0, 767, 383)], strings, [cutscene(9, (280, 190), (300, 90), 16)])


# ---- Files ---------------------------------------------------------------------------------

def main():
    os.makedirs(OUT, exist_ok=True)
    texts = read_texts()
    write('mobile.png', png(120, 60, (128, 128, 128)))
    write('sina.png', png(120, 60, (64, 64, 160)))
    write('f', font(1) + font(2))
    write('g', glyphset([framed(210, 20, 1, 0)], [[0xff3060a0, 0xff102040]]))
    levels = [level1, level2]
    write('c', s16(len(levels)) + b''.join(s16(i + 1) for i in range(len(levels))) + u8(len(TEMPLATES))
          + b''.join(u8(len(row)) + b''.join(s16(v) for v in row) for _, row in TEMPLATES))
    write('t', utf(texts['primary']) + utf(texts['secondary']))
    write('s', u8(20) + b''.join(u16(len(TRACKS.get(i, b''))) + TRACKS.get(i, b'') for i in range(20)))
    panels = [record(t, 0, 0) for t in (PANEL_NOTICE, PANEL_ART, PANEL_ART, PANEL_MARK, PANEL_BAR)]
    write('m', s64(1) + s64(mask(menu_banks())) + s16(len(panels)) + b''.join(panels))
    write('o', s16(2) + image_entry(0, glyphset(MENU_ART, [MENU_COLOURS])) + u8(255) + pack_banks(menu_banks(), 32))
    write('i', s16(2) + image_entry(0, glyphset(LEVEL_ART, [LEVEL_COLOURS])) + u8(255))
    write('b', pack_banks(level_banks(), 62) + s16(len(OBJECTS)) + b''.join(record(t, 0, 0) for t in OBJECTS))
    write('tiles.gli', glyphset([box(16, 16, 0), framed(16, 16, 1, 2), box(16, 16, 3), box(16, 16, 4)],
                                [[0xff303848, 0xffa8a8a8, 0xff606060, 0xff307040, 0xff383058]]))
    for number, make in enumerate(levels, 1):
        write('l%d' % number, make(texts['level%d' % number]))


if __name__ == '__main__':
    main()
