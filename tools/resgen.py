#!/usr/bin/env python3
# Resource generator: writes every file the game loads under src/main/resources/res/.
# Placeholder images (one flat colour each), the data tables (.mf, big-endian, the layouts
# GameResourceLoader / CartoonDirector / GameCanvas read), and ten tiny MIDI tracks.
# Run from the repo root:  python3 tools/resgen.py
# Python 3 standard library only. Edit the tables below, then run it again.
import os, struct, sys, zlib

ROOT = os.path.join('src', 'main', 'resources', 'res')

# ----------------------------------------------------------------------------------------------
# Encoding helpers (DataInputStream, big-endian)

def u1(v): return struct.pack('>b', v)                      # readByte (signed)
def s2(v): return struct.pack('>h', v)                      # readShort
def utf(s):                                                 # readUTF (BMP text, no U+0000)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b
def shorts(r): return b''.join(s2(x) for x in r)
def short_array(r): return s2(len(r)) + shorts(r)          # short n + n shorts
def short2d(rows):      # readShortArray2D: byte rows; per row short n + shorts
    return u1(len(rows)) + b''.join(short_array(r) for r in rows)
def strtab2d(rows):     # 2.mf / dialog.mf: short rows; per row short n + UTF
    return s2(len(rows)) + b''.join(s2(len(r)) + b''.join(utf(x) for x in r) for r in rows)

def write(rel, data):
    path = os.path.join(ROOT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

# ----------------------------------------------------------------------------------------------
# PNG: 1-bit palette, one colour, all pixels index 0; colour None gives a fully transparent image

def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)

def png(w, h, rgb):
    row = b'\0' + b'\0' * ((w + 7) // 8)
    alpha = b''
    if rgb is None:
        rgb, alpha = 0, chunk(b'tRNS', b'\0')
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255))) + alpha
            + chunk(b'IDAT', zlib.compress(row * h, 9))
            + chunk(b'IEND', b''))

# Images: (path under res/ without .png, width, height, colour). Strips: width = frames x frame.
IMAGES = [
    # /res/ root (loadImage type 3)
    ('logo0', 120, 60, 0xff8800),            # logo, orange
    ('button0', 24, 16, 0x22aa22), ('button1', 24, 16, 0xaa2222),   # soft keys: green / red
    ('skipImage', 24, 16, 0x888888),
    ('music0', 160, 40, 0x3366cc), ('music1', 24, 16, 0x22aa22), ('music2', 24, 16, 0xaa2222),
    ('loadingImage0', 124, 12, 0x2255aa),    # loading bar
    ('loadingImage1', 6 * 27, 32, 0xddaa33), # 6 frames of 27x32
    ('loadingImage2', 11 * 8, 10, 0xffffff), # digits, 8x10 cells
    ('ui0', 8, 8, 0x806040), ('ui1', 8, 8, 0x604020), ('ui2', 8, 8, 0x202840),
    ('circle', 80, 80, None),                # spotlight hole on map 18: clear
    ('press5', 2 * 15, 14, 0xffee00),        # 2 frames of 15x14
    ('gold', 16, 16, 0xffcc00),
    ('introduce0', 218, 170, 0x334466), ('introduce1', 224, 176, 0x443322),
    # /res/pk/ battle (type 1)
    ('pk/colorNum', 100, 48, 0xffffff), ('pk/buf', 64, 16, 0x99cc33),
    ('pk/fightMenu0', 240, 68, 0x203050),
    ('pk/fightMenu1', 80, 12, 0xdd2222),     # 2 halves
    ('pk/fightMenu2', 4 * 20, 20, 0xcccc44), # 4 turn icons
    ('pk/fightMenu3', 4 * 44, 48, 0x8899aa), # 4 portraits
    ('pk/fightMenu4', 77, 100, 0x283858),
    ('pk/fightMenu5', 12, 24, 0xeeeeee),
    ('pk/fightMenu6', 30, 64, 0x557799),     # 4 stacked strips
    ('pk/fightMenu7', 145, 25, 0x304060),
    ('pk/fightMenu8', 240, 20, 0x405070),
    ('pk/fightMenu9', 5 * 20, 20, 0xffdd00), # 5 frames
    ('pk/fightMenu10', 77, 51, 0x283858),
    ('pk/fightMenu11', 8, 75, 0x506080),
    ('pk/fightMenu12', 145, 25, 0x6080b0),
] + [('pk/fightSelect%d' % i, 4 * 28, 28, 0x4466aa + i * 0x110000) for i in range(6)] + [
    ('pk/fightSelect6', 200, 200, 0x223344),
    ('pk/fightSelect7', 28, 6 * 12, 0xeeeecc),  # 6 stacked labels
    ('pk/num0', 66, 8, 0xffffff), ('pk/num1', 66, 8, 0x66ff66), ('pk/num2', 66, 8, 0x66aaff),
    ('pk/fightBack0', 240, 320, 0x2a3a2a),
    ('pk/fightBack1', 240, 202, 0x3a4a3a),   # exactly 240x202 (createRGBImage)
    # /res/gmenu/ in-game menu (type 4)
    ('gmenu/gmUi0', 8, 8, 0x806040), ('gmenu/gmUi1', 4, 4, 0x705030), ('gmenu/gmUi2', 4, 4, 0x907050),
    ('gmenu/gmUi3', 4, 4, 0x604830), ('gmenu/gmUi4', 4, 4, 0x8a6a4a), ('gmenu/gmUi5', 4, 4, 0xa08060),
    ('gmenu/gmUi6', 3, 3, 0x503820),
    ('gmenu/str0', 24, 6 * 15, 0xeecc88), ('gmenu/str1', 24, 2 * 10, 0xeecc88),
    ('gmenu/str2', 12, 11 * 10, 0xccddee), ('gmenu/str3', 48, 3 * 14, 0xeecc88),
    ('gmenu/str4', 66, 8, 0xffffff), ('gmenu/str5', 28, 7 * 10, 0xeecc88),
    ('gmenu/str6', 26, 5 * 13, 0xeecc88), ('gmenu/str7', 28, 2 * 10, 0xeecc88),
    ('gmenu/str8', 64, 5 * 16, 0xeecc88), ('gmenu/str9', 26, 3 * 13, 0xeecc88),
    ('gmenu/gm0', 12, 24, 0xeeeeee), ('gmenu/gm1', 14, 14, 0xffcc00), ('gmenu/gm2', 20, 4, 0xff8800),
    ('gmenu/gm3', 14, 24, 0xeeeeee), ('gmenu/gm4', 8, 10, 0xffee00),
    ('gmenu/gm5', 60, 8, 0xdd3333), ('gmenu/gm6', 60, 8, 0x3366dd), ('gmenu/gm7', 80, 8, 0x33cc33),
    ('gmenu/gm8', 20, 7 * 18, 0xccaa66), ('gmenu/gm9', 120, 16, 0x444444), ('gmenu/gm10', 92, 16, 0x33aa33),
    ('gmenu/gm11', 3 * 8, 8, 0xffffff),
    ('gmenu/gm12', 53, 70, 0x4477cc), ('gmenu/gm13', 53, 70, 0xcc4477), ('gmenu/gm14', 53, 70, 0x77aa44),
    # /res/mmenu/ title menu (type 7)
    ('mmenu/0', 120, 320, 0x102040),         # left half of the title background
    ('mmenu/1', 200, 100, 0x4488ff),         # title
    ('mmenu/2', 16, 16, 0xffcc44), ('mmenu/3', 160, 20, 0x444444), ('mmenu/4', 160, 20, 0x44cc44),
    ('mmenu/5', 120, 16, 0xffffff), ('mmenu/6', 16, 16, 0x888888),
    ('mmenu/7', 240, 322, 0x1c2c50),         # animation sheet, >= 201x322
    # /res/door/ (type 9)
    ('door/door', 16, 32, 0x8b5a2b),
    # /res/other/ (type 2)
    ('other/emotion', 8 * 16, 16, 0xffffff),  # MenuCursor: 8 square frames
    ('other/cover', 240, 320, 0x601818),      # Overlay: opening cover, two halves
]

