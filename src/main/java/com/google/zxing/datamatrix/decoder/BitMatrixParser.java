/*
 * Turns a sampled Data Matrix symbol into a grid of its data modules, then reads single modules
 * and 8-bit codewords from that grid. The constructor picks the Version from the symbol's height
 * and width. It then strips the one-module frame around each data region into mappingBitMatrix and
 * allocates readMappingMatrix at the same size. readUtah builds a codeword from eight readModule
 * calls. readModule records every module it touches in readMappingMatrix, so after a pass that
 * matrix shows which modules were visited.
 */
package com.google.zxing.datamatrix.decoder;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;

/**
 * Holds a Data Matrix symbol (one module per bit) with its finder patterns and alignment patterns
 * removed, and reads modules and codewords off it in placement order.
 */
final class BitMatrixParser {
    final Version version;
    /**
     * The data regions of the symbol joined into one grid, without the finder and clock patterns.
     */
    final BitMatrix mappingBitMatrix;
    /**
     * Marks each module of mappingBitMatrix that has been read.
     */
    final BitMatrix readMappingMatrix;

    /**
     * Throws FormatException if the matrix is not the size of a Data Matrix symbol.
     */
    BitMatrixParser(BitMatrix bitMatrix) throws FormatException {
        // The version must be set first, because extractDataRegion reads the region and symbol
        // sizes from this.version. An unknown size throws here, before any extraction.
        this.version = Version.getVersionForDimensions(bitMatrix.getHeight(), bitMatrix.getWidth());
        this.mappingBitMatrix = extractDataRegion(bitMatrix);
        // Sized from the extracted grid rather than the input, so a mark at any mapping coordinate
        // is in range.
        this.readMappingMatrix = new BitMatrix(this.mappingBitMatrix.getWidth(), this.mappingBitMatrix.getHeight());
    }

    private BitMatrix extractDataRegion(BitMatrix bitMatrix) {
        int regionRows = this.version.dataRegionSizeRows;
        int regionColumns = this.version.dataRegionSizeColumns;
        // Each data region is framed by one module on every side: the solid finder on its left and
        // bottom, the clock track on its top and right.
        int numRegionRows = this.version.symbolSizeRows / (regionRows + 2);
        int numRegionColumns = this.version.symbolSizeColumns / (regionColumns + 2);
        BitMatrix result = new BitMatrix(numRegionColumns * regionColumns, numRegionRows * regionRows);
        for (int regionRow = 0; regionRow < numRegionRows; regionRow++) {
            for (int regionColumn = 0; regionColumn < numRegionColumns; regionColumn++) {
                for (int i = 0; i < regionRows; i++) {
                    // Worked example for version 10 (32x32 with 14x14 regions): numRegionRows is
                    // 32/16 = 2. For regionRow 1 and i 0, symbolRow is 16+1 = 17 and mappingRow is
                    // 14, which skips the two frame modules between the regions.
                    int symbolRow = regionRow * (regionRows + 2) + 1 + i;
                    int mappingRow = regionRow * regionRows + i;
                    for (int j = 0; j < regionColumns; j++) {
                        int symbolColumn = regionColumn * (regionColumns + 2) + 1 + j;
                        if (bitMatrix.get(symbolColumn, symbolRow)) {
                            result.set(regionColumn * regionColumns + j, mappingRow);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads one module of the mapping matrix and marks it read. A negative row or column wraps
     * around to the other side of the grid, shifted as the placement rules of ISO/IEC 16022 require.
     */
    boolean readModule(int row, int column, int numRows, int numColumns) {
        if (row < 0) {
            row += numRows;
            // Worked example: for numRows 10, (10+4)&7 is 6, so a row of -1 becomes 9 and the
            // column moves 2 to the left. For numRows 8 the shift is 0.
            column += 4 - ((numRows + 4) & 7);
        }
        if (column < 0) {
            column += numColumns;
            row += 4 - ((numColumns + 4) & 7);
        }
        // The module is marked as read whatever its value, so the read matrix records coverage,
        // not content.
        this.readMappingMatrix.set(column, row);
        return this.mappingBitMatrix.get(column, row);
    }

    /**
     * Reads the 8 modules of the standard codeword shape whose last (least significant) module is
     * at row, column; the most significant bit is two rows up and two columns left.
     */
    int readUtah(int row, int column, int numRows, int numColumns) {
        int[][] offsets = {{-2, -2}, {-2, -1}, {-1, -2}, {-1, -1}, {-1, 0}, {0, -2}, {0, -1}, {0, 0}};
        int currentByte = 0;
        for (int[] offset : offsets) {
            // Each step shifts the earlier bits left, so the first offset read ends up as bit 7
            // and the last as bit 0. For example, modules 1,0,0,0,0,0,0,1 give 0x81.
            currentByte = (currentByte << 1)
                    | (readModule(row + offset[0], column + offset[1], numRows, numColumns) ? 1 : 0);
        }
        return currentByte;
    }
}
