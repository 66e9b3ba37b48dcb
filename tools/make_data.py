#!/usr/bin/env python3
"""Makes the game's data files under src/main/resources (the jar root at run time).

Placeholder content only: flat-colour or transparent art, small maps, a few objects.
  images   /logo.png /title_01-04.png /command.png /Font.png /property_icon.png /info1.png
           /head0-3.png /num_level.png /num_small.png /num_large.png (indexed, recolourable)
  sprites  /am.hy (frames, animations) /gd.hy (modules, image names) /a<N>.p (packed PNGs)
  maps     /m7.hy (maps 8 and 46) /m31.hy (map 26) /m24.hy (maps 2 and 27), tilesets /m/1.p /m/4-7.p
  tables   /font.hy (labels 0..46) /ai.hy (AI programs) /sce.hy (level objects) /sc.hy (scripts)
  music    /s/0.hy /s/6.hy /s/7.hy (Standard MIDI files)
Layouts: their readers in GameCanvas.java, SpriteData.java, Sprite.java (/sce.hy) and Actions.java
(/sc.hy). Standard library only. Run: python3 tools/make_data.py
"""

import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- primitive encoders (big-endian, as DataInputStream reads them) ----

def u8(v): return struct.pack('>B', v)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)


def varu(n):
    """GameCanvas.readVarUnsigned: 0..127 in one byte, else 1hhhhhhh llllllll."""
    assert 0 <= n < 0x8000
    return bytes([n]) if n < 0x80 else bytes([0x80 | (n >> 8), n & 0xff])


def utf(s):
    b = s.encode('utf-8')
    return u16(len(b)) + b


def pack(entries):
    """Offset-indexed pack: varU N, (N+1) u16 running offsets, the N entries."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    assert pos < 0x10000
    return varu(len(entries)) + b''.join(u16(o) for o in offs + [pos]) + b''.join(entries)


def short_table(entries):
    """/font.hy and /ai.hy: s16 K, K u16 (skipped by the reader), the K entries."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    return s16(len(entries)) + b''.join(u16(o) for o in offs) + b''.join(entries)


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    return name, len(data)


# ---- PNG (8-bit indexed) and the packed ".p" form ----

CLEAR = (0, 0, 0, 0)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, palette, pixels=None):
    """8-bit indexed PNG: IHDR, PLTE, tRNS (if any alpha), IDAT, IEND. palette = [(r,g,b,a)].
    pixels[y][x] = palette index; default all 0 (one flat colour)."""
    rows = b''.join(b'\x00' + bytes(pixels[y] if pixels else [0] * w) for y in range(h))
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(bytes(c[:3]) for c in palette))
    if any(c[3] != 255 for c in palette):
        out += chunk(b'tRNS', bytes(c[3] for c in palette))
    return out + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')


def to_p(data):
    """GameCanvas.createPngImage input: s32 n, then n bytes = u16 w, u16 h, u8 colours,
    palette + PLTE crc + the later chunks up to IEND (signature, IHDR, PLTE head, IEND dropped)."""
    w, h = struct.unpack('>II', data[16:24])
    n = struct.unpack('>I', data[33:37])[0] // 3
    assert data[37:41] == b'PLTE' and data[24:29] == b'\x08\x03\x00\x00\x00' and n < 256
    return struct.pack('>iHHB', len(data) - 48, w, h, n) + data[41:-12]


def flat(w, h, rgb):
    return png(w, h, [rgb + (255,)])


def blank(w, h):
    return png(w, h, [CLEAR])


# ---- plain images ----

