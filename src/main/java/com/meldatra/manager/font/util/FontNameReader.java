package com.meldatra.manager.font.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads a font's name from the 'name' table of a TrueType/OpenType file (the first font of a
 * collection): the full name (nameID 4), else the family name (nameID 1); Windows Unicode
 * records first, then Macintosh ones.
 */
public class FontNameReader {

    private String fontName;

    /** Throws IOException when the file can't be read or has no name table. */
    public void load(String path) throws IOException {
        fontName = null;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long fontOffset = 0;
            if (file.readInt() == 0x74746366) { // 'ttcf': use the first font
                file.skipBytes(8);
                fontOffset = file.readInt() & 0xffffffffL;
            }
            file.seek(fontOffset + 4);
            int numTables = file.readUnsignedShort();
            long nameOffset = -1;
            for (int i = 0; i < numTables; i++) {
                file.seek(fontOffset + 12 + i * 16L);
                if (file.readInt() == 0x6e616d65) { // 'name'
                    file.skipBytes(4);
                    nameOffset = file.readInt() & 0xffffffffL;
                    break;
                }
            }
            if (nameOffset < 0) {
                throw new IOException("no name table");
            }
            file.seek(nameOffset + 2);
            int count = file.readUnsignedShort();
            long stringBase = nameOffset + file.readUnsignedShort();
            int[][] records = new int[count][];
            for (int i = 0; i < count; i++) {
                // platformID, encodingID, languageID, nameID, length, offset
                records[i] = new int[6];
                for (int j = 0; j < 6; j++) {
                    records[i][j] = file.readUnsignedShort();
                }
            }
            for (int nameId : new int[] {4, 1}) {
                for (int platform : new int[] {3, 1}) {
                    for (int[] r : records) {
                        if (r[0] == platform && r[3] == nameId && r[4] > 0) {
                            byte[] bytes = new byte[r[4]];
                            file.seek(stringBase + r[5]);
                            file.readFully(bytes);
                            fontName = new String(bytes, platform == 3
                                    ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
                            return;
                        }
                    }
                }
            }
        }
    }

    /** The name found by load, or null. */
    public String getFontName() {
        return fontName;
    }
}
