/*
 * A table of Data Matrix symbol sizes, each with its data region size and error correction block
 * layout, plus a lookup by exact dimensions. Each Version totals its codewords from its ECBlocks
 * once, in the constructor, so getTotalCodewords returns a stored value. BitMatrixParser uses the
 * size fields to strip the frame around each region. The ECBlocks say how the codewords split into
 * blocks.
 */
package com.google.zxing.datamatrix.decoder;

import com.google.zxing.FormatException;

/**
 * One of the 30 ECC 200 Data Matrix symbol sizes (ISO/IEC 16022): versions 1-24 are the square
 * sizes 10x10 to 144x144, versions 25-30 the rectangular sizes 8x18 to 16x48.
 */
public final class Version {
    /**
     * Listed in version-number order. The lookup scans this array and returns the first match,
     * which works because no two entries share the same rows and columns.
     */
    private static final Version[] VERSIONS = {
            // Square symbols: one data region up to 26x26, then 2x2, 4x4 and 6x6 regions.
            new Version(1, 10, 10, 8, 8, new ECBlocks(5, new ECB(1, 3))),
            new Version(2, 12, 12, 10, 10, new ECBlocks(7, new ECB(1, 5))),
            new Version(3, 14, 14, 12, 12, new ECBlocks(10, new ECB(1, 8))),
            new Version(4, 16, 16, 14, 14, new ECBlocks(12, new ECB(1, 12))),
            new Version(5, 18, 18, 16, 16, new ECBlocks(14, new ECB(1, 18))),
            new Version(6, 20, 20, 18, 18, new ECBlocks(18, new ECB(1, 22))),
            new Version(7, 22, 22, 20, 20, new ECBlocks(20, new ECB(1, 30))),
            new Version(8, 24, 24, 22, 22, new ECBlocks(24, new ECB(1, 36))),
            new Version(9, 26, 26, 24, 24, new ECBlocks(28, new ECB(1, 44))),
            new Version(10, 32, 32, 14, 14, new ECBlocks(36, new ECB(1, 62))),
            new Version(11, 36, 36, 16, 16, new ECBlocks(42, new ECB(1, 86))),
            new Version(12, 40, 40, 18, 18, new ECBlocks(48, new ECB(1, 114))),
            new Version(13, 44, 44, 20, 20, new ECBlocks(56, new ECB(1, 144))),
            new Version(14, 48, 48, 22, 22, new ECBlocks(68, new ECB(1, 174))),
            new Version(15, 52, 52, 24, 24, new ECBlocks(42, new ECB(2, 102))),
            new Version(16, 64, 64, 14, 14, new ECBlocks(56, new ECB(2, 140))),
            new Version(17, 72, 72, 16, 16, new ECBlocks(36, new ECB(4, 92))),
            new Version(18, 80, 80, 18, 18, new ECBlocks(48, new ECB(4, 114))),
            new Version(19, 88, 88, 20, 20, new ECBlocks(56, new ECB(4, 144))),
            new Version(20, 96, 96, 22, 22, new ECBlocks(68, new ECB(4, 174))),
            new Version(21, 104, 104, 24, 24, new ECBlocks(56, new ECB(6, 136))),
            new Version(22, 120, 120, 18, 18, new ECBlocks(68, new ECB(6, 175))),
            new Version(23, 132, 132, 20, 20, new ECBlocks(62, new ECB(8, 163))),
            // 144x144 has 8 blocks of 156 data codewords and 2 of 155.
            new Version(24, 144, 144, 22, 22, new ECBlocks(62, new ECB(8, 156), new ECB(2, 155))),
            // Rectangular symbols: one data region, or two side by side.
            new Version(25, 8, 18, 6, 16, new ECBlocks(7, new ECB(1, 5))),
            new Version(26, 8, 32, 6, 14, new ECBlocks(11, new ECB(1, 10))),
            new Version(27, 12, 26, 10, 24, new ECBlocks(14, new ECB(1, 16))),
            new Version(28, 12, 36, 10, 16, new ECBlocks(18, new ECB(1, 22))),
            new Version(29, 16, 36, 14, 16, new ECBlocks(24, new ECB(1, 32))),
            new Version(30, 16, 48, 14, 22, new ECBlocks(28, new ECB(1, 49)))
    };

    private final int versionNumber;
    final int symbolSizeRows;
    final int symbolSizeColumns;
    /**
     * These are the size of one region, not of all data. For version 10, 32/(14+2) gives 2 regions
     * each way, so the mapping grid is 28x28.
     */
    final int dataRegionSizeRows;
    final int dataRegionSizeColumns;
    /**
     * Shared by reference with the table entry; getECBlocks hands out this same object.
     */
    private final ECBlocks ecBlocks;
    private final int totalCodewords;

    private Version(int versionNumber, int symbolSizeRows, int symbolSizeColumns, int dataRegionSizeRows,
                    int dataRegionSizeColumns, ECBlocks ecBlocks) {
        this.versionNumber = versionNumber;
        this.symbolSizeRows = symbolSizeRows;
        this.symbolSizeColumns = symbolSizeColumns;
        this.dataRegionSizeRows = dataRegionSizeRows;
        this.dataRegionSizeColumns = dataRegionSizeColumns;
        this.ecBlocks = ecBlocks;
        // Each ECB group adds count times (data plus EC codewords). Version 1 gives 1*(3+5) = 8.
        // Version 24 gives 8*(156+62) + 2*(155+62) = 1744 + 434 = 2178.
        int total = 0;
        for (ECB ecBlock : ecBlocks.ecBlocks) {
            total += ecBlock.count * (ecBlock.dataCodewords + ecBlocks.ecCodewords);
        }
        this.totalCodewords = total;
    }

    public int getVersionNumber() {
        return this.versionNumber;
    }

    public int getTotalCodewords() {
        return this.totalCodewords;
    }

    ECBlocks getECBlocks() {
        return this.ecBlocks;
    }

    /**
     * Throws FormatException if no symbol size has these dimensions.
     */
    static Version getVersionForDimensions(int numRows, int numColumns) throws FormatException {
        // Rows are compared with rows and columns with columns, so the order of arguments matters.
        // A rectangular 8x18 symbol passed as 18 rows by 8 columns matches nothing.
        for (Version version : VERSIONS) {
            if (version.symbolSizeRows == numRows && version.symbolSizeColumns == numColumns) {
                return version;
            }
        }
        // Reached for any size not in the table, including a square size between two listed ones,
        // such as 28x28.
        throw FormatException.getFormatInstance();
    }

    /**
     * The error correction layout: every block has ecCodewords EC codewords; ecBlocks gives how many
     * blocks have how many data codewords.
     */
    static final class ECBlocks {
        /**
         * Every block has the same number of EC codewords; only the number of data codewords
         * differs between ECB groups.
         */
        final int ecCodewords;
        /**
         * The varargs array is stored as given. A version with mixed block sizes, such as 144x144,
         * passes two entries.
         */
        final ECB[] ecBlocks;

        ECBlocks(int ecCodewords, ECB... ecBlocks) {
            this.ecCodewords = ecCodewords;
            this.ecBlocks = ecBlocks;
        }
    }

    /**
     * count blocks of dataCodewords data codewords each.
     */
    static final class ECB {
        /**
         * The number of blocks in this group; the constructor multiplies it by the per-block
         * codeword total.
         */
        final int count;
        final int dataCodewords;

        ECB(int count, int dataCodewords) {
            this.count = count;
            this.dataCodewords = dataCodewords;
        }
    }
}