# Battle sprites /res/fighter/f<N>.png (FighterImages): party 0..2, enemies from enemyTable
# column 0; a strip of 8 equal frames (Fighter.draw: frame width = image width / 8).
FIGHTER_W, FIGHTER_H, FIGHTER_FRAMES = 40, 48, 8
HERO_COLOURS = [0x3366ff, 0xff66aa, 0x66aa33]
# Walker sheets /res/walker/w<typeId>.png (SaveManager.loadRole): 3 columns (stand, step A, step B)
# x 4 rows (up, down, left, right). Party 0..2, NPC roles, 20 the airship (also /res/fighter/w20.png).
WALKER_IDS = list(range(24))
WALKER_W, WALKER_H = 24, 32
WALKER_COLOURS = {0: 0x3366ff, 1: 0xff66aa, 2: 0x66aa33, 20: 0xcccccc}
# Effect strips /res/effect/<id>.png (EffectPlayer): square frames side by side, 0..35.
EFFECT_IDS, EFFECT_SIZE, EFFECT_FRAMES = range(36), 48, 4
# Heads /res/head/<speaker>.png (Portrait): one square frame per expression; none for the
# narrator (0) and the task speaker (26), which show no head.
HEAD_IDS, HEAD_SIZE = [i for i in range(34) if i not in (0, 26)], 48
# Layer images /res/trap/<type>.png: one frame per state (0 shut, 1 open), TRAP_W wide each.
TRAP_TYPES, TRAP_W, TRAP_H = range(20), 32, 32
# Tile sets /res/map/t<set>.png (tools/maps.py may write its own over these)
TILESETS, TILESET_TILES = [0], 8

# ----------------------------------------------------------------------------------------------
# Text: speakers and the dialog header "<expression digit><speaker letter>text\n"

SPEAKERS = [  # 2.mf row 3; index = speaker letter a..z (0..25), A..H (26..33)
    '旁白', '村民', '老伯', '阿福', '铁匠', '商人', '守卫', '道长', '船夫', '白衣少女',
    '小贩', '村长', '孩童', '神秘人', '王掌柜', '渔夫', '老村长', '猎户', '药师', '书生',
    '将军', '魔将', '黑衣人', '卡迪利', '艾迪', '莉莉', '任务', '守卫长', '赤焰魔将', '妖兽',
    '仙子', '长老', '掌柜', '路人',
]
# 23..25 are the heroes 0..2, named as GameCanvas.dialogNames
NARRATOR, KADILI, AIDI, LILI, VILLAGER, ELDER = 0, 23, 24, 25, 1, 11

