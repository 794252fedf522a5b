#!/usr/bin/env python3
# Writes the game's data into this folder: head.bfc (the index), 0.bfc (the pack) and the loose
# .mid sounds. Images, fonts and texts are listed in data.txt; scripts, levels and tables below.
# Run it from anywhere: python3 make_data.py. The same input gives the same bytes.
import math, os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def crc16(name):
    # CRC-16 as GameCanvas.2 crc16: poly 0x1021, start 0xFFFF, each char as high then low byte.
    crc = 0xFFFF
    for ch in name:
        for b in (ord(ch) >> 8, ord(ch) & 0xFF):
            crc ^= b << 8
            for _ in range(8):
                crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
                crc &= 0xFFFF
    return crc - 0x10000 if crc >= 0x8000 else crc


def expand(name):
    # "a{0-2}b" -> a0b a1b a2b, "e{L,R}" -> eL eR, one brace at a time.
    m = re.search(r'\{([^}]*)\}', name)
    if not m:
        return [name]
    body = m.group(1)
    if re.fullmatch(r'\d+-\d+', body):
        lo, hi = map(int, body.split('-'))
        parts = [str(i) for i in range(lo, hi + 1)]
    else:
        parts = body.split(',')
    return [x for p in parts for x in expand(name[:m.start()] + p + name[m.end():])]


def png(w, h, rows, colour_type):
    # rows: one bytes object per row, without the filter byte.
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\x00' + r for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, colour_type, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def flat_png(w, h, colour):
    return png(w, h, [bytes.fromhex(colour) * w] * h, 2)


