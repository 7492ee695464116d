/*
 * Builds the book files the local-reader code reads, at run time. text() joins TITLES and line()
 * into three CRLF-separated chapters, and write() encodes any text in a named charset. rar() packs
 * byte arrays into a RAR 4 archive of stored entries, with block() framing each header and le()
 * writing its little-endian fields. resetDatabase() clears ORMLite's shared helper and the cached
 * LocalBookDao instance, so a later lookup does not reuse the previous application's database.
 */
package com.zalratec.localreader;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

import app.chapter.LocalBookDao;

/** Book files written at run time for the local-book tests (no binary fixtures in the repo). */
public final class LocalBooks {

    /**
     * Each title starts with a four-character chapter prefix plus a space, so substring(4) in
     * line() leaves only the name; for example "第二章 山雨" gives "山雨".
     */
    public static final String[] TITLES = {"第一章 竹溪", "第二章 山雨", "第三章 归舟"};

    /** A fresh database for this test's application. */
    public static void resetDatabase() {
        OpenHelperManager.setHelper(null);
        LocalBookDao.instance = null;
    }

    /**
     * Body line {@code line} of chapter {@code chapter}: no line starts with a title pattern. Line
     * 50 holds characters that GBK has and GB2312 lacks.
     */
    public static String line(int chapter, int line) {
        // The chapter name and line number make every line distinct; for example line(1, 7) ends
        // in "这是山雨的第7段。".
        return (line == 50 ? "堃叔說：" : "") + "溪水从门前流过，竹影落在窗上，这是" + TITLES[chapter].substring(4) + "的第" + line + "段。";
    }

    /** Three titled chapters of 70 lines each: over 10 KB in GBK and in UTF-8. */
    public static String text() {
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < TITLES.length; c++) {
            sb.append(TITLES[c]).append("\r\n");
            for (int i = 1; i <= 70; i++) {
                sb.append(line(c, i)).append("\r\n");
            }
        }
        return sb.toString();
    }

    public static File write(File file, String text, String charset) throws IOException {
        // The file must have a parent path, since getParentFile() is dereferenced; missing
        // directories are created first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Charset.forName throws for a charset name it does not know, before the file gets any
            // bytes.
            out.write(text.getBytes(Charset.forName(charset)));
        }
        return file;
    }

    /**
     * A RAR 4 archive of stored (uncompressed) entries, built byte by byte since no rar tool is
     * at hand: marker, archive header, one file header + data per entry, end block.
     */
    public static File rar(File file, String[] names, byte[][] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed seven-byte RAR 4 marker block, written without block().
        out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        // Archive header of type 0x73 with six zero bytes of body, 13 bytes in all.
        out.write(block(0x73, 0, new byte[6]));
        for (int i = 0; i < names.length; i++) {
            byte[] name = names[i].getBytes("UTF-8");
            CRC32 crc = new CRC32();
            crc.update(data[i]);
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            // Packed and unpacked sizes are equal because the entry is stored uncompressed.
            le(h, data[i].length, 4);          // packed size
            le(h, data[i].length, 4);          // unpacked size
            h.write(0);                        // host OS
            le(h, crc.getValue(), 4);
            le(h, 0, 4);                       // time
            h.write(20);                       // version to extract
            h.write(0x30);                     // method: store
            le(h, name.length, 2);
            le(h, 0x20, 4);                    // attributes
            h.write(name);
            // The body above is 25 bytes plus the UTF-8 name, so block() records a header size of
            // 32 + name length, for example 37 for "a.txt"; flag 0x8000 marks that the data
            // follows the header.
            out.write(block(0x74, 0x8000, h.toByteArray()));
            out.write(data[i]);
        }
        out.write(block(0x7b, 0x4000, new byte[0]));
        // Unlike write(), this does not create missing parent directories.
        try (FileOutputStream fo = new FileOutputStream(file)) {
            fo.write(out.toByteArray());
        }
        return file;
    }

    /**
     * Frames a RAR 4 block as a 2-byte CRC, then type, 2-byte flags, 2-byte size and body. The
     * size counts the seven fixed bytes plus the body. The CRC is the low 16 bits of the CRC32
     * over everything after the CRC field.
     */
    private static byte[] block(int type, int flags, byte[] body) throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(type);
        le(h, flags, 2);
        le(h, body.length + 7, 2);
        h.write(body);
        CRC32 crc = new CRC32();
        crc.update(h.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, crc.getValue() & 0xffff, 2);
        h.writeTo(out);
        return out.toByteArray();
    }

    /**
     * Writes the low n bytes of v, least significant first; for example v = 0x1234 with n = 2
     * gives 0x34 then 0x12, and higher bytes are dropped.
     */
    private static void le(ByteArrayOutputStream out, long v, int n) {
        for (int i = 0; i < n; i++) {
            out.write((int) (v >>> (8 * i)) & 0xff);
        }
    }
}