def who(sp):
    return chr(ord('a') + sp) if sp < 26 else chr(ord('A') + sp - 26)

def say(*lines, expr=0):
    """say((speaker, text), ...) -> one dialog text; every line ends with \\n."""
    return ''.join('%d%s%s\n' % (expr, who(sp), t) for sp, t in lines)

# ----------------------------------------------------------------------------------------------
# Items: shop.mf table B row = item id; 1.mf holds names 0..134 and descriptions 135..269.
# Row of 15 shorts: [0] id, [1] type, [2] extra (0), [3] price, [4] hp, [5..12] stats, [13] tier,
# [14] last: description index (135+id) for consumables, rarity 0..3 for equipment.
# Types: 1 HP, 2 MP, 3 battle item (8 attack up, 9 defence up), 10 revive (id 10: its target
#        choice includes fallen members, GameCanvas.specialAttack),
#        21..23 weapons of members 0..2 ([5],[6],[7] and tier in [8]),
#        11..15 equipment slots 1..5 (stats [5] defence [6] attack [7] speed [8] magic
#        [9] hit rate [10] luck [11] maxHp [12] maxMp, at most 3 non-zero; tier in [13]).
DESC0 = 135

CONSUMABLES = [  # id: (name, type, price, hp, mp, description)
    ('止血草', 1, 20, 80, 0, '山间常见的草药，恢复80点生命。'),
    ('金创药', 1, 60, 250, 0, '行走江湖必备的伤药，恢复250点生命。'),
    ('大还丹', 1, 200, 800, 0, '珍贵的丹药，恢复800点生命。'),
    ('小还丹', 1, 120, 450, 0, '常用的丹药，恢复450点生命。'),
    ('灵芝', 2, 40, 0, 60, '吸收天地灵气的仙草，恢复60点法力。'),
    ('雪莲', 2, 120, 0, 180, '雪山之巅的奇花，恢复180点法力。'),
    ('玉露丸', 2, 300, 0, 500, '清凉的丹丸，恢复500点法力。'),
    ('九转丹', 1, 500, 500, 200, '恢复500点生命和200点法力。'),
    ('烈火符', 3, 150, 0, 0, '战斗中使用，本场战斗攻击提升。'),
    ('金刚符', 3, 150, 0, 0, '战斗中使用，本场战斗防御提升。'),
    ('还魂丹', 10, 300, 200, 0, '战斗中使用，使倒下的同伴复苏并恢复200点生命。'),
]

# weapons 11..33: member 0 swords, member 1 staves, member 2 fans (types 21, 22, 23)
WEAPON_KIND = [('剑', 21), ('杖', 22), ('扇', 23)]
WEAPON_MAT = ['木', '铜', '铁', '精钢', '青锋', '寒铁', '赤炎', '紫电']
# equipment 35..134: five blocks of 20 ids, one slot type each (itemRewards: 35->11, 80->14,
# 100->13, 124->15)
EQUIP_BLOCKS = [  # (first id, type, noun, stat columns)
    (35, 11, '衣', (5, 11)),        # armour: defence, maxHp
    (55, 12, '冠', (5, 9)),         # helm: defence, hit rate
    (75, 14, '靴', (7, 10)),        # boots: speed, luck
    (95, 13, '护腕', (5, 7)),       # bracer: defence, speed
    (115, 15, '佩', (8, 12, 10)),   # ornament: magic, maxMp, luck
]
EQUIP_MAT = ['布', '麻', '皮', '藤', '铜', '铁', '银丝', '鲨皮', '玄铁', '金缕',
             '玉', '龙鳞', '凤羽', '云纹', '星辰', '月华', '紫金', '天蚕', '麒麟', '神木']

def build_items():
    names = [''] * 135
    descs = [''] * 135
    rows = []
    for i, (n, t, price, hp, mp, d) in enumerate(CONSUMABLES):
        names[i], descs[i] = n, d
        rows.append([i, t, 0, price, hp, mp, 0, 0, 0, 0, 0, 0, 0, 0, DESC0 + i])
    for i in range(11, 34):
        k = i - 11
        noun, t = WEAPON_KIND[k % 3]
        lv = k // 3                     # 0..7
        tier = i % 4                    # drop tier rule: id % 4
        names[i] = WEAPON_MAT[lv] + noun
        descs[i] = '%s，%s专用的武器。' % (names[i], SPEAKERS[(KADILI, AIDI, LILI)[k % 3]])
        a, b, c = 5 + lv * 6, 2 + lv * 2, 1 + lv * 2
        rows.append([i, t, 0, 100 + lv * 150, 0, a, b, c, tier, 0, 0, 0, 0, 0, tier])
    names[34] = '旧船票'
    descs[34] = '一张泛黄的船票。'
    rows.append([34, 9, 0, 0, 0, 0, 0, 0, 34 % 4, 0, 0, 0, 0, 0, 0])
    for first, t, noun, cols in EQUIP_BLOCKS:
        for k in range(20):
            i = first + k
            tier = i % 4
            names[i] = EQUIP_MAT[k] + noun
            descs[i] = '%s，可以装备的防具。' % names[i]
            r = [i, t, 0, 80 + k * 60, 0] + [0] * 8 + [tier, tier]
            for j, c in enumerate(cols):
                r[c] = (2 + k * 2) * (10 if c in (11, 12) else 1) // (j + 1)
            rows.append(r)
    assert [r[0] for r in rows] == list(range(135))
    return names + descs, rows