def midi(notes):
    # Format 0, one track, 96 ticks a beat: each note on for half a beat.
    track = b'\x00\xc0\x00'
    for n in notes:
        track += bytes([0, 0x90, n, 100, 48, 0x80, n, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


entries = []  # (name, bytes) in the order they go into the pack


def add(name, data):
    entries.append((name, data))


# ---- images, fonts and texts from data.txt ----
texts = {}  # lang -> {group: {entry: text}}
for line in open(os.path.join(HERE, 'data.txt')):
    line = line.strip()
    if not line or line.startswith('#'):
        continue
    kind, rest = line.split(' ', 1)
    if kind == 'image':
        name, w, h, colour = rest.split()
        for n in expand(name):
            add(n + '.pim', flat_png(int(w), int(h), colour))
    elif kind == 'font':
        name, gw, box, h, colour = rest.split()
        gw, box, h = int(gw), int(box), int(h)
        chars = list(range(32, 127))
        ink, clear = bytes.fromhex(colour) + b'\xff', b'\x00' * 4
        glyph = [(clear * gw) if y in (0, h - 1) else ink * box + clear * (gw - box) for y in range(h)]
        space = [clear * gw] * h
        rows = [b''.join((space if c == 32 else glyph)[y] for c in chars) for y in range(h)]
        add(name + '.pim', png(gw * len(chars), h, rows, 6))
        add(name + '.bin', bytes([gw] * len(chars)))
        add(name + '.chr', b''.join(struct.pack('>h', c) for c in chars))
    elif kind == 'text':
        lang, key, text = rest.split(' ', 2)
        group, ents = key.split('.')
        a, _, b = ents.partition('-')
        first, last = int(a), int(b or a)
        items = text.split('|') if '|' in text else [text.replace('{n}', str(e + 1)) for e in range(first, last + 1)]
        for e, t in zip(range(first, last + 1), items):
            texts.setdefault(lang, {}).setdefault(int(group), {})[e] = t.replace('\\n', '\n')


def string_table(groups):
    # GameCanvas.3 loadStrings: u8 1 (8-bit characters), u8 group count, s16 group offsets from the
    # end of the offset table; a group is s16 n, n x (s16 length, s16 offset), then n records of a
    # tag byte and length-1 characters. Groups without texts share one empty body.
    count = 87
    empty = struct.pack('>h', 0)
    bodies, offsets = empty, []
    for g in range(count):
        if g not in groups:
            offsets.append(0)
            continue
        n = max(groups[g]) + 1
        strs = [groups[g].get(e, '').encode('ascii') for e in range(n)]
        pairs, recs = b'', b''
        for s in strs:
            pairs += struct.pack('>hh', len(s) + 1, len(recs))
            recs += b'\x00' + s
        offsets.append(len(bodies))
        bodies += struct.pack('>h', n) + pairs + recs
    return bytes([1, count]) + b''.join(struct.pack('>h', o) for o in offsets) + bodies


for lang in ('en', 'fr', 'de', 'es', 'it'):
    add('text_%s.bin' % lang, string_table(texts[lang]))

# ---- tables ----
def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


add('sin1000.bin', shorts(int(math.floor(1000 * math.sin(math.radians(d)) + 0.5)) for d in range(360)))
add('cos1000.bin', shorts(int(math.floor(1000 * math.cos(math.radians(d)) + 0.5)) for d in range(360)))
# ship decor: shipDecor index, x and y in pixels of the ship strip (GameCanvas.9 drawSprites)
add('decor_background.bin', shorts([0, 60, 118, 1, 240, 122, 2, 470, 116, 3, 700, 120]))
add('decor_foreground.bin', shorts([4, 150, 146, 5, 420, 148, 6, 760, 146]))

# ---- scripts (GameCanvas.5 runScript): 5 id speaker = show a line, 0 = end the frame's run,
# 2 = wait for a key. Speakers: 0 wiz, 1 waz, 2 purple, 3 hal. The menu_sure_* scripts are run
# as questions, so the soft keys (ok / cancel) answer them while the line waits.
SCRIPTS = [('intro%d' % s, 10, s, 0) for s in range(25)] + \
          [('start%d' % s, 11, s, 1) for s in range(25)] + \
          [('outro%d' % s, 12, s, 0) for s in range(25)] + \
          [('ingame%d-0' % s, 14, s, 1) for s in range(25)] + [
    ('intro0controls', 13, 0, 0), ('continueStory', 13, 1, 1), ('respawn', 13, 2, 1),
    ('ping_hit', 13, 3, 2), ('ping_inplace', 13, 4, 2),
    ('menu_sure_restart', 13, 5, 3), ('menu_no_restart', 13, 6, 3), ('menu_no_holodeck', 13, 7, 3),
    ('menu_enter_holodeck', 13, 8, 3), ('menu_audio_off', 13, 9, 3), ('menu_audio_on', 13, 10, 3),
    ('menu_vibra_off', 13, 11, 3), ('menu_vibra_on', 13, 12, 3), ('menu_sure_exit', 13, 13, 3),
    ('menu_sure_reset', 13, 14, 3)]
for name, group, entry, speaker in SCRIPTS:
    add(name + '.bms', struct.pack('>5i', 5, group << 16 | entry, speaker, 0, 2))

# ---- levels (GameScreen.9 loadLevel layout) ----
# An object is (x, y, radius, mass, flags, type, movable), in world units (0.72 px each).
# Flags: 1 gravity, 2 solid (pushes the player and movable bodies, and reports the touch),
# 4 drawn, 8 a hazard, 0x20 with 2 a spot the player passes through, which plays the script
# ingame<s>-<type - 10>. Type 8 is the exit: the player touching it completes the level
# (GameCanvas.8 touchBody). Movable bodies only collide with solids listed after them, so they come first.
# Static bodies get a large mass so the solver moves the other body, not them.
# A joint is (from, to, type, length, stiffness, drawn): type 2 a spring, 4 a rope.
STATIC = 60000


def level(width, height, set_, variant, start, exit_, objects, joints):
    out = struct.pack('>HHbbb6i', width, height, set_, variant, 0, 0, 0, 0, 0, 0, 0)
    out += struct.pack('>HHHHH', start[0], start[1], exit_[0], exit_[1], len(objects))
    for x, y, r, mass, flags, kind, movable in objects:
        out += struct.pack('>HHHHHbb', x, y, r, mass, flags, kind, movable)
    out += struct.pack('>H', len(joints))
    for a, b, kind, length, stiffness, drawn in joints:
        out += struct.pack('>HHbHHb', a, b, kind, length, stiffness, drawn)
    return out + bytes(6)  # no movers, platforms, sliders, triggers, links or markers


def ground(width, top, flags):
    # a floor of big circles whose tops lie at `top`, and a wall at each end
    floor = [(x, top + 60, 60, 1, flags, 0, 0) for x in range(0, width + 1, 30)]
    walls = [(x, y, 60, 1, flags, 0, 0) for x in (0, width) for y in (60, 150)]
    return [(x, y, r, STATIC, f, k, m) for x, y, r, _, f, k, m in floor + walls]


def chapter_level(variant, boss):
    # Start on the left, clear of the wall, exit on the right, a ball on a rope over a bump in
    # the middle.
    w = 400 + 40 * variant
    exit_ = (w - 70, 188)
    objects = [(w // 2, 120, 8, 20, 7, 0, 1),             # 0 ball, hangs from 1
               (w // 2, 50, 3, STATIC, 4, 0, 0),          # 1 anchor
               (exit_[0], exit_[1], 12, STATIC, 6, 8, 0),  # 2 exit
               (w // 2 - 60, 204, 12, STATIC, 6, 0, 0),   # 3 bump
               (w // 2 + 40, 180, 10, STATIC, 0x22, 10, 0)]  # 4 a spot (flag 0x20) for ingame<s>-0
    if boss:  # the ping body and one target that the boss code looks for (GameCanvas.6 initPing)
        objects += [(w // 2 + 80, 110, 15, STATIC, 6, 13, 0), (80, 60, 6, STATIC, 4, 15, 0)]
    # The left wall is a hazard (flag 8): walking into it spends all the energy.
    walls = [(x, y, r, m, 14 if x == 0 else f, k, v) for x, y, r, m, f, k, v in ground(w, 200, 6)]
    return level(w, 240, [2, 1, 1, 2, 0][variant], variant, (110, 170), exit_,
                 objects + walls, [(1, 0, 4, 70, 60000, 1)])


for s in range(25):
    add('level.%03d.bin' % s, chapter_level(s % 5, s == 24))

# Holodeck (level -1): a play area with no exit, left through the soft key. Three balls on springs.
add('level.00-1.bin', level(480, 240, 2, 0, (60, 170), (420, 188),
    [(200, 150, 8, 20, 7, 0, 1), (230, 150, 8, 20, 7, 0, 1), (260, 150, 8, 20, 7, 0, 1),
     (360, 60, 3, STATIC, 4, 0, 0), (360, 130, 10, 30, 7, 0, 1)] + ground(480, 200, 6),
    [(0, 1, 2, 30, 30000, 1), (1, 2, 2, 30, 30000, 1), (3, 4, 4, 70, 60000, 1)]))

# Ship hub (ship.bin): 1150 x 222 units, so 222 units fill the 160 px screen as drawScene draws
# them. The floor's top is at 186, so the standing player's centre is below 150 (GameCanvas.4
# updateIntro). The icons hang by gravity on springs from anchors near the ceiling, low enough
# to be touched with a jump; their type is the menu item (GameCanvas.8 handleMenuItem; there is
# no item 7).
# Movable, drawn bodies of type > 0 are drawn as icons (GameCanvas.9 drawScene). The floor and
# walls are solid but not drawn: the ship pictures show the room.
ITEMS = [1, 2, 3, 4, 5, 6, 8, 9]
icons = [(170 + 120 * i, 128, 12, 30, 7, t, 1) for i, t in enumerate(ITEMS)]
anchors = [(x, 30, 3, STATIC, 0, 0, 0) for x, _, _, _, _, _, _ in icons]
add('ship.bin', level(1150, 222, 0, 0, (110, 168), (1040, 168), icons + anchors + ground(1150, 186, 2),
    [(len(icons) + i, i, 2, 98, 30000, 0) for i in range(len(icons))]))

# ---- write the pack and the index ----
pack, where = b'', {}
for name, data in entries:
    if data not in where:  # same bytes, same offset
        where[data] = len(pack)
        pack += data
index = struct.pack('>H', len(entries))
for name, data in entries:
    off = where[data]
    # s16 id, s8 flags (0: read whole into the cache), u24 offset, u8 file 0, u24 size
    index += struct.pack('>hb', crc16(name), 0) + off.to_bytes(3, 'big') + b'\x00' + len(data).to_bytes(3, 'big')
assert len(set(crc16(n) for n, _ in entries)) == len(entries) and len(pack) < 1 << 24
open(os.path.join(HERE, 'head.bfc'), 'wb').write(index)
open(os.path.join(HERE, '0.bfc'), 'wb').write(pack)

# ---- loose sounds (GameCanvas.7 loadSounds: /<name>.mid) ----
SOUNDS = {'ship': [60, 64, 67, 72], 'ingame0': [60, 62, 64, 65], 'ingame1': [62, 65, 69, 74],
          'ingame2': [64, 67, 71, 76], 'ingame3': [57, 60, 64, 69], 'ingame4': [55, 59, 62, 67],
          'jingle_flyIn': [67, 72, 76], 'jingle_complete': [72, 76, 79, 84]}
for name, notes in SOUNDS.items():
    open(os.path.join(HERE, name + '.mid'), 'wb').write(midi(notes))
