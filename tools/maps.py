#!/usr/bin/env python3
# Map generator: writes /res/map/<id>.mf (read by GameClock.reset), the tile set /res/map/t0.png
# and the chest image /res/box/box.png. tools/resgen.py calls write_maps() after its own files, so
# these images replace its flat placeholders. Python 3 standard library only; the binary writers
# are resgen.py's.
#
# <id>.mf, big-endian (DataInputStream):
#   UTF    title                      -> GameCanvas.gameTitle
#   byte   area                       -> GameClock.area (row of areaEnemies)
#   byte   tile set                   -> /res/map/t<set>.png, 16x16 cells left to right, top to bottom
#   byte   layer count (1..4)         layer 0 ground (also GameClock.tileMap), 1 under the actors,
#                                     2 and 3 above them
#   layer count x short2d             byte rows; per row short cols + cols shorts. Tile id 0 is empty,
#                                     id n draws cell n-1, a negative id draws it mirrored
#   short[] walkable tile ids         short n + n shorts (each array below the same way)
#   short[] door records              Door.recordSize (9) each
#   short[] NPC records               Npc.recordSize (10) each
#   short[] layer records             Layer.recordSize (6) each
#   short[] chest records             MapPoint.recordSize (5) each
import struct, zlib
from resgen import u1, utf, short_array, short2d, chunk, write

def png_rgba(w, h, pixels):
    """pixels: list of rows, each a list of 0xAARRGGBB."""
    raw = b''.join(b'\0' + b''.join(struct.pack('>BBBB', (p >> 16) & 255, (p >> 8) & 255, p & 255, (p >> 24) & 255)
                                   for p in row) for row in pixels)
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))

# ----------------------------------------------------------------------------------------------
# Tile set t0: (id, colour, inset). inset > 0 leaves a transparent margin (for the upper layers).
TILES = [
    (1, 0x4a8a3a, 0),    # grass          walkable
    (2, 0xc8a66a, 0),    # path           walkable
    (3, 0x3a6ac8, 0),    # water
    (4, 0x777777, 0),    # stone wall
    (5, 0x1f5a1f, 0),    # tree
    (6, 0x2f7a2f, 0),    # tree top       (layer 3, over the actors)
    (7, 0xd86aa0, 5),    # flowers        (layer 1)
    (8, 0xb0a890, 0),    # temple floor   walkable
    (9, 0x554433, 0),    # pillar
    (10, 0x993333, 0),   # carpet         walkable
]
WALKABLE = [1, 2, 8, 10]
GRASS, PATH, WATER, WALL, TREE, TREETOP, FLOWER, FLOOR, PILLAR, CARPET = range(1, 11)
TILESET_COLS = 8