SHOP_A = [                                  # shopPages: item ids per shop page
    [0, 1, 2, 3, 4, 5, 6, 8, 9, 10],        # 0 item shop (NPC type 7)
    [11, 12, 13, 14, 15, 16, 17, 18, 19],   # 1..6 equipment shop pages (NPC type 8)
    [35, 36, 37, 38, 39],
    [55, 56, 57, 58, 59],
    [75, 76, 77, 78, 79],
    [95, 96, 97, 98, 99],
    [115, 116, 117, 118, 119],
]

# ----------------------------------------------------------------------------------------------
# Enemies: otherArray.mf. enemyTable row (14 shorts, as Enemy.spawn reads it):
#   [0] fighter image f<N>  [1] name index (2.mf row 7)  [2] level  [3] hp  [4] attack
#   [5] defence  [6] speed  [7] exp  [8] gold  [9..11] unused (0)
#   [12] fixed reward item id (stages 9..12)  [13] recolour flag (0)
ENEMIES = [  # (name, level, hp, atk, def, spd, exp, gold, reward)
    ('青皮狼', 1, 60, 10, 2, 4, 12, 10, 0),
    ('毒蜂', 1, 45, 9, 1, 6, 10, 8, 4),
    ('山贼', 2, 90, 13, 4, 4, 20, 25, 11),
    ('野猪', 3, 120, 15, 6, 3, 26, 18, 1),
    ('树精', 3, 110, 12, 8, 2, 28, 20, 5),
    ('石蟹', 4, 150, 16, 12, 2, 34, 24, 1),
    ('蛇妖', 5, 160, 20, 7, 5, 40, 30, 5),
    ('骷髅兵', 6, 200, 22, 10, 4, 48, 36, 2),
    ('火狐', 7, 210, 25, 9, 7, 56, 40, 6),
    ('山贼头目', 6, 600, 26, 12, 5, 150, 200, 35),
    ('黑衣刺客', 8, 700, 30, 12, 8, 200, 250, 80),
    ('巨石傀儡', 10, 1200, 34, 25, 2, 260, 300, 100),
    ('妖狐', 12, 1100, 38, 16, 8, 300, 350, 124),
    ('赤焰魔将', 6, 240, 22, 4, 4, 500, 500, 6),      # stage 13: the prologue and the ending
    ('冰魄蛟', 14, 1800, 44, 20, 6, 400, 400, 2),
    ('魔王', 20, 5000, 60, 30, 7, 1000, 1000, 2),
    ('沼泽怪', 8, 260, 28, 12, 3, 64, 44, 1),
    ('幽灵', 9, 240, 30, 8, 8, 70, 48, 5),
    ('岩蜥', 10, 320, 33, 18, 4, 80, 52, 1),
    ('雪狼', 11, 300, 36, 12, 9, 88, 56, 2),
    ('魔化武士', 12, 380, 40, 18, 6, 96, 60, 6),
    ('食人花', 12, 360, 38, 14, 3, 96, 60, 5),
    ('雷鹰', 14, 400, 44, 14, 10, 110, 70, 6),
    ('魔兵', 15, 460, 48, 20, 6, 120, 80, 7),
]
ENEMY_IMAGE0 = 3                            # enemy id k uses f<3+k>
AREAS = [  # areaEnemies: random-encounter enemy ids per map area (GameClock.area)
    [0, 1], [1, 3], [3, 4, 5], [5, 6], [6, 7, 8], [16, 17], [18, 19], [20, 21], [22, 23],
]

# ----------------------------------------------------------------------------------------------
# 2.mf rows (GameCanvas.textTable)

TASKS = [  # (title, text): rows 0 and 1; the text's last character is dropped in the hint dialog
    ('告别村长', '去村子北边的大屋向村长道别。'),
    ('村外的狼群', '和同伴在村南小路会合，打倒两只青皮狼，回去见村长。'),
    ('大屋的古井', '大屋里的古井夜里传来怪声，去看看。'),
    ('古井之谜', '镇中古井夜里有怪声，和艾迪一起去查看。'),
    ('山道伏兵', '通往矿山的山道上有山贼埋伏，小心前进。'),
    ('莉莉的请求', '莉莉的师父被困在矿洞里，帮她救人。'),
    ('矿洞深处', '深入矿洞，找到莉莉的师父。'),
    ('夺回飞艇', '黑衣人抢走了镇上的飞艇，追到港口去。'),
    ('云海之上', '驾驶飞艇，飞往云海中的浮岛。'),
    ('迷雾森林', '穿过迷雾森林，寻找通往古塔的路。'),
    ('古塔试炼', '登上古塔，通过长老的试炼。'),
    ('冰封之湖', '去北方的冰湖，击退作乱的蛟龙。'),
    ('魔将来袭', '赤焰魔将攻打落霞镇，赶快回去。'),
    ('最后的决战', '前往魔王的城堡，结束这一切。'),
    ('和平', '大地重归安宁。'),
    ('自由探索', '四处走走，和大家聊聊天吧。'),
    ('海边的灯塔', '去海边的灯塔看看，听说那里有人求助。'),
    ('失落的宝物', '找回长老遗失的宝物。'),
    ('神殿遗迹', '魔将在神殿遗迹复苏了，从村子东边的路去打倒它。'),
    ('新的旅程', '新的旅程即将开始。'),
]  # 20 tasks: SceneManager.sceneFlags

