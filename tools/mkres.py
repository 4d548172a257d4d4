#!/usr/bin/env python3
"""Makes the game's binary data files from their readable sources (the build runs it).

    mkres.py SRC_DIR OUT_DIR

local*.txt -> local*.dat: the texts LocalStrings reads, each entry as DataOutputStream.writeUTF
writes it. An entry starts with a line '@ name' and holds the lines up to the next one; lines
starting with '#' are comments.

rom.asm -> rom.bin: the 16 KB that pacman.loadAssets reads into GameLogic.memory. Directives:
  org ADDR            continue at ADDR          name:        a label for the current address
                                                              (a directive may follow it)
  db V, "TEXT", ...   bytes; TEXT in the game's tile codes (A-Z as ASCII, digits 0-9, blank 0x40)
  dw V, name, ...     little-endian words
  dd V, ...           32-bit pace words as loadPatterns reads them: high half first, each half
                      little-endian
  maze / dots         the map drawn in the comment lines starting with '|' (31 screen rows of 28
                      cells), as drawMaze's run-length table / drawDots's 240 dot steps
Values are Python expressions of numbers and labels; ';' starts a comment. 0x0000-0x1FFF start
as varied bytes, since pickRandom reads any of them.
"""
import glob, os, sys

WALL, DOOR = 0xD0, 0xCE


def utf(s):
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            b += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    return len(b).to_bytes(2, 'big') + bytes(b)


def strings(path):
    entries = []
    for line in open(path, encoding='utf-8').read().splitlines():
        if line.startswith('@'):
            entries.append([])
        elif not line.startswith('#'):
            entries[-1].append(line)
    return b''.join(utf('\n'.join(e).rstrip('\n')) for e in entries)


def tiles(text):
    out = []
    for ch in text:
        if ch == ' ':
            out.append(0x40)
        elif ch.isdigit():
            out.append(int(ch))
        elif 'A' <= ch <= 'Z':
            out.append(ord(ch))
        else:
            raise ValueError('no tile code for %r' % ch)
    return out


def cells(rows):
    """Map cells by memory address: screen row c (1..31) is cell c, screen column k is memory row
    29 - k."""
    if len(rows) != 31 or any(len(r) != 28 for r in rows):
        raise ValueError('the map must be 31 rows of 28 cells')
    for r in rows:
        if r != r[::-1]:
            raise ValueError('the map must mirror left to right: ' + r)
    return {0x4000 + 32 * (29 - k) + c: ch for c, r in enumerate(rows, 1) for k, ch in enumerate(r)}


def maze(rows):
    """drawMaze's table for memory rows 2..15; it mirrors them to rows 29..16 itself."""
    out, pos = [], 0x4000
    for addr, ch in sorted(cells(rows).items()):
        if addr >= 0x4200 or ch not in '#-':
            continue
        while addr - pos > 127:
            out += [127, 0x40]
            pos += 127
        code = WALL if ch == '#' else DOOR
        out += [code] if addr == pos + 1 else [addr - pos, code]
        pos = addr
    return out + [0]


def dots(rows):
    places = sorted(a for a, ch in cells(rows).items() if ch == '.')
    if len(places) != 240:
        raise ValueError('the map has %d dots, drawDots places 240' % len(places))
    steps = [b - a for a, b in zip([0x4000] + places, places)]
    if max(steps) > 255:
        raise ValueError('two dots are more than 255 cells apart')
    return steps


class Labels(dict):
    final = False

    def __missing__(self, name):
        if self.final:
            raise ValueError('no label ' + name)
        return 0


def rom(path):
    text = open(path).read().splitlines()
    lines = [l.split(';')[0].rstrip() for l in text]
    rows = [l.split('|')[1] for l in text if l.lstrip(' ;').startswith('|')]
    labels = Labels()
    for final in (False, True):
        labels.final = final
        mem, owner, pc, x = bytearray(0x4000), {}, 0, 1
        for a in range(0x2000):
            x = (x * 1103515245 + 12345) & 0x7FFFFFFF
            mem[a] = x >> 16 & 0xFF

        def value(t):
            return eval(t, {'__builtins__': {}}, labels)

        def put(bs, line):
            nonlocal pc
            for b in bs:
                if pc in owner and final:
                    raise ValueError('0x%04X written twice: %s / %s' % (pc, owner[pc], line))
                mem[pc], owner[pc], pc = b & 0xFF, line, pc + 1

        for line in lines:
            t = line.strip()
            if not t:
                continue
            op, _, args = t.partition(' ')
            if op.endswith(':'):
                labels[op[:-1]] = pc
                op, _, args = args.strip().partition(' ')
                if not op:
                    continue
            parts = [p for p in (s.strip() for s in args.split(',')) if p]
            if op == 'org':
                pc = value(args)
            elif op == 'db':
                put([b for p in parts for b in (tiles(p[1:-1]) if p[0] == '"' else [value(p)])], t)
            elif op == 'dw':
                put([b for p in parts for v in [value(p)] for b in (v, v >> 8)], t)
            elif op == 'dd':
                put([b for p in parts for v in [value(p)] for b in (v >> 16, v >> 24, v, v >> 8)], t)
            elif op == 'maze':
                put(maze(rows), t)
            elif op == 'dots':
                put(dots(rows), t)
            else:
                raise ValueError('unknown line: ' + t)
    return bytes(mem)


def main(src, out):
    os.makedirs(out, exist_ok=True)
    for path in glob.glob(os.path.join(src, 'local*.txt')):
        name = os.path.basename(path)[:-4] + '.dat'
        open(os.path.join(out, name), 'wb').write(strings(path))
    if os.path.exists(os.path.join(src, 'rom.asm')):
        open(os.path.join(out, 'rom.bin'), 'wb').write(rom(os.path.join(src, 'rom.asm')))


if __name__ == '__main__':
    main(*sys.argv[1:])
