/*
 * Pairs a block's codeword bytes with a count of how many of them, from the start, are data. The
 * array is stored as passed in, not copied.
 */
package com.google.zxing.datamatrix.decoder;

/**
 * One error correction block: its data codewords followed by its EC codewords.
 */
final class DataBlock {
    final int numDataCodewords;
    final byte[] codewords;

    DataBlock(int numDataCodewords, byte[] codewords) {
        this.numDataCodewords = numDataCodewords;
        this.codewords = codewords;
    }
}