BATTLE_SELECT = ['卡迪利·必杀', '艾迪·必杀', '莉莉·必杀',   # [2][0..2] title per member
                 '消耗全部怒气', '对敌人发动必杀', '5键确定 右键返回']   # [2][3..5]

MAGIC = [  # rows 5 and 6, [member*4 + k]; '&' breaks a description line
    # targets follow StageManager.targetKinds: 0 one enemy, 1 all enemies, 2 one ally
    ('烈风斩', '以风之力斩击敌人&造成较大伤害'),
    ('旋风斩', '剑气如旋风&攻击全体敌人'),
    ('破军击', '全力一击&对单体造成巨大伤害'),
    ('天雷引', '引天雷而下&攻击全体敌人'),
    ('冰锥术', '凝聚寒冰之力&攻击单体敌人'),
    ('烈焰术', '召唤烈焰&攻击全体敌人'),
    ('雷光击', '引雷光一击&对单体造成巨大伤害'),
    ('冰封千里', '寒气冰封大地&攻击全体敌人'),
    ('回春术', '治疗一名同伴&恢复生命'),
    ('清风刃', '化清风为刃&攻击单体敌人'),
    ('妙手回春', '治疗一名同伴&大量恢复生命'),
    ('圣光审判', '圣光降下&攻击全体敌人'),
]

TIPS = [  # row 8; '@' breaks a line
    '提示：@按0键可以查看当前任务。',
    '提示：@战斗中怒气满时可以发动必杀。',
    '提示：@多和村民交谈，会得到有用的消息。',
    '提示：@记得经常存档。',
    '提示：@更好的装备可以在镇上的装备店买到。',
]

PAGES = [  # row 9: intro pages 0..5 (5 leads to the prologue on map 32), 6 after the prologue
    # (CartoonDirector end type 6); the ending text is GameResourceLoader.handleEvent(4)'s own
    '很久很久以前，@魔王被封印在北方的冰湖之下。',
    '千年过去，@封印渐渐松动，@妖兽开始在大地上出没。',
    '南方的青石村，@住着一个名叫卡迪利的少年。',
    '他从小跟随村长习武，@梦想有一天能走出大山。',
    '这一天，@村外传来了狼群的嚎叫……',
    '那是很久以前，@卡迪利和同伴们@在神殿遗迹中的一战……',
    '多年以后，@青石村的清晨。@卡迪利的旅程，@就从这里开始。',
]

MAP_AREAS = ['青石村', '村外小路', '东边树林', '落霞镇', '古井', '山道', '矿山', '矿洞',
             '港口', '云海浮岛', '迷雾森林', '古塔', '冰湖', '魔王城']

NPC_LINES = [  # row 11, used for NPC ids 0..50 (dialog kind 1: the NPC's own id), cycled
    (VILLAGER, '今天天气真好啊。'),
    (2, '年轻人，出门在外要多加小心。'),
    (12, '大哥哥，你要去哪里呀？'),
    (4, '好铁才能打出好剑。'),
    (VILLAGER, '听说村外的狼越来越多了。'),
    (15, '湖里的鱼最近都不见了，真奇怪。'),
    (17, '山里的野兽变得凶猛了。'),
    (18, '受了伤就来找我吧。'),
    (19, '书中自有黄金屋。'),
    (6, '这里是落霞镇，请不要惹事。'),
]
NPC_TYPE_LINES = [  # row 11 after the per-id lines: one per NPC type 1..10 (dialogIndex)
    ((VILLAGER, '早啊，卡迪利。'), (VILLAGER, '村长在北边的大屋等你呢。')),
    ((ELDER, '卡迪利，你也长大了。'), (ELDER, '外面的世界很大，路上千万小心。')),
    (6, '前面很危险，没有事就别过去了。'),
    (2, '我年轻的时候也走过很多地方。'),
    (12, '陪我玩一会儿嘛。'),
    (18, '我这里的草药可以治好很多病。'),
    (5, '欢迎光临，看看需要些什么？'),      # 7 item shop
    (4, '好兵器好防具，应有尽有！'),        # 8 equipment shop
    (8, '要坐船吗？今天风浪太大了。'),
    (31, '有缘人，你终于来了。'),           # 10 special
]
NPC_STAGE_LINES = {  # (type, story stage) -> a line after the type's own: SceneManager.taskStage
    (1, 1): (VILLAGER, '狼群就在村子南边，要小心啊。'),
    (1, 2): (VILLAGER, '多亏了你，狼群不敢再来了。'),
    (1, 3): (VILLAGER, '神殿遗迹那边好像出事了。'),
    (2, 1): (ELDER, '狼群就在村子南边，打倒两只再回来。'),
    (2, 2): (ELDER, '古井就在大屋的东南角。'),
    (2, 3): (ELDER, '去神殿遗迹吧，一切就拜托你了。'),
}
NPC_ID_COUNT = 51
N_CHAPTERS = 4                               # stages 0..3: each story row of TASK_SCENES moves it on