def tileset_png():
    rows = (len(TILES) + TILESET_COLS - 1) // TILESET_COLS
    w, h = TILESET_COLS * 16, rows * 16
    px = [[0] * w for _ in range(h)]
    for n, colour, inset in TILES:
        cx, cy = ((n - 1) % TILESET_COLS) * 16, ((n - 1) // TILESET_COLS) * 16
        for y in range(inset, 16 - inset):
            for x in range(inset, 16 - inset):
                px[cy + y][cx + x] = 0xff000000 | colour
    return png_rgba(w, h, px)

def box_png():
    # /res/box/box.png: frame 0 closed chest, frame 1 open, 16x16 each
    px = [[0] * 32 for _ in range(16)]
    for f, (body, lid) in enumerate([(0x8b5a2b, 0xd4a017), (0x5a3a1b, 0x2a1a0b)]):
        for y in range(4, 16):
            for x in range(1, 15):
                px[y][f * 16 + x] = 0xff000000 | (lid if y < 8 else body)
    return png_rgba(32, 16, px)

# ----------------------------------------------------------------------------------------------
# Records. Field order is the order GameCanvas.loadScene / Npc.init / Layer.load / MapPoint.load read.
# NPC role = SaveManager typeId: walker image /res/walker/w<role>.png (3 villager, 4 monster here).
DOOR_FIELDS = ['kind', 'x', 'y', 'w', 'h', 'target_map', 'target_x', 'facing', 'target_y']
NPC_FIELDS = ['id', 'role', 'x', 'y', 'facing', 'type', 'dialog_kind', 'dialog_id', 'range', 'respawn']
LAYER_FIELDS = ['type', 'x', 'y', 'w', 'height', 'state']
CHEST_FIELDS = ['id', 'x', 'y', 'item', 'count']

def flat(fields, records):
    out = []
    for r in records:
        out += [r[f] for f in fields]
    return out

def grid(cols, rows, fill):
    return [[fill] * cols for _ in range(rows)]

def rect(layer, c0, r0, c1, r1, tile):
    for r in range(r0, r1 + 1):
        for c in range(c0, c1 + 1):
            layer[r][c] = tile

def walled(cols, rows, floor, wall):
    # a ground layer of floor inside a border of wall one tile wide
    ground = grid(cols, rows, floor)
    rect(ground, 0, 0, cols - 1, 0, wall); rect(ground, 0, rows - 1, cols - 1, rows - 1, wall)
    rect(ground, 0, 0, 0, rows - 1, wall); rect(ground, cols - 1, 0, cols - 1, rows - 1, wall)
    return ground

def map_1():
    # The village, 30 x 30 tiles. The party starts at (69,139) on the path (rows 8-9).
    cols, rows = 30, 30
    ground = walled(cols, rows, GRASS, TREE)
    rect(ground, 1, 8, 28, 9, PATH)            # east-west path to the door
    rect(ground, 14, 1, 15, 7, PATH)           # path north, to the elder's house
    rect(ground, 14, 10, 15, 27, PATH)         # path south, to the road
    rect(ground, 18, 14, 22, 18, WATER)        # pond
    decor = grid(cols, rows, 0)
    for c, r in [(3, 4), (6, 12), (11, 16), (24, 5), (25, 22), (8, 24)]:
        decor[r][c] = FLOWER
    high = grid(cols, rows, 0)
    top = grid(cols, rows, 0)
    rect(top, 1, 1, cols - 2, 1, TREETOP)      # leaves over the walkers along the north edge
    doors = [dict(kind=0, x=440, y=160, w=16, h=32, target_map=32, target_x=160, facing=0, target_y=336),
             dict(kind=0, x=240, y=48, w=16, h=32, target_map=2, target_x=208, facing=0, target_y=436),
             dict(kind=1, x=240, y=464, w=32, h=16, target_map=5, target_x=160, facing=1, target_y=48)]
    npcs = [
        # villager: dialog through dialogIndex[type-1][chapter]
        dict(id=1, role=3, x=136, y=184, facing=1, type=1, dialog_kind=0, dialog_id=0, range=0,
             respawn=0),
        # the item seller (type 7) and the equipment seller (type 8), north of the path
        dict(id=3, role=6, x=104, y=112, facing=1, type=7, dialog_kind=0, dialog_id=0, range=0,
             respawn=0),
        dict(id=4, role=7, x=168, y=112, facing=1, type=8, dialog_kind=0, dialog_id=0, range=0,
             respawn=0),
        # monster (id > 50 -> grid row 1, type 1 comes back after respawn ticks): touching it
        # starts a fight with enemies from areaEnemies[area]
        dict(id=51, role=4, x=96, y=360, facing=1, type=1, dialog_kind=0, dialog_id=0, range=48,
             respawn=100),
    ]
    layers = [dict(type=1, x=248, y=232, w=32, height=16, state=0)]
    chests = [dict(id=101, x=72, y=216, item=2, count=1)]   # a potion
    return '青石村', 0, 0, [ground, decor, high, top], doors, npcs, layers, chests

def map_32():
    # The temple, 20 x 24 tiles. The party starts at (190,250).
    cols, rows = 20, 24
    ground = walled(cols, rows, FLOOR, WALL)
    rect(ground, 9, 2, 10, 22, CARPET)
    for r in (4, 8, 12, 16, 20):
        ground[r][3] = PILLAR
        ground[r][16] = PILLAR
    doors = [dict(kind=0, x=160, y=368, w=32, h=16, target_map=1, target_x=400, facing=2, target_y=152)]
    return '神殿遗迹', 0, 0, [ground], doors, [], [], []

def map_2():
    # The elder's house, 26 x 30 tiles: the hall (south, in from map 1 at (208,436)) and the inner
    # room (north) behind a wall, joined by two doors of this map. The old well stands in the
    # hall's south-east corner, inside cut-scene row 7's hit box (314..400, 390..460).
    cols, rows = 26, 30
    ground = walled(cols, rows, FLOOR, WALL)
    rect(ground, 0, 13, cols - 1, 13, WALL)    # the wall between the hall and the inner room
    rect(ground, 12, 2, 13, 11, CARPET)
    rect(ground, 22, 26, 23, 27, WATER)        # the well
    doors = [dict(kind=1, x=208, y=464, w=32, h=16, target_map=1, target_x=240, facing=1, target_y=72),
             dict(kind=0, x=208, y=240, w=16, h=32, target_map=2, target_x=208, facing=0, target_y=190),
             dict(kind=1, x=208, y=200, w=16, h=8, target_map=2, target_x=208, facing=1, target_y=256)]
    # the elder, NPC 2 of cut-scene rows 2 and 6
    npcs = [dict(id=2, role=5, x=208, y=96, facing=1, type=2, dialog_kind=0, dialog_id=0, range=0,
                 respawn=0)]
    return '村长家', 0, 0, [ground], doors, npcs, [], []

def map_5():
    # The road south of the village, 20 x 20 tiles; cut-scene row 13 plays at (174,199).
    cols, rows = 20, 20
    ground = walled(cols, rows, GRASS, TREE)
    rect(ground, 9, 1, 10, 18, PATH)
    doors = [dict(kind=1, x=160, y=24, w=32, h=16, target_map=1, target_x=240, facing=0, target_y=424)]
    return '村外小路', 0, 0, [ground], doors, [], [], []

MAPS = {1: map_1, 2: map_2, 5: map_5, 32: map_32}

def map_file(title, area, tileset, layers, doors, npcs, objs, chests):
    data = utf(title) + u1(area) + u1(tileset) + u1(len(layers))
    data += b''.join(short2d(l) for l in layers)
    data += short_array(WALKABLE)
    data += short_array(flat(DOOR_FIELDS, doors))
    data += short_array(flat(NPC_FIELDS, npcs))
    data += short_array(flat(LAYER_FIELDS, objs))
    data += short_array(flat(CHEST_FIELDS, chests))
    return data

def write_maps():
    for map_id, make in MAPS.items():
        write('map/%d.mf' % map_id, map_file(*make()))
    write('map/t0.png', tileset_png())
    write('box/box.png', box_png())

if __name__ == '__main__':
    write_maps()
