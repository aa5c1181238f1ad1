#!/usr/bin/env python3
"""Builds the game's resource files (/i ... /w, /x, /y, /0 ... /5) from the text tables.

Usage: resgen.py SOURCE_DIR OUTPUT_DIR

SOURCE_DIR holds layout.txt, fonts.txt, strings.txt, teams.txt and formations.txt; each file
says what it describes. Every check the code relies on (slot sizes, PNG palette positions,
string counts and characters, team groups) is made here, and the build stops on a failure.
"""
import os
import struct
import sys
import zlib


def fail(msg):
    sys.exit("resgen: " + msg)


def sections(path, comments=True):
    """Returns {section: [lines]} for a file of "[name]" headers; lines before any header go to
    the section "" (or to the header-less sections "file X")."""
    out, cur = {"": []}, ""
    with open(path, encoding="utf-8") as f:
        for raw in f:
            line = raw.rstrip("\n")
            if comments and cur != "glyphs":
                if line.lstrip().startswith("#"):
                    continue
                cuts = [i for i in (line.find(" # "), line.find("\t#")) if i >= 0]
                if cuts:
                    line = line[:min(cuts)]
            line = line.rstrip()
            if not line:
                continue
            if line.startswith("[") and line.endswith("]"):
                cur = line[1:-1]
                out.setdefault(cur, [])
                continue
            out[cur].append(line)
    return out


def u16(v):
    return struct.pack(">H", v)


def rgb(hexstr):
    v = int(hexstr, 16)
    return (v >> 16, (v >> 8) & 255, v & 255)


# ---------------------------------------------------------------------------------------- PNG

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, length, colours, pixels, opaque=False, fixed=False):
    """One palette PNG of exactly `length` bytes. `colours` is the palette (fixed = its length
    must stay, because the code patches it); PLTE always follows IHDR, so it starts at byte 33.
    Without `opaque`, index 0 is transparent. The size is met with the tRNS length, the
    palette size (when not fixed), the zlib level and a private "paDd" chunk before IEND."""
    counts = [len(colours)] if fixed else range(max(2, len(colours)), 17)
    for n in counts:
        depth = next(d for d in (1, 2, 4, 8) if (1 << d) >= n)
        raw = bytearray()
        for row in pixels:
            bits, acc, nb = bytearray(), 0, 0
            for p in row:
                acc = (acc << depth) | p
                nb += depth
                if nb == 8:
                    bits.append(acc)
                    acc, nb = 0, 0
            if nb:
                bits.append(acc << (8 - nb))
            raw += b"\0" + bits
        pal = list(colours) + [(0, 0, 0)] * (n - len(colours))
        head = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, depth, 3, 0, 0, 0))
        head += chunk(b"PLTE", bytes(c for col in pal for c in col))
        for t in range(0 if opaque else 1, n + 1):
            trns = chunk(b"tRNS", bytes([255 if opaque or i else 0 for i in range(t)])) if t else b""
            for level in range(9, 0, -1):
                idat = chunk(b"IDAT", zlib.compress(bytes(raw), level))
                pad = length - (len(head) + len(trns) + len(idat) + 12)
                if pad == 0 or pad >= 12:
                    data = head + trns + idat + (chunk(b"paDd", bytes(pad - 12)) if pad else b"")
                    data += chunk(b"IEND", b"")
                    assert len(data) == length and data[33:41] == struct.pack(">I", 3 * n) + b"PLTE"
                    return data
    fail("no PNG of %dx%d fits %d bytes" % (w, h, length))


def blank(w, h, index=0):
    return [[index] * w for _ in range(h)]


# -------------------------------------------------------------------------------------- fonts