CUTSCENE_TEXT = [  # row 12: script op 0/1 action 8
    say((NARRATOR, '远处传来一阵低沉的吼声。')),
    say((NARRATOR, '大地微微颤动起来。')),
]

def build_text_table():
    npc = [say(NPC_LINES[i % len(NPC_LINES)]) for i in range(NPC_ID_COUNT)]
    npc += [say(*l) if isinstance(l[0], tuple) else say(l) for l in NPC_TYPE_LINES]
    npc += [say(l) for l in NPC_STAGE_LINES.values()]
    return [
        [t for t, _ in TASKS],                          # 0 task titles
        [x for _, x in TASKS],                          # 1 task texts / hints
        BATTLE_SELECT,                                  # 2 special-attack confirm
        SPEAKERS,                                       # 3 speaker names
        MAP_AREAS,                                      # 4 place names (not read by present code)
        [n for n, _ in MAGIC],                          # 5 magic names
        [d for _, d in MAGIC],                          # 6 magic descriptions
        [e[0] for e in ENEMIES],                        # 7 enemy names
        TIPS,                                           # 8 loading tips
        PAGES,                                          # 9 intro / ending pages
        ['青石村', '落霞镇'],                            # 10 spare (not read by present code)
        npc,                                            # 11 NPC dialogs
        CUTSCENE_TEXT,                                  # 12 cutscene texts
    ]

def dialog_index():  # dialogIndex[type-1][chapter] -> row 11 index
    stage = {k: NPC_ID_COUNT + len(NPC_TYPE_LINES) + i for i, k in enumerate(NPC_STAGE_LINES)}
    return [[stage.get((t + 1, c), NPC_ID_COUNT + t) for c in range(N_CHAPTERS)]
            for t in range(len(NPC_TYPE_LINES))]

# task.mf (SceneManager): the cut-scene rows that move the story {row, task finished, task opened},
# then per task its requirement {enemy id, count, ...}
TASK_SCENES = [[5, 0, 1], [6, 1, 2], [7, 2, 18]]
TASK_NEEDS = {1: [0, 2]}                     # task 1: two 青皮狼 (enemy 0, map 1's area)

# ----------------------------------------------------------------------------------------------
# script.mf + dialog.mf: one row per cartoonSteps row (0..52). Commands are (op, actor, action, param);
# lead sprites are actors 100, 101, 102.
N_CUTSCENES = 53
DEFAULT_SPOT = (1, 120, 160)                  # facing (1 down), x, y for the plain rows
MAP_SPOTS = {1: (3, 69, 139), 2: (0, 208, 436), 32: (0, 190, 250)}   # plain rows: the maps.py arrivals
CUTSCENE_MAP = [1, 2, 2, 2, 2, 2, 2, 2, 2, 34, 1, 2, 4, 5, 5, 9, 9, 10, 10, 32, 32, 10, 13, 10, 13,
                13, 14, 14, 14, 18, 18, 18, 19, 19, 19, 20, 22, 25, 23, 19, 22, 22, 26, 26, 28, 28,
                26, 28, 29, 29, 30, 32, 32]   # column 0 of CartoonDirector.cartoonSteps

def three(f, x, y): return [f, x, y] * 3

