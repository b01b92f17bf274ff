#!/usr/bin/env python3
"""Renumbers the resource types of an aapt package so that its ids are those of R.java.

Debian's aapt (v1) always gives the type 'attr' the type id 1, while the committed R.java
numbers the app's types from 1 with no attr (drawable, id, layout, string, xml). public.xml
therefore pins each id one type higher; this moves every type of the package one id down and
'attr' to the last id, in resources.arsc and in every reference of the compiled XML files.
Usage: renumber-resource-types.py PACKAGE.ap_
"""
import struct
import sys
import zipfile

RES_STRING_POOL, RES_TABLE, RES_XML = 0x0001, 0x0002, 0x0003
RES_XML_START_ELEMENT, RES_XML_CDATA, RES_XML_RESOURCE_MAP = 0x0102, 0x0104, 0x0180
RES_TABLE_PACKAGE, RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC = 0x0200, 0x0201, 0x0202
TYPE_REFERENCE, TYPE_ATTRIBUTE = 0x01, 0x02


def chunks(data, start, end):
    """(offset, type, header size, size) of each chunk between start and end."""
    while start < end:
        kind, header, size = struct.unpack_from('<HHI', data, start)
        yield start, kind, header, size
        start += size


class Renumbering:
    def __init__(self, type_count):
        self.count = type_count

    def type_id(self, t):
        return self.count if t == 1 else t - 1

    def ref(self, data):
        if data >> 24 == 0x7f:
            return (data & 0xff00ffff) | (self.type_id((data >> 16) & 0xff) << 16)
        return data

    def value(self, buf, at):
        """Renumbers the Res_value at this offset if it refers to a resource of the package."""
        kind, data = struct.unpack_from('<BI', buf, at + 3)
        if kind in (TYPE_REFERENCE, TYPE_ATTRIBUTE):
            struct.pack_into('<I', buf, at + 4, self.ref(data))


def read_pool(data, at):
    _, header, _, count, _, flags, strings = struct.unpack_from('<HHIIIII', data, at)
    offsets = struct.unpack_from('<%dI' % count, data, at + header)
    result = []
    for offset in offsets:
        p = at + strings + offset
        if flags & 0x100:  # UTF-8: character count, byte count, bytes
            p += 2 if data[p] & 0x80 else 1
            n = data[p]
            if n & 0x80:
                n, p = ((n & 0x7f) << 8) | data[p + 1], p + 2
            else:
                p += 1
            result.append(data[p:p + n].decode('utf-8'))
        else:  # UTF-16: length in units, then the units
            n, = struct.unpack_from('<H', data, p)
            p += 2
            if n & 0x8000:
                n, p = ((n & 0x7fff) << 16) | struct.unpack_from('<H', data, p)[0], p + 2
            result.append(data[p:p + 2 * n].decode('utf-16-le'))
    return result


def write_pool(strings):
    body = b''.join(struct.pack('<H', len(s)) + s.encode('utf-16-le') + b'\0\0' for s in strings)
    body += b'\0' * (-len(body) % 4)
    offsets, p = [], 0
    for s in strings:
        offsets.append(p)
        p += 4 + 2 * len(s)
    header = 28 + 4 * len(strings)
    return struct.pack('<HHIIIIII', RES_STRING_POOL, 28, header + len(body), len(strings), 0, 0, header, 0) \
        + struct.pack('<%dI' % len(strings), *offsets) + body


def renumber_package(data, at, size, renumbering):
    header, = struct.unpack_from('<H', data, at + 2)
    type_strings, = struct.unpack_from('<I', data, at + 8 + 4 + 256)
    names = read_pool(data, at + type_strings)
    assert names[0] == 'attr', 'the first type is not attr: ' + names[0]
    new_pool = write_pool(names[1:] + names[:1])
    parts = []
    for start, kind, chunk_header, chunk_size in chunks(data, at + header, at + size):
        chunk = bytearray(data[start:start + chunk_size])
        if start == at + type_strings:
            chunk = bytearray(new_pool)
        elif kind in (RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC):
            chunk[8] = renumbering.type_id(chunk[8])
        if kind == RES_TABLE_TYPE:
            count, entries = struct.unpack_from('<II', chunk, 12)
            for offset in struct.unpack_from('<%dI' % count, chunk, chunk_header):
                if offset == 0xffffffff:
                    continue
                p = entries + offset
                entry_size, flags = struct.unpack_from('<HH', chunk, p)
                if flags & 0x0001:  # a map: parent, count, then (name, value) pairs
                    parent, n = struct.unpack_from('<II', chunk, p + 8)
                    struct.pack_into('<I', chunk, p + 8, renumbering.ref(parent))
                    for i in range(n):
                        q = p + entry_size + 12 * i
                        struct.pack_into('<I', chunk, q, renumbering.ref(struct.unpack_from('<I', chunk, q)[0]))
                        renumbering.value(chunk, q + 4)
                else:
                    renumbering.value(chunk, p + entry_size)
        parts.append(bytes(chunk))
    head = bytearray(data[at:at + header])
    body = b''.join(parts)
    struct.pack_into('<I', head, 4, header + len(body))
    struct.pack_into('<I', head, 8 + 4 + 256 + 8, type_strings + len(new_pool))  # keyStrings follow
    return bytes(head) + body


def renumber_table(data):
    """The renumbered table of the app's one package, and the renumbering."""
    header, = struct.unpack_from('<H', data, 2)
    package = next(start for start, kind, _, _ in chunks(data, header, len(data)) if kind == RES_TABLE_PACKAGE)
    type_strings, = struct.unpack_from('<I', data, package + 8 + 4 + 256)
    renumbering = Renumbering(len(read_pool(data, package + type_strings)))
    out = [data[:header]]
    for start, kind, _, size in chunks(data, header, len(data)):
        out.append(renumber_package(data, start, size, renumbering) if kind == RES_TABLE_PACKAGE
                   else data[start:start + size])
    table = bytearray(b''.join(out))
    struct.pack_into('<I', table, 4, len(table))
    return bytes(table), renumbering


def renumber_xml(data, renumbering):
    xml = bytearray(data)
    header, = struct.unpack_from('<H', xml, 2)
    for start, kind, chunk_header, size in chunks(xml, header, len(xml)):
        if kind == RES_XML_RESOURCE_MAP:
            for p in range(start + chunk_header, start + size, 4):
                struct.pack_into('<I', xml, p, renumbering.ref(struct.unpack_from('<I', xml, p)[0]))
        elif kind == RES_XML_START_ELEMENT:
            attr_start, attr_size, count = struct.unpack_from('<HHH', xml, start + chunk_header + 8)
            for i in range(count):
                renumbering.value(xml, start + chunk_header + attr_start + i * attr_size + 12)
        elif kind == RES_XML_CDATA:
            renumbering.value(xml, start + chunk_header + 4)
    return bytes(xml)


def main(path):
    with zipfile.ZipFile(path) as apk:
        entries = [(info, apk.read(info)) for info in apk.infolist()]
    table = next(data for info, data in entries if info.filename == 'resources.arsc')
    new_table, renumbering = renumber_table(table)
    with zipfile.ZipFile(path, 'w') as apk:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = new_table
            elif info.filename.endswith('.xml') and struct.unpack_from('<H', data)[0] == RES_XML:
                data = renumber_xml(data, renumbering)
            apk.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1])