def make_images():
    grey = (0x9a, 0x9a, 0x9a)
    light = (0xe5, 0xf4, 0xef)
    files = [
        ('/logo.png', flat(64, 32, (0x30, 0x60, 0xa0))),
        ('/title_01.png', flat(88, 207, (0x18, 0x20, 0x40))),   # left half, mirrored for the right
        ('/title_02.png', flat(88, 207, (0x28, 0x34, 0x60))),   # highlighted variant
        ('/title_03.png', blank(120, 90)),    # portrait cut at (79,20) 36x53
        ('/title_04.png', blank(120, 90)),    # portrait cut at (27,28) 36x53
        ('/command.png', flat(30, 9, grey)),  # 3 soft-key cells 10x9
        ('/num_level.png', flat(120, 13, light)),   # 12 cells 10x13
        ('/num_small.png', flat(60, 7, light)),     # 12 cells 5x7
        ('/Font.png', flat(60, 28, light)),         # 40 glyphs 6x7, 10 per row
        ('/property_icon.png', flat(96, 128, (0x80, 0x60, 0x30))),  # 48 icons 16x16, 6 per row
                                                                    # (skills at 36..44)
        ('/info1.png', flat(80, 28, (0x30, 0x30, 0x30))),  # HUD frame
        ('/head0.png', flat(16, 17, (0xc0, 0x90, 0x70))),  # one face
    ]
    for i in (1, 2, 3):
        files.append(('/head%d.png' % i, flat(32, 17, (0xc0, 0x90, 0x70))))   # 2 faces 16x17
    # 14 cells 6x8; indexed, palette holds the two colours loadSheet recolours (<= 42 entries)
    files.append(('/num_large.png', png(84, 8, [light + (255,), (0x47, 0x47, 0x47, 255), CLEAR])))
    return files


# ---- sprites: /am.hy, /gd.hy, /a<N>.p ----

# Images shared by the drawings: index -> (file name in gd.hy, w, h, colour or None = clear).
IMAGES = [
    ('0.png', 16, 24, (0x30, 0x50, 0xe0)),   # 0 player
    ('1.png', 16, 24, (0x30, 0xb0, 0x40)),   # 1 person / merchant / sailor
    ('2.png', 16, 24, (0xd0, 0x30, 0x30)),   # 2 enemy
    ('3.png', 32, 32, (0x80, 0x10, 0x60)),   # 3 boss
    ('4.png', 16, 16, (0x90, 0x60, 0x20)),   # 4 chest
    ('5.png', 16, 16, (0xf0, 0xe0, 0x40)),   # 5 effect
    ('6.png', 8, 8, (0xff, 0xff, 0xff)),     # 6 UI cursor
    ('7.png', 16, 16, None),                 # 7 clear (trigger areas)
]

ZERO = (0, 0, 0, 0)
BODY = (-6, -8, 6, 0)          # player's foot box: walls, objects, triggers
UNIT = (-7, -10, 7, 0)         # person / enemy foot box
REACH = (-16, -24, 16, 8)      # attack box of the player's action drawing
TALK = (-14, -22, 14, 8)       # area where the action key talks / opens
HIT = (-14, -20, 14, 6)        # enemy attack box (attack animations 8..11 only)
BOSS = (-12, -14, 12, 0)
BOSS_HIT = (-22, -30, 22, 10)
SKILL = (-10, -10, 10, 10)