CUTSCENES = {
    # cutscene 0: new game, map 1, direct start (camera at startPositions[0] = 234,70)
    0: dict(
        starts=three(3, 69, 139),             # leads placed here at once (the path), facing right
        events=[], targets=[],
        lines=[
            [6, 0, 0, 10],                    # wait
            [0, 100, 3, 0],                   # dialog 0
            [0, 100, 2, 0],                   # walk with actorTemplates[0]: right, 6 px a step, to x 234
            [6, 0, 0, 32],                    # wait for the 28 steps
            [3, 0, 0, 23],                    # camera to spawnPoints[23] (158,80), letterbox, back
            [0, 100, 3, 1],                   # dialog 1
            [6, 0, 0, 1],
        ],
        texts=[
            say((NARRATOR, '南方的青石村，一个宁静的清晨。'),
                (KADILI, '今天就是出发的日子了。')),
            say((KADILI, '村外好像有什么动静……'),
                (KADILI, '先去向村长道别，再出村看看吧。')),
        ]),
    # cutscene 19: the prologue of a new game, map 32, direct start; end type 1: the battle
    # cutsceneTargets[2] (stage 13), won in an obscured fight
    19: dict(
        starts=[0, 190, 250, 0, 166, 262, 0, 214, 262], events=[], targets=[],
        lines=[[6, 0, 0, 10], [0, 100, 3, 0], [6, 0, 0, 1]],
        texts=[say((NARRATOR, '很久以前，神殿遗迹。'), (KADILI, '魔将就在前面，大家小心！'))]),
    # cutscene 20: after that battle (trigger type 2, stage 13) on map 32; end type 6: back to the
    # intro's last page (2.mf row 9 page 6), whose right soft key starts map 1 at (69,139)
    20: dict(
        starts=three(0, 190, 250), events=[], targets=[],
        lines=[[0, 100, 3, 0], [6, 0, 0, 1]],
        texts=[say((KADILI, '总算赢了……'), (AIDI, '快走吧，这里要塌了！'))]),
    # map 2, the elder's house. Row 2: the elder (NPC 2) spoken to the first time
    2: dict(
        starts=three(0, 208, 130), events=[], targets=[],
        lines=[[0, 100, 3, 0], [6, 0, 0, 1]],
        texts=[say((ELDER, '去吧，孩子。路上多加小心。'))]),
    # row 5: the door to the inner room while task 0 is open; ends task 0, opens task 1
    5: dict(
        starts=three(0, 208, 256), events=[], targets=[],
        lines=[[0, 100, 3, 0], [6, 0, 0, 1]],
        texts=[say((ELDER, '卡迪利，你要走了吗？'), (KADILI, '是的，村长。我来向您道别。'),
                   (ELDER, '且慢！狼群闯进了村子，伤了好几个人。'),
                   (ELDER, '你先和艾迪、莉莉在村南小路会合，打倒两只青皮狼再来见我。'))]),
    # row 6: the elder once the wolves are beaten (it waits for task 1's requirement); opens task 2
    6: dict(
        starts=three(0, 208, 130), events=[], targets=[],
        lines=[[0, 100, 3, 0], [6, 0, 0, 1]],
        texts=[say((ELDER, '你们打倒了狼群，真了不起！'),
                   (ELDER, '不过大屋里的古井夜里总有怪声，你去看看吧。'))]),
    # row 7: the old well (hit box 0); ends task 2, opens task 18
    7: dict(
        starts=three(3, 332, 424), events=[], targets=[],
        lines=[[0, 100, 3, 0], [6, 0, 0, 1]],
        texts=[say((NARRATOR, '井底传来一阵低沉的吼声……'), (KADILI, '是魔将的声音！它在神殿遗迹复苏了！'),
                   (AIDI, '去村子东边的神殿遗迹，打倒它！'))]),
    # map 5, the road south of the village. Row 13: the companions join (initRoles(3)), then the
    # bandits' battle cutsceneTargets[0]; row 14 follows it
    13: dict(
        starts=[1, 174, 199, 1, 154, 199, 1, 194, 199], events=[], targets=[],
        lines=[[0, 100, 3, 0], [6, 0, 0, 1]],
        texts=[say((AIDI, '卡迪利，我们等你好久了！'), (LILI, '村长让我们和你一起去打狼。'),
                   (NARRATOR, '路边突然冲出一伙山贼！'))]),
    14: dict(
        starts=[1, 174, 199, 1, 154, 199, 1, 194, 199], events=[], targets=[],
        lines=[[0, 100, 3, 0], [6, 0, 0, 1]],
        texts=[say((KADILI, '山贼跑了。'), (LILI, '我们回村子打狼吧！'))]),
    # map 32 while task 18 is open. Row 51: the demon general again, battle cutsceneTargets[2];
    # row 52 follows it and ends the game (end type 5: the ending text, then the title)
    51: dict(
        starts=[0, 160, 300, 0, 140, 312, 0, 180, 312], events=[], targets=[],
        lines=[[0, 100, 3, 0], [6, 0, 0, 1]],
        texts=[say((NARRATOR, '神殿遗迹的深处，魔将再次出现。'), (KADILI, '这一次，一定要彻底打倒你！'))]),
    52: dict(
        starts=[0, 160, 300, 0, 140, 312, 0, 180, 312], events=[], targets=[],
        lines=[[0, 100, 3, 0], [6, 0, 0, 1]],
        texts=[say((KADILI, '终于……结束了。'))]),
}

def build_script():
    events, starts, targets, scripts, texts = [], [], [], [], []
    for i in range(N_CUTSCENES):
        c = CUTSCENES.get(i)
        if c is None:
            spot = MAP_SPOTS.get(CUTSCENE_MAP[i], DEFAULT_SPOT)
            c = dict(starts=three(*spot), events=[], targets=[], lines=[[6, 0, 0, 1]], texts=[])
        events.append(c['events']); starts.append(c['starts']); targets.append(c['targets'])
        scripts.append(c['lines']); texts.append(c['texts'])
    data = short2d(events) + short2d(starts) + short2d(targets) + u1(len(scripts))
    for st in scripts:
        data += s2(len(st)) + b''.join(s2(len(l)) + shorts(l) for l in st)
    return data, texts

# ----------------------------------------------------------------------------------------------
# door/0.mf: frames {x,y,w,h} in door.png, frame lists, door kind -> animation

DOOR_FRAMES = [0, 0, 16, 32]
DOOR_FRAME_DATA = [[0]]
DOOR_KINDS = [0, 0, 0, 0]