def load_fonts(path):
    sec = sections(path)
    glyphs = {}
    for line in sec["glyphs"]:
        ch, rest = line[0], line[2:].split()
        if len(rest) == 5:
            glyphs[ch] = [r.replace(".", " ") for r in rest]
        else:                                          # accented: base glyph and mark
            glyphs[ch] = ("mark", rest[0], rest[1])
    fonts = {}
    for name in ("normal", "header", "label"):
        conf = {}
        for line in sec["font " + name]:
            key, _, val = line.partition(" ")
            conf[key] = val.strip()
        chars = conf["chars"]
        alias = dict(a.split("=") for a in conf.get("alias", "").split())
        scale, gap, height, top = (int(conf[k]) for k in ("scale", "gap", "height", "top"))
        if len(set(chars)) != len(chars) or "Z" not in chars:
            fail("font %s: characters must be distinct and include Z" % name)
        regions, region_of, ink = [], {}, []
        for c in chars:
            if c in alias:
                continue
            region_of[c] = len(regions)
            rows = glyph_rows(glyphs, c, top, height, scale)
            width = max(len(r) for r in rows)
            ink.append(rows)
            regions.append(width + gap + 1)
        frame_region = [region_of[alias.get(c, c)] for c in chars]
        cell = max(regions)
        cols = min(len(regions), 240 // cell)
        pw, ph = cols * cell, -(-len(regions) // cols) * height
        pixels = blank(pw, ph)
        table = bytearray()
        for r, (w, rows) in enumerate(zip(regions, ink)):
            x0, y0 = (r % cols) * cell, (r // cols) * height
            # An outlined font draws its ink one pixel to the right, so the outline fits the
            # region; the outline keeps the text readable on light and dark ground.
            shift = 1 if "outline" in conf else 0
            for y, row in enumerate(rows):
                for x, px in enumerate(row):
                    if px != " ":
                        pixels[y0 + y][x0 + x + shift] = 1
            if shift:
                for y in range(height):
                    for x in range(w):
                        if pixels[y0 + y][x0 + x] == 0 and any(
                                pixels[y0 + v][x0 + u] == 1 for v in range(max(0, y - 1), min(height, y + 2))
                                for u in range(max(0, x - 1), min(w, x + 2))):
                            pixels[y0 + y][x0 + x] = 2
            table += bytes([x0, y0, w, height])
        frames = bytearray()
        for reg in frame_region:
            frames += bytes([(reg >> 8) & 0x1F, reg & 255, 0, 0])
        fonts[name] = {
            "charmap": chars.encode("latin-1"), "frames": bytes(frames), "regions": bytes(table),
            "size": (pw, ph), "pixels": pixels, "colour": rgb(conf["colour"]),
            "background": rgb(conf["background"]) if "background" in conf else None,
            "outline": [rgb(conf["outline"])] if "outline" in conf else [],
            "advance": {c: regions[frame_region[i]] for i, c in enumerate(chars)},
        }
    return fonts


def glyph_rows(glyphs, c, top, height, scale):
    """The glyph of c (small letters as capitals) in a cell `height` rows tall: glyph row u
    (0-4, -2 for an accent, 5 for a cedilla) fills cell rows top + u*scale ... + scale-1."""
    g = glyphs.get(c) or glyphs.get(c.upper())
    if g is None:
        fail("font: no glyph for %r" % c)
    extra = []
    if isinstance(g, tuple):
        _, base, mark = g
        g = glyphs[base]
        extra = [(5, " # ")] if mark == "cedilla" else [(-2, mark)]
    width = max(len(r) for r in g)
    rows = [" " * (width * scale)] * height
    for u, text in list(enumerate(g)) + extra:
        line = "".join(ch * scale for ch in text.replace(".", " ").ljust(width))
        for k in range(scale):
            y = top + u * scale + k
            if not 0 <= y < height:
                fail("font: glyph %r does not fit the cell" % c)
            rows[y] = line
    return rows


def text_width(font, s):
    """measureString: glyph widths plus 4 for ' ' and '|', less one pixel between neighbours."""
    adv = font["advance"]
    return sum(4 if c in " |" else adv.get(c, adv.get("Z", 4)) for c in s) - (len(s) - 1) if s else 0


# ------------------------------------------------------------------------------------ strings

def load_strings(path, fonts):
    sec = sections(path, comments=False)
    def table(name, count):
        rows = {}
        for line in sec[name]:
            if line.startswith("#"):
                continue
            key, sep, text = line.partition("\t")
            if not sep or not key.isdigit():
                fail("strings: bad line %r" % line)
            rows[int(key)] = text
        if sorted(rows) != list(range(count)):
            fail("strings [%s]: ids must be 0..%d" % (name, count - 1))
        return [rows[i] for i in range(count)]
    lang, x, y = table("lang", 306), table("x", 12), table("y", 34)
    for i in (114, 245):
        if "*" not in lang[i]:
            fail("strings: %d needs a '*'" % i)
    special, limit = {}, {}
    for line in sec["width"]:
        words = line.split()
        for i in words[2:]:
            limit[(words[0], int(i))] = int(words[1])
    for kind in ("header", "label"):
        for line in sec[kind]:
            if line.startswith("#"):
                continue
            words = line.split()
            for i in words[1:]:
                special[(words[0], int(i))] = kind
    for name, rows in (("lang", lang), ("x", x), ("y", y)):
        for i, s in enumerate(rows):
            if any(ord(c) > 255 for c in s):
                fail("strings %s %d: only Latin-1 characters" % (name, i))
            font = fonts[special.get((name, i), "normal")]
            missing = set(s) - set(font["charmap"].decode("latin-1")) - set(" |")
            if missing:
                fail("strings %s %d: %r not in the %s font" % (name, i, "".join(sorted(missing)),
                                                              special.get((name, i), "normal")))
            for part in s.replace("*", " ").split("|"):
                if text_width(font, part) > limit.get((name, i), 124):
                    fail("strings %s %d: %r is %d px wide" % (name, i, part, text_width(font, part)))
    return lang, x, y


def utf(s):
    b = s.encode("utf-8")
    return u16(len(b)) + b


# ------------------------------------------------------------------------- teams and players

ROLE = {"GK": 0, "CB": 1, "FB": 2, "CM": 3, "WM": 4, "ST": 5}
LINE_BITS = {"GK": 0x01, "DEF": 0x06, "MID": 0x18, "ATT": 0x20}


def line_of(role):
    return "GK" if role == 0 else "DEF" if role <= 2 else "MID" if role <= 4 else "ATT"


def load_formations(path):
    groups, entries = [], {}
    for line in sections(path)[""]:
        w = line.split()
        if w[0] == "G":
            groups.append((int(w[1]), [int(v) for v in w[2].split("-")], int(w[3])))
        elif w[0] == "F":
            slots = []
            for t in w[3:]:
                xs, ys, role = t.split(",")
                slots.append((int(xs), int(ys), ROLE[role]))
            if len(slots) != 10:
                fail("formations: %s %s needs 10 slots" % (w[1], w[2]))
            entries.setdefault(int(w[1]), []).append(slots)
    if [g[0] for g in groups] != list(range(10)):
        fail("formations: groups 0-9 in order")
    data = bytearray()
    for g, code, size in groups:
        if not 1 <= size <= 4 or len(entries.get(g, [])) != size:
            fail("formations: group %d has %d variants" % (g, size))
        data += bytes(code) + bytes([size])
    for g, code, size in groups:
        for slots in entries[g]:
            for x, y, role in slots:
                data += struct.pack("bbB", scaled(x, 27), scaled(y, 15), role)
            data += b"\0\0"
    return data, {g: entries[g] for g, _, _ in groups}


def scaled(v, k):
    """The byte b with (b * k + 64) >> 7 == v, nearest to v * 128 / k."""
    for b in sorted(range(-128, 128), key=lambda b: abs(b - v * 128.0 / k)):
        if (b * k + 64) >> 7 == v:
            return b
    fail("formations: %d is out of range" % v)


def load_teams(path, forms, kitcolours, flag_count):
    sec = sections(path)
    syl = {line.split()[0]: line.split()[1:] for line in sec["names"]}
    bonus = {w[0]: [int(v) for v in w[1:]] for w in (line.split() for line in sec["bonus"])}
    teams = []
    for line in sec["teams"]:
        w = line.split(None, 7)
        g, v = (int(p) for p in w[4].split("."))
        teams.append({"group": int(w[0]), "flag": int(w[1]), "kits": (int(w[2]), int(w[3])),
                      "form": (g, v), "strength": int(w[5]), "short": w[6], "name": w[7]})
    by_short = {}
    for t in teams:
        if t["short"] in by_short:
            fail("teams: short name %s twice" % t["short"])
        by_short[t["short"]] = t
        if not 0 <= t["flag"] < flag_count or t["flag"] > 127:
            fail("teams: %s flag %d not in the flag column" % (t["name"], t["flag"]))
        g, v = t["form"]
        if g not in forms or v >= len(forms[g]):
            fail("teams: %s formation %d.%d" % (t["name"], g, v))
        if not 1 <= t["strength"] <= 15 or t["kits"][0] == t["kits"][1] or max(t["kits"]) > 7:
            fail("teams: %s strength or kits" % t["name"])
    # /p: players, then /o: team records
    players, pofs = bytearray(), []
    for ti, t in enumerate(teams):
        roles = [0] + [r for _, _, r in forms[t["form"][0]][t["form"][1]]] + [0, 1, 3, 4, 5]
        names, ofs = set(), []
        for i, role in enumerate(roles):
            seed = ti * 16 + i
            k = 0
            while True:
                a = syl["1"][(seed * 37 + k) % len(syl["1"])]
                name = a + syl["2"][(seed * 11 + k) % len(syl["2"])]
                if name not in names:
                    break
                k += 1
            names.add(name)
            line = line_of(role)
            skills = [max(1, min(15, t["strength"] + bonus[line][s] + ((seed * 7 + s * 3) % 3 - 1)))
                      for s in range(6)]
            ofs.append(len(players))
            players += bytes([skills[5] << 4 | skills[4], skills[3] << 4 | skills[2],
                              skills[1] << 4 | skills[0], role << 4,
                              LINE_BITS[line] & ~(1 << role) & 0xFF]) + utf(name)
        pofs.append(ofs)
    if len(players) > 27962:
        fail("players: %d bytes, /p holds 27962" % len(players))
    records = bytearray()
    for ti, t in enumerate(teams):
        t["id"] = len(records)
        s = t["strength"]
        nib = [max(1, min(15, s + d)) for d in (0, 1, -1, 1, -1, 0)]
        rating = sum(n << (4 * k) for k, n in enumerate(nib))
        rec = bytes([t["flag"]]) + kit(kitcolours[t["kits"][0]]) + kit(kitcolours[t["kits"][1]])
        rec += bytes(45) + bytes([t["form"][0] << 2 | t["form"][1]]) + struct.pack(">I", rating)[1:]
        rec += b"".join(u16(o) for o in pofs[ti]) + bytes([t["kits"][1] << 4 | t["kits"][0]])
        rec += utf(t["name"]) + utf(t["short"])
        records += rec
    if len(records) > 23037:
        fail("teams: %d bytes, /o holds 23037" % len(records))
    # /m groups: first lists from the table, the rest from [lists]
    first = {g: [t["id"] for t in teams if t["group"] == g] for g in range(6)}
    second = {}
    for line in sec["lists"]:
        w = line.split()
        ids = []
        for s in w[1:]:
            if s not in by_short:
                fail("teams [lists]: unknown team %s" % s)
            ids.append(by_short[s]["id"])
        if "/" in w[0]:
            g = int(w[0].split("/")[0])
            if not set(ids) <= set(first[g]):
                fail("teams [lists]: second list of group %d holds teams of other groups" % g)
            second[g] = ids
        else:
            first[int(w[0])] = ids
    need_first = {0: 32, 1: 20, 2: 20, 3: 20, 4: 20, 5: 16, 6: 16, 7: 2}
    need_second = {0: 20, 1: 16, 2: 16, 3: 16, 4: 16}
    for g in range(8):
        ids = first.get(g, [])
        if len(ids) < need_first[g] or len(set(ids)) != len(ids) or len(ids) > 127:
            fail("teams: group %d needs %d distinct teams" % (g, need_first[g]))
        if len(second.get(g, [])) < need_second.get(g, 0):
            fail("teams: second list of group %d needs %d teams" % (g, need_second[g]))
    pools = [set(first[g]) for g in range(1, 5)]
    if sum(len(p) for p in pools) != len(set().union(*pools)):
        fail("teams: groups 1-4 must not share teams")
    block, offsets = bytearray(), []
    for g in range(8):
        offsets.append(len(block))
        block += bytes([len(first[g])]) + b"".join(u16(i) for i in first[g])
        block += b"".join(u16(i) for i in second.get(g, []))
    if len(block) > 642:
        fail("teams: group tables are %d bytes, /m holds 642" % len(block))
    return records, players, b"".join(u16(o) for o in offsets), block


def shade(c, num, den):
    return tuple(v * num // den for v in c)


def light(c):
    return tuple(v + (255 - v) // 2 for v in c)


def kit_colours(entry):
    a, b = entry
    return [a, shade(a, 3, 4), shade(a, 1, 2), b, shade(b, 3, 4), shade(b, 1, 2),
            a, shade(a, 3, 4), b, light(a), light(b)]


def kit(entry):
    return bytes(v for c in kit_colours(entry) for v in c)


# ----------------------------------------------------------------------------- engine blocks

def anim_block(lines):
    """/v 1801: the animation table (layout.txt [anim]) and the image count of each sheet."""
    kinds = [[int(v) for v in line.split()] for line in lines]
    if [k[0] for k in kinds] != list(range(15)):
        fail("anim: kinds 0-14 in order")
    rows_of = {0: 8, 1: 6, 2: 6, 3: 1, 4: 2, 5: 4}
    ids, shared = {}, 0
    for kind, frames, layout, hold in kinds:      # kinds 6-9 first: both sheets use them
        if 6 <= kind <= 9:
            ids[kind] = shared
            shared += frames * rows_of[layout]
    keeper_next = field_next = shared
    for kind, frames, layout, hold in kinds:
        n = frames * rows_of[layout]
        if kind < 6:
            ids[kind], keeper_next = keeper_next, keeper_next + n
        elif kind > 9:
            ids[kind], field_next = field_next, field_next + n
    data = bytearray([15])
    for kind, frames, layout, hold in kinds:
        n = frames * rows_of[layout]
        data += bytes([frames, layout, hold])
        for i in range(n):
            data += bytes([ids[kind] + i, 0, 0])
        if hold:
            data += bytes([0, 8]) * n
    return data, keeper_next, field_next


def rects(count, cols, w, h, room):
    if 1 + 4 * count > room:
        fail("rects: %d images do not fit" % count)
    return bytes([count]) + b"".join(bytes([(i % cols) * w, (i // cols) * h, w, h]) for i in range(count))


def track_block(lines):
    conf = {line.split()[0]: [int(v) for v in line.split()[1:] if v != "step"] for line in lines}
    data = bytearray(struct.pack("10b", *conf["push"]) + bytes(114))
    for flip, base in ((1, 10), (-1, 60)):
        for lane in range(2):
            for frame in range(5):
                at = base + lane * 30 + frame * 6
                for k, key in enumerate(("back", "front")):
                    p = conf[key]
                    x, y, z = (p[j] + frame * p[3 + j] for j in range(3))
                    data[at + 3 * k: at + 3 * k + 3] = struct.pack("bbb", x * flip, y, z)
    return bytes(data)


def map_blocks(lines):
    conf = {line.split()[0]: [int(v) for v in line.split()[1:]] for line in lines}
    w, h = conf["width"][0], conf["height"][0]
    empty, base = conf["empty"][0], conf["overlaybase"][0]
    start, span = conf["band"]
    if start + span > h or base > 127:
        fail("map: band or overlay base out of range")
    m = bytes([w, h]) + u16(conf["offset"][0]) + u16(conf["offset"][1]) + bytes(4) + bytes([empty])
    m += bytes(w * h) + bytes([empty]) * (w * h) + bytes([base])
    band = bytes([span, start]) + bytes(span * w) + bytes([empty]) * (span * w)
    return m, band


# ------------------------------------------------------------------------------------- MIDI

def midi(notes, length):
    """Type byte 0, then a format-0 MIDI file of exactly length - 1 bytes."""
    ev, rest = bytearray(), 0
    for n in notes:
        key, eighths = (int(v) for v in n.split(":"))
        if key:
            ev += vlq(rest) + bytes([0x90, key, 100]) + vlq(48 * eighths) + bytes([0x80, key, 64])
            rest = 0
        else:
            rest += 48 * eighths
    fixed = 1 + 14 + 8 + len(ev) + 4
    for tempo in (b"", b"\0\xff\x51\x03\x07\xa1\x20"):
        for size in range(length):
            pad = bytes([0, 0xFF, 0x01]) + vlq(size) + b"-" * size
            if fixed + len(tempo) + len(pad) == length:
                track = tempo + ev + pad + b"\0\xff\x2f\0"
                return b"\0MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track
    fail("midi: no file of %d bytes" % length)


def vlq(v):
    out = [v & 0x7F]
    while v > 0x7F:
        v >>= 7
        out.insert(0, 0x80 | (v & 0x7F))
    return bytes(out)


# ---------------------------------------------------------------------------------- drawing

def draw(spec, w, h):
    """Placeholder pixels: 'figure:CWxCH:N:S:T' puts N simple figures (shirt index S, shorts
    T) in CWxCH cells; 'marker:CWxCH:N' a small down arrow in colour 1 in N cells; 'ball:CWxCH:N'
    a ball (colours 1 and 2) in the first N-1 cells and its shadow (colour 3) in the last."""
    kind, cell, count, *idx = spec.split(":")
    cw, ch = (int(v) for v in cell.split("x"))
    count, cols = int(count), w // cw
    px = blank(w, h)
    for i in range(count):
        x0, y0 = (i % cols) * cw, (i // cols) * ch
        if y0 + ch > h:
            fail("draw: %d cells do not fit %dx%d" % (count, w, h))
        if kind == "figure":
            s, t = (int(v) for v in idx)
            for y in range(12):
                for x in range(6):
                    px[y0 + ch - 12 + y][x0 + (cw - 6) // 2 + x] = s if y < 7 else t
        elif kind == "ball":
            shape = ("......", "......", ".3333.", "333333", ".3333.") if i == count - 1 else \
                (".2222.", "211112", "211112", "211112", "211112", ".2222.")
            for y, row in enumerate(shape):
                for x, c in enumerate(row):
                    if c != ".":
                        px[y0 + y][x0 + x] = int(c)
        else:
            for y, row in enumerate(("######", ".####.", "..##..")):
                for x, c in enumerate(row):
                    if c == "#":
                        px[y0 + y][x0 + x] = 1
    return px


# ----------------------------------------------------------------------------------- build

def build(src):
    fonts = load_fonts(os.path.join(src, "fonts.txt"))
    lang, xs, ys = load_strings(os.path.join(src, "strings.txt"), fonts)
    lay = sections(os.path.join(src, "layout.txt"))
    kitcolours = {int(w[0]): (rgb(w[1]), rgb(w[2])) for w in (l.split() for l in lay["kitcolours"])}
    if sorted(kitcolours) != list(range(8)):
        fail("layout: kit colours 0-7")
    palettes = {}
    for line in lay["colours"]:
        w = line.split()
        cols = []
        for c in w[1:]:
            cols += kit_colours(kitcolours[0]) if c == "kit" else kit_colours(kitcolours[0])[:9] if c == "kit9" else [rgb(c)]
        palettes[w[0]] = cols
    formations, forms = load_formations(os.path.join(src, "formations.txt"))
    flag_png = lay[""][[l.split()[:2] for l in lay[""]].index(["file", "n"]) + 1].split()
    flags = int(flag_png[3].split("x")[1]) // 7            # /n 0: 11 x 7N flag column
    teams, players, groupoffsets, grouptables = load_teams(os.path.join(src, "teams.txt"), forms, kitcolours, flags)
    anim, keeper_images, field_images = anim_block(lay["anim"])
    mapdata, band = map_blocks(lay["map"])
    data = {
        "groupoffsets": groupoffsets, "grouptables": grouptables, "teams": teams, "players": players,
        "anim": anim, "track": track_block(lay["track"]), "map": mapdata, "band": band,
        "rects:keeper": rects(keeper_images, 10, 12, 20, 280), "rects:outfield": rects(field_images, 10, 12, 20, 1308),
        "kitcolours": b"".join(bytes(a + b) for a, b in (kitcolours[i] for i in range(8))),
        "markercolours": b"".join(bytes(rgb(c)) for c in lay["markercolours"][0].split()),
        "pitchcolours": b"".join(bytes(c) for c in palettes["pitch"]),
    }
    files, name, pos = {}, None, 0
    for line in lay[""]:
        w = line.split()
        if w[0] == "file":
            name, size, pos = w[1], int(w[2]), 0
            files[name] = bytearray()
            files[name + ".size"] = size
            continue
        off, length, kind, args = int(w[0]), int(w[1]), w[2], w[3:]
        if off != pos:
            fail("/%s: slot at %d, expected %d" % (name, off, pos))
        opts = dict(a.split("=", 1) for a in args[1:] if "=" in a)
        if kind == "png":
            pw, ph = (int(v) for v in args[0].split("x"))
            cols = palettes.get(opts.get("colours"), [(0, 0, 0), (0, 0, 0)])
            pix = blank(pw, ph, int(opts["fill"])) if opts.get("fill", "").isdigit() else blank(pw, ph)
            if opts.get("fill", "").startswith("tiles:"):
                for t, idx in enumerate(opts["fill"][6:].split(",")):
                    for y in range(16 * t, 16 * t + 16):
                        pix[y] = [int(idx)] * pw
            if "draw" in opts:
                pix = draw(opts["draw"], pw, ph)
                cells = int(opts["draw"].split(":")[2])
                if opts["draw"].startswith("figure") and cells not in (keeper_images, field_images):
                    fail("/%s %d: the sheet needs %d or %d images" % (name, off, keeper_images, field_images))
            blob = png(pw, ph, length, cols, pix, "opaque" in args, "pal" in opts)
            if "pal" in opts and len(cols) != int(opts["pal"]):
                fail("/%s %d: palette has %d colours, the code patches %s" % (name, off, len(cols), opts["pal"]))
        elif kind in ("charmap", "frames", "regions"):
            blob = fonts[args[0]][kind]
        elif kind == "fontpng":
            f = fonts[args[0]]
            blob = png(f["size"][0], f["size"][1], length, [f["background"] or (0, 0, 0), f["colour"]] + f["outline"],
                       f["pixels"], f["background"] is not None)
        elif kind == "midi":
            blob = midi(args, length)
        elif kind == "data":
            blob = data[args[0]]
            if len(blob) < length:
                blob += bytes(length - len(blob))
        elif kind == "zero":
            blob = bytes(length)
        else:
            fail("layout: unknown kind " + kind)
        if len(blob) != length:
            fail("/%s %d: %s gives %d bytes, the slot holds %d" % (name, off, kind, len(blob), length))
        files[name] += blob
        pos += length
    out = {}
    for key in list(files):
        if key.endswith(".size"):
            continue
        if len(files[key]) != files[key + ".size"]:
            fail("/%s is %d bytes, must be %d" % (key, len(files[key]), files[key + ".size"]))
        out[key] = bytes(files[key])
    if len(formations) != 808:
        fail("formations: %d bytes, /r holds 808" % len(formations))
    out["r"] = formations
    text = b"".join(utf(s) for s in lang)
    for i in range(6):
        out[str(i)] = text
    out["x"] = b"".join(utf(s) for s in xs)
    out["y"] = b"".join(utf(s) for s in ys)
    return out


def main():
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    out = build(sys.argv[1])
    os.makedirs(sys.argv[2], exist_ok=True)
    for name, blob in sorted(out.items()):
        with open(os.path.join(sys.argv[2], name), "wb") as f:
            f.write(blob)
    print("resgen: %d files, %d bytes" % (len(out), sum(len(b) for b in out.values())))


if __name__ == "__main__":
    main()