def drawing(image, frames, anims, steps, anim_frame=lambda a, s: 0, centred=False, dur=1):
    """frames = [(leading box, trailing box)], each one part showing the image's module 0
    (None: an empty frame, nothing drawn, zero boxes).
    Every animation has `steps` steps; step s of animation a shows frame anim_frame(a, s)."""
    _, w, h, _ = IMAGES[image]
    dx, dy = (-(w // 2), -(h // 2)) if centred else (-(w // 2), -h)
    am = b'\x00' + varu(len(frames))            # flags 0: boxes stored as 8 x s8
    for f in frames:
        if f is None:
            am += u8(0) + bytes(8)
            continue
        lead, trail = f
        am += u8(1) + u8(0) + u8(0) + s8(dx) + s8(dy)
        am += b''.join(s8(v) for v in lead + trail)
    am += varu(anims)
    for a in range(anims):
        am += u8(steps) + b''.join(u16(dur << 8 | anim_frame(a, s)) for s in range(steps))
    gd = u8(0) + u8(0) + u8(image) + u8(0) + varu(1) + bytes([0, 0, w, h])
    return am, gd, IMAGES[image][0]


def make_sprites():
    """Drawing indices and the animations the code asks of them (27 = enemy action 26 + 1)."""
    person = drawing(1, [(UNIT, TALK)], 27, 6)
    d = {
        0: drawing(0, [(BODY, ZERO)], 27, 6),                        # player (0..15)
        # player actions (0..23): the swings and force attacks reach (0..15 but 2, 6, 10, 14, the
        # reel from a blow), the casts (16..22) and the menu pose (23) do not
        1: drawing(0, [(BODY, REACH), (BODY, ZERO)], 27, 6,
                   lambda a, s: 0 if a < 16 and a % 4 != 2 else 1),
        2: drawing(5, [(UNIT, ZERO)], 27, 6),                        # effect, hit stun 16
        3: person,                                                   # person / merchant / sailor
        4: drawing(2, [(UNIT, ZERO), (UNIT, HIT)], 27, 6,            # enemy (0..26)
                   lambda a, s: 1 if 8 <= a <= 11 else 0),
        5: drawing(3, [(BOSS, ZERO), (BOSS, BOSS_HIT)], 27, 6,       # boss (attack 3)
                   lambda a, s: 1 if a == 3 or 8 <= a <= 11 else 0),
        6: drawing(4, [((-7, -12, 7, 0), TALK)], 27, 6),             # chest (0 shut, 1 open)
        7: drawing(7, [(UNIT, ZERO)], 27, 6),                        # unseen trigger
        8: drawing(6, [(ZERO, ZERO), None], 27, 6,                   # floor switch (11..13 up,
                   lambda a, s: 1 if 14 <= a <= 19 else 0),          # 14..19 down: not drawn)
        # UI: cursorSprite (action 0) and hoverCursor (action 3) show steps 0..17 of their action
        23: drawing(6, [(ZERO, ZERO)] * 18, 18, 18, lambda a, s: s, centred=True),
        27: drawing(6, [(ZERO, ZERO)], 3, 6, centred=True),          # title cursor (0..2)
        28: drawing(6, [(ZERO, ZERO)], 9, 6, centred=True),          # hot action marker (skill 0..8)
    }
    for i in (24, 25, 26, 29):                                       # skill effects (0..4, step 2)
        d[i] = drawing(5, [(SKILL, SKILL)], 27, 6, centred=True)
    count = 30                                                       # 23..29 fixed; masks are ints
    entries = [d.get(i, person) for i in range(count)]               # 8..22: spare, like a person
    am = pack([e[0] for e in entries])
    gd = pack([e[1] for e in entries]) + pack([utf(e[2]) + b'\x00' for e in entries])
    files = [('/am.hy', am), ('/gd.hy', gd)]
    for name, w, h, rgb in IMAGES:
        art = flat(w, h, rgb) if rgb else blank(w, h)
        files.append(('/a' + name[:-4] + '.p', to_p(art)))
    return files


# ---- maps: /mN.hy and tilesets /m/N.p ----

FLOOR, WALL, TRIGGER = 3, 1, 2          # attribute bytes; 0 and 1 block, 2 = door/message tile
TILE = {FLOOR: 0, WALL: 1, TRIGGER: 2}  # tile index in the tileset


def tileset():
    """48x16: tile 0 floor, 1 wall, 2 trigger."""
    pal = [(0x50, 0x80, 0x40, 255), (0x60, 0x50, 0x40, 255), (0xc0, 0xa0, 0x30, 255)]
    return to_p(png(48, 16, pal, [[x // 16 for x in range(48)] for _ in range(16)]))


def map_file(w, h, triggers):
    """s8 W, s8 H, W*H x (tile A, tile B), W*H attribute bytes. Wall border, floor inside,
    trigger tiles at the given (x, y)."""
    attr = []
    for y in range(h):
        for x in range(w):
            a = WALL if x in (0, w - 1) or y in (0, h - 1) else FLOOR
            attr.append(TRIGGER if (x, y) in triggers else a)
    layers = b''.join(bytes([TILE[a], 0xff]) for a in attr)   # layer B empty
    return s8(w) + s8(h) + layers + bytes(attr)


# Map ids -> files (GameCanvas.selectMapResources): 8 and 46 -> /m7.hy + /m/1.p,
# 26 -> /m31.hy + /m/4.p, /m/5.p, 2 and 27 -> /m24.hy + /m/6.p, /m/7.p.
M7 = (24, 16)       # must hold (269,141), the sail-back point
M31 = (20, 40)      # must hold (253,571), the sail-out point
M24 = (12, 20)      # the boss's arena
M7_DOOR = [(20, 13), (21, 13)]
M7_MSG = [(3, 2), (4, 2)]
M7_PLATE = [(2, 12)]    # under the floor switch: standing on it arms the switch (loadPending)
M31_DOOR = [(2, 38), (3, 38)]
M31_DOOR2 = [(2, 2), (3, 2)]
M31_MSG = [(16, 2), (17, 2)]
M24_DOOR = [(0, 16), (0, 17)]


def make_maps():
    return [
        ('/m7.hy', map_file(M7[0], M7[1], M7_DOOR + M7_MSG + M7_PLATE)),
        ('/m31.hy', map_file(M31[0], M31[1], M31_DOOR + M31_DOOR2 + M31_MSG)),
        ('/m24.hy', map_file(M24[0], M24[1], M24_DOOR)),
        ('/m/1.p', tileset()), ('/m/4.p', tileset()), ('/m/5.p', tileset()),
        ('/m/6.p', tileset()), ('/m/7.p', tileset()),
    ]


def rect(tiles):
    """Door/message rectangle around trigger tiles: minX < x < maxX, minY < y - 4 < maxY."""
    xs = [x for x, _ in tiles]
    ys = [y for _, y in tiles]
    return (min(xs) * 16, min(ys) * 16 - 8, (max(xs) + 1) * 16, (max(ys) + 1) * 16)


# ---- /font.hy ----

def make_font():
    """Labels 0..46 (the highest index the panels draw is 46): two glyphs each, the label's
    number in the digit glyphs 0..9 of /Font.png."""
    labels = [[i // 10, i % 10] for i in range(47)]
    return [('/font.hy', short_table([varu(len(g)) + b''.join(varu(c) for c in g) for g in labels]))]


# ---- /ai.hy ----

def ai_programs():
    """AI programs (read by GameCanvas.loadAiTable into GameObject.ai).
    Return a list of programs; a program is a list of rows, a row a list of values
    ([direction 0 up 1 down 2 left 3 right, >3 pause], [pixels]). Program 0 is given to plain
    enemies and program 1 to the boss when they exist; [] writes `00 00` (no programs) and the
    enemies then get attrs[11] = -1."""
    return [
        [[3, 32], [1, 16], [2, 32], [0, 16], [4]],      # 0 plain enemy: a 32 x 16 loop, one pause
        [[2, 24], [3, 48], [2, 24], [4]],               # 1 boss: side steps, one pause
    ]


def make_ai():
    progs = ai_programs()
    entries = [varu(len(p)) + b''.join(varu(len(r)) + b''.join(varu(v) for v in r) for r in p)
               for p in progs]
    return [('/ai.hy', short_table(entries))]


# ---- /sce.hy (level objects; layout in Sprite.loadSprites) ----

# Script ids in /sc.hy (0 hero and 1 item script are fixed by the canvas; doors need >= 1).
(SC_HERO, SC_ITEMS, SC_OPENING, SC_TALK, SC_SHOP, SC_SAIL_OUT, SC_SAIL_BACK, SC_DOOR_TO_26,
 SC_DOOR_TO_8, SC_BOSS, SC_CHEST, SC_TEACH, SC_DOOR_TO_27, SC_DOOR_FROM_27) = range(14)
CHEST = 5           # object index of the chest on map 8
KEY = 301           # the locked chest's key: Potion 1 (the chest CHEST gives one; drops, random chest)
TOWN1 = (8, 88, 136)        # map, x, y: first town (maps 46 and 8 share /m7.hy)
TOWN2 = (26, 253, 571)      # the land the sailor sails to
MIDDLE = (2, 96, 200)       # the opening's middle scene (map 2 shares /m24.hy with the arena)
DOOR_TO_26 = (26, 56, 584)  # landing points beside the doors
DOOR_TO_8 = (8, 328, 184)
DOOR_TO_27 = (27, 32, 272)
DOOR_FROM_27 = (26, 48, 72)

VISIBLE, SOLID, ENABLED, HIDDEN, DORMANT, _, BLOCKS_A, BLOCKS_B, FLIPPED = [1 << i for i in range(9)]


def obj(data, x, y, action=0, kind=0, flags=VISIBLE | ENABLED, box=ZERO, group=0, attrs=()):
    a = list(attrs) + [-1] * (14 - len(attrs))
    return (u8(data) + s16(x) + s16(y) + u8(action) + u8(kind) + u16(flags)
            + b''.join(s8(v) for v in box) + u8(group) + b''.join(s16(v) for v in a))


def record(objects, doors=(), messages=()):
    out = varu(len(objects)) + b''.join(objects)
    out += varu(len(doors)) + b''.join(s16(s) + b''.join(s16(v) for v in r) for s, r in doors)
    out += varu(len(messages)) + b''.join(b''.join(s16(v) for v in r) + utf(t) for r, t in messages)
    return out


def fixed(x, y):
    """Objects 0..2: the player (drawing 0) and the two action templates (1, 2), not drawn."""
    t = ENABLED | HIDDEN
    return [obj(0, x, y, 11, 0, VISIBLE | ENABLED | BLOCKS_A, BODY),
            obj(1, x, y, 0, 0, t, ZERO),
            obj(2, x, y, 0, 0, t, ZERO)]


def person(x, y, script):
    """Talks on the action key (attrs[0] 1, attrs[2] script). Not solid: a visible solid object
    must be an enemy (applyHitsFrom indexes gameObjects by its actorIndex)."""
    return obj(3, x, y, 0, 0, VISIBLE | ENABLED | BLOCKS_A, UNIT, 0, [1, -1, script, -1])


def enemy(x, y, ai):
    # [0] type 7, [1] health, [2] power, [3] no script, [4] gold, [5] drop %, [6] speed,
    # [7] group, [8] range, [9] reward, [10] speed limit, [11] AI, [12] mode, [13] sight
    return obj(4, x, y, 5, 2, VISIBLE | SOLID | ENABLED | BLOCKS_A, UNIT, 0,
               [7, 30, 10, -1, 5, 30, 2, 0, 48, -1, 4, ai, 2 if ai >= 0 else 1, 80])


def make_sce():
    progs = len(ai_programs())
    enemy_ai = 0 if progs > 0 else -1
    boss_ai = 1 if progs > 1 else enemy_ai
    unit = VISIBLE | SOLID | ENABLED | BLOCKS_A
    prop = VISIBLE | ENABLED | BLOCKS_A
    # map 46 (new game): the opening, a touch trigger over the hero's start
    m46 = record(fixed(88, 136) + [obj(7, 88, 136, 0, 0, VISIBLE | ENABLED, (-16, -16, 16, 16), 0,
                                       [0, -1, SC_OPENING, -1])])
    # map 8 (same file): person, merchant, chest, enemy, sailor, floor switch, locked chest, random
    # chest; door to map 26; a sign
    m8 = record(fixed(88, 136) + [
        person(136, 72, SC_TALK),
        person(200, 72, SC_SHOP),
        obj(6, 264, 72, 0, 0, prop, (-12, -16, 12, 6), 0, [2, -1, SC_CHEST, -1]),   # object CHEST
        enemy(200, 184, enemy_ai),
        person(312, 136, SC_SAIL_OUT),
        obj(8, 40, 208, 11, 0, VISIBLE | ENABLED, (-8, -16, 8, 0), 0, [3]),     # on tile M7_PLATE
        obj(6, 72, 208, 0, 0, prop, (-12, -16, 12, 6), 0, [4, KEY]),
        obj(6, 104, 208, 0, 0, prop, (-12, -16, 12, 6), 0, [40]),
    ], [(SC_DOOR_TO_26, rect(M7_DOOR))], [(rect(M7_MSG), 'A sign: the harbour is east.')])
    # map 26: person, enemy, sailor; doors to map 8 and to the boss's arena
    m26 = record(fixed(253, 571) + [
        person(200, 520, SC_TEACH),
        enemy(120, 400, enemy_ai),
        person(288, 571, SC_SAIL_BACK),
    ], [(SC_DOOR_TO_8, rect(M31_DOOR)), (SC_DOOR_TO_27, rect(M31_DOOR2))],
        [(rect(M31_MSG), 'New Craft City')])
    # map 27: the boss with two helpers (gameObjects 0 -> 1 -> 2 -> 1), a door back to map 26.
    # The boss calls its helpers onto the hero wherever he stands, so it has a map of its own.
    # It lunges 220 px down, through walls, while the hero stands 5 px or more below it, and its
    # program only steps sideways: from y 92 one lunge ends at y 312, just below the lowest the
    # hero's feet reach (304), where his blows still reach it and it cannot lunge again. The door
    # is in the left wall, out of the fight's way.
    boss = [100, 100, 10, SC_BOSS, 50, 100, 2, 0, 48, -1, 4, boss_ai, 1, 80]
    helper = [200, 20, 0, -1, 0, 0, 2, 0, 48, -1, 4, -1, 1, 80]
    m27 = record(fixed(32, 272) + [
        obj(5, 96, 92, 1, 2, unit, BOSS, 1, boss),        # gameObjects[0], partner 1
        obj(4, 48, 92, 5, 2, unit, UNIT, 2, helper),      # gameObjects[1], partner 2
        obj(4, 144, 92, 5, 2, unit, UNIT, 1, helper),     # gameObjects[2], partner 1
    ], [(SC_DOOR_FROM_27, rect(M24_DOOR))])
    recs = [record([])] * 47
    recs[46], recs[8], recs[26], recs[27] = m46, m8, m26, m27
    recs[MIDDLE[0]] = record(fixed(*MIDDLE[1:]))
    return [('/sce.hy', pack(recs))]


# ---- /sc.hy (scripts; commands in Actions) ----

def v(n):
    """GameCanvas.readVarSigned: -64..63 in one byte, else 15-bit two's complement in two."""
    if -64 <= n <= 63:
        return bytes([n & 0x7f]) if n >= 0 else bytes([0x40 | (n & 0x3f)])
    assert -16384 <= n <= 16383
    u = n & 0x7fff
    return bytes([0x80 | (u >> 8), u & 0xff])


(END, TEXT, POPUP, WAIT, YIELD, FADE, REVEAL, MAP, MUSIC, SCENE, CAMERA, CAMERAPOS, MOVE, ACTION,
 FACE, SHOW, ATTR, GIVE, GOLD, EXP, QUEST, IFQUEST, IF, SET, JUMP, SHOP, SAIL, HOME, ITEM, BATTLE,
 LEARN) = range(31)


def cmd(op, *args):
    """One command: u8 opcode, ints as v, strings as UTF, a list as v count + v pairs."""
    out = u8(op)
    for a in args:
        if isinstance(a, str):
            out += utf(a)
        elif isinstance(a, list):
            out += v(len(a)) + b''.join(v(c) + v(n) for c, n in a)
        else:
            out += v(a)
    return out


def item(kind, n):
    """ITEM entry: type 1 weapon (strength), 2 armour (defense), 3 potion (HP or MP)."""
    if kind == 1:
        return cmd(ITEM, 1, n, 40 * n, 0, 'Sword %d' % n, 'A blade.', [(1, 2 * n)])
    if kind == 2:
        return cmd(ITEM, 2, n, 40 * n, 6, 'Armour %d' % n, 'Plates.', [(2, 2 * n)])
    return cmd(ITEM, 3, n, 10 * n, 12, 'Potion %d' % n, 'Restores.', [(5 if n % 2 else 6, 30 * n)])


def sc_scripts():
    """The scripts (commands in Actions), indexed by the SC_* ids."""
    t1, t2 = TOWN1, TOWN2
    sail = lambda dest: [cmd(FACE, -2, -1), cmd(TEXT, 0, 'Ready to sail?'), cmd(SAIL, dest), cmd(END)]
    # maps 26 and 27 are battle areas (BATTLE 1: no saving), map 8 a town (BATTLE 0); the first
    # BATTLE, before the opening loads the town, arms the hero for the whole game
    door = lambda to, music: [cmd(YIELD), cmd(BATTLE, 1 if to[0] != 8 else 0), cmd(MAP, *to),
                              cmd(MUSIC, music), cmd(REVEAL), cmd(END)]
    s = {
        # register 1 = 1: the canvas has loaded the map (a sail or a load)
        SC_HERO: [cmd(IF, 6, 3, 26, 6), cmd(BATTLE, 0), cmd(IF, 1, 0, 1, 10), cmd(YIELD), cmd(MAP, *t1),
                  cmd(JUMP, 10), cmd(BATTLE, 1), cmd(IF, 1, 0, 1, 10), cmd(YIELD), cmd(MAP, *t2),
                  cmd(IF, 6, 3, 26, 13), cmd(MUSIC, 6), cmd(JUMP, 14), cmd(MUSIC, 7), cmd(REVEAL), cmd(END)],
        SC_ITEMS: [item(1, n) for n in range(1, 21)] + [item(2, n) for n in range(1, 8)]
                  + [item(3, n) for n in range(1, 7)] + [cmd(END)],
        # the canvas counts the opening's map loads: the middle scene (map 2) is its stage 1, whose
        # wipe shows the "Meanwhile..." text; the town is the second load, and play starts there.
        # The middle scene waits out its reveal (32 frames at most) before it talks: a wipe that
        # starts while another runs never reaches its midpoint.
        SC_OPENING: [cmd(TEXT, 0, 'The storm threw you onto the shore of an island.'),
                     cmd(TEXT, 0, 'Find a way home.'), cmd(FADE), cmd(MAP, *MIDDLE), cmd(REVEAL),
                     cmd(WAIT, 0, 32, 0),
                     cmd(TEXT, 0, 'Far across the sea, the beast of New Craft City wakes.'), cmd(FADE),
                     cmd(BATTLE, 0), cmd(MAP, *t1), cmd(MUSIC, 6), cmd(REVEAL), cmd(END)],
        SC_TALK: [cmd(FACE, -2, -1), cmd(TEXT, 0, 'Hello! The sailor east of here can take you across.'),
                  cmd(QUEST, SC_TALK, 0, 'Across the sea', 'Find the sailor east of the town.'), cmd(END)],
        SC_SHOP: [cmd(FACE, -2, -1), cmd(TEXT, 0, 'Welcome!'), cmd(SHOP, 2), cmd(END)],
        SC_SAIL_OUT: sail(1),
        SC_SAIL_BACK: sail(0),
        SC_DOOR_TO_26: door(DOOR_TO_26, 7),
        SC_DOOR_TO_8: door(DOOR_TO_8, 6),
        SC_DOOR_TO_27: door(DOOR_TO_27, 7),
        SC_DOOR_FROM_27: door(DOOR_FROM_27, 7),
        SC_BOSS: [cmd(TEXT, 1, 'The beast falls!'), cmd(GOLD, 50), cmd(EXP, 100),
                  cmd(QUEST, SC_BOSS, 1, 'The beast', 'The beast of New Craft City is defeated.'),
                  cmd(TEXT, 0, 'Peace returns to the islands.'), cmd(SCENE, 17), cmd(END)],
        SC_TEACH: [cmd(FACE, -2, -1), cmd(IFQUEST, SC_TEACH, 5), cmd(TEXT, 0, 'Take my magic: Fire.'),
                   cmd(LEARN, 0), cmd(QUEST, SC_TEACH, 1, 'Fire', 'You learned Fire.'), cmd(END)],
        SC_CHEST: [cmd(IFQUEST, SC_CHEST, 5), cmd(ACTION, CHEST, 1, 0), cmd(GIVE, 3, 1, 1),
                   cmd(TEXT, 0, 'You found a potion.'), cmd(QUEST, SC_CHEST, 1, 'The chest', 'You found a potion.'),
                   cmd(ATTR, CHEST, 0, -1), cmd(END)],
    }
    return pack([b''.join(s[i]) for i in range(len(s))])


def make_sc():
    return [('/sc.hy', sc_scripts())]


# ---- /s/N.hy music (Standard MIDI File, format 0) ----

def midi(notes, program=0):
    """notes = [(key, length in ticks)], 96 ticks a quarter, 120 bpm."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00' + bytes([0xc0, program])
    for key, length in notes:
        ev += b'\x00' + bytes([0x90, key, 80]) + vlq(length) + bytes([0x80, key, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def vlq(n):
    out = [n & 0x7f]
    while n > 0x7f:
        n >>= 7
        out.insert(0, 0x80 | (n & 0x7f))
    return bytes(out)


def make_music():
    return [('/s/0.hy', midi([(60, 96), (64, 96), (67, 96), (72, 192)])),     # title
            ('/s/6.hy', midi([(57, 96), (60, 96), (64, 192), (62, 192)], 73)),  # new game, land 1
            ('/s/7.hy', midi([(55, 96), (59, 96), (62, 192), (67, 192)], 73))]  # land 2


def main():
    made = []
    for part in (make_images, make_sprites, make_maps, make_font, make_ai, make_sce, make_sc, make_music):
        for name, data in part():
            made.append(write(name, data))
    for name, size in made:
        print('%-20s %6d' % (name, size))


if __name__ == '__main__':
    main()