# ----------------------------------------------------------------------------------------------
# Music: format-0 MIDI files, one short phrase each (program, tempo in bpm, notes)

MUSIC = [
    (0, 100, [60, 64, 67, 72]),          # 0 logo
    (73, 90, [72, 71, 69, 67, 65]),      # 1
    (48, 80, [57, 60, 64, 60]),          # 2
    (0, 110, [67, 72, 76, 79, 76, 72]),  # 3 title
    (24, 100, [60, 62, 64, 65, 67]),     # 4 map
    (30, 140, [52, 55, 52, 59, 57]),     # 5 battle
    (56, 120, [72, 76, 79, 84]),         # 6
    (19, 70, [48, 51, 55, 51]),          # 7
    (46, 95, [64, 67, 71, 67, 64]),      # 8
    (11, 85, [76, 74, 72, 71, 72]),      # 9 ending
]

def midi(program, bpm, notes):
    def vlq(n):
        out = [n & 0x7f]
        n >>= 7
        while n:
            out.insert(0, (n & 0x7f) | 0x80)
            n >>= 7
        return bytes(out)
    tpq = 96
    ev = b'\0\xff\x51\x03' + (60000000 // bpm).to_bytes(3, 'big') + b'\0' + bytes((0xc0, program))
    for n in notes:
        ev += b'\0' + bytes((0x90, n, 96)) + vlq(tpq) + bytes((0x80, n, 0))
    ev += b'\0\xff\x2f\0'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, tpq)
            + b'MTrk' + struct.pack('>I', len(ev)) + ev)

# ----------------------------------------------------------------------------------------------

def main():
    if not os.path.isdir(os.path.join('src', 'main')):
        sys.exit('run from the repository root')
    # images
    imgs = list(IMAGES)
    for i in range(3):
        imgs.append(('fighter/f%d' % i, FIGHTER_W * FIGHTER_FRAMES, FIGHTER_H, HERO_COLOURS[i]))
    for k in range(len(ENEMIES)):
        imgs.append(('fighter/f%d' % (ENEMY_IMAGE0 + k), FIGHTER_W * FIGHTER_FRAMES, FIGHTER_H,
                     0x884422 + (k * 0x0b1307) % 0x777777))
    for r in WALKER_IDS:
        imgs.append(('walker/w%d' % r, 3 * WALKER_W, 4 * WALKER_H,
                     WALKER_COLOURS.get(r, 0x997755 + (r * 0x070b05) % 0x444444)))
    imgs.append(('fighter/w20', 3 * WALKER_W, 4 * WALKER_H, WALKER_COLOURS[20]))
    for e in EFFECT_IDS:
        imgs.append(('effect/%d' % e, EFFECT_FRAMES * EFFECT_SIZE, EFFECT_SIZE, 0xffaa00 + (e * 0x050003) % 0x55ff))
    for h in HEAD_IDS:
        imgs.append(('head/%d' % h, HEAD_SIZE, HEAD_SIZE, 0x996644 + (h * 0x030507) % 0x3f3f3f))
    for t in TRAP_TYPES:
        imgs.append(('trap/%d' % t, 2 * TRAP_W, TRAP_H, 0x666655 + t * 0x050505))
    for t in TILESETS:
        imgs.append(('map/t%d' % t, 16 * TILESET_TILES, 16, 0x4a7a3a))
    for name, w, h, c in imgs:
        write(name + '.png', png(w, h, c))
    # data
    names, items = build_items()
    write('data/1.mf', s2(len(names)) + b''.join(utf(x) for x in names))
    write('data/2.mf', strtab2d(build_text_table()))
    write('data/shop.mf', u1(len(SHOP_A)) + b''.join(u1(len(r)) + shorts(r) for r in SHOP_A)
          + s2(len(items)) + b''.join(u1(len(r)) + shorts(r) for r in items))
    write('data/dialogIndex.mf', short2d(dialog_index()))
    write('data/task.mf', short2d(TASK_SCENES) + short2d([TASK_NEEDS.get(t, []) for t in range(len(TASKS))]))
    colour = [[ENEMY_IMAGE0 + k, k] + list(e[1:8]) + [0, 0, 0, e[8], 0]
              for k, e in enumerate(ENEMIES)]
    write('data/otherArray.mf', u1(len(AREAS)) + b''.join(u1(len(r)) + bytes(x & 0xff for x in r) for r in AREAS)
          + short2d(colour))
    script, texts = build_script()
    write('data/script.mf', script)
    write('data/dialog.mf', strtab2d(texts))
    write('door/0.mf', short_array(DOOR_FRAMES) + short2d(DOOR_FRAME_DATA)
          + u1(len(DOOR_KINDS)) + b''.join(u1(0) + u1(k) for k in DOOR_KINDS))
    # music
    for i, m in enumerate(MUSIC):
        write('sound/%d.mid' % i, midi(*m))
    # map helper
    here = os.path.dirname(os.path.abspath(__file__))
    if os.path.exists(os.path.join(here, 'maps.py')):
        sys.path.insert(0, here)
        import maps
        maps.write_maps()
    print('resources written to', ROOT)

if __name__ == '__main__':
    main()
