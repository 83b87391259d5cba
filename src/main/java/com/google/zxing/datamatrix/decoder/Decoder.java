/*
 * Reads a Data Matrix symbol's codewords from a BitMatrix, splits them into Reed-Solomon blocks,
 * corrects each block and passes the data bytes to DecodedBitStreamParser. decode walks the
 * parser's mapping matrix in diagonal placement order, with four corner patterns handled
 * separately, and fills one flat codeword array. It then de-interleaves that array into DataBlocks
 * using the version's error-correction layout. correctErrors fixes each block in place with the
 * shared rsDecoder. Checked exceptions from any step leave decode unchanged through sneakyThrow.
 */
package com.google.zxing.datamatrix.decoder;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

public final class Decoder {
    /**
     * One decoder over the Data Matrix GF(256) field, created with the instance and reused by
     * every correctErrors call.
     */
    public final ReedSolomonDecoder rsDecoder = new ReedSolomonDecoder(GenericGF.DATA_MATRIX_FIELD_256);

    public DecoderResult decode(BitMatrix bitMatrix) {
        try {
            BitMatrixParser parser = new BitMatrixParser(bitMatrix);
            Version version = parser.version;

            // Read the codewords in Data Matrix placement order, handling the four special corner cases.
            byte[] codewords = new byte[version.getTotalCodewords()];
            // The placement walk is bounded by the parser's mapping matrix, not by bitMatrix, so
            // every row and column test below uses these two sizes.
            int numRows = parser.mappingBitMatrix.getHeight();
            int numColumns = parser.mappingBitMatrix.getWidth();
            // The cursor starts at row 4, column 0. Each diagonal step moves it by (-2, +2) upward
            // or (+2, -2) downward.
            int row = 4;
            int column = 0;
            int resultOffset = 0;
            // Each corner pattern may be read at most once. The cursor can land on a trigger
            // position again, and these flags stop a second read.
            boolean corner1Read = false;
            boolean corner2Read = false;
            boolean corner3Read = false;
            boolean corner4Read = false;
            do {
                // Corner 1 fires when the cursor has just run off the bottom at column 0. Its
                // eight modules come from the bottom-left and right edges, packed most significant
                // bit first: the first module read ends up as bit 7 after the seven shifts.
                if (row == numRows && column == 0 && !corner1Read) {
                    int currentByte = parser.readModule(numRows - 1, 0, numRows, numColumns) ? 1 : 0;
                    currentByte = (currentByte << 1) | (parser.readModule(numRows - 1, 1, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(numRows - 1, 2, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(0, numColumns - 2, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(0, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(1, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(2, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(3, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    codewords[resultOffset++] = (byte) currentByte;
                    // After a corner codeword, the cursor takes one ordinary upward diagonal step,
                    // just as after a normal codeword.
                    row -= 2;
                    column += 2;
                    corner1Read = true;
                } else if (row == numRows - 2 && column == 0 && (numColumns & 3) != 0 && !corner2Read) {
                    int currentByte = parser.readModule(numRows - 3, 0, numRows, numColumns) ? 1 : 0;
                    currentByte = (currentByte << 1) | (parser.readModule(numRows - 2, 0, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(numRows - 1, 0, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(0, numColumns - 4, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(0, numColumns - 3, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(0, numColumns - 2, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(0, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(1, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    codewords[resultOffset++] = (byte) currentByte;
                    row -= 2;
                    column += 2;
                    corner2Read = true;
                } else if (row == numRows + 4 && column == 2 && (numColumns & 7) == 0 && !corner3Read) {
                    int currentByte = parser.readModule(numRows - 1, 0, numRows, numColumns) ? 1 : 0;
                    currentByte = (currentByte << 1) | (parser.readModule(numRows - 1, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(0, numColumns - 3, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(0, numColumns - 2, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(0, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(1, numColumns - 3, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(1, numColumns - 2, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(1, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    codewords[resultOffset++] = (byte) currentByte;
                    row -= 2;
                    column += 2;
                    corner3Read = true;
                } else if (row == numRows - 2 && column == 0 && (numColumns & 7) == 4 && !corner4Read) {
                    int currentByte = parser.readModule(numRows - 3, 0, numRows, numColumns) ? 1 : 0;
                    currentByte = (currentByte << 1) | (parser.readModule(numRows - 2, 0, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(numRows - 1, 0, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(0, numColumns - 2, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(0, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(1, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(2, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    currentByte = (currentByte << 1) | (parser.readModule(3, numColumns - 1, numRows, numColumns) ? 1 : 0);
                    codewords[resultOffset++] = (byte) currentByte;
                    row -= 2;
                    column += 2;
                    corner4Read = true;
                } else {
                    // Sweep upward diagonally
                    do {
                        // A codeword is taken only when the cursor is inside the matrix and
                        // readMappingMatrix has no mark at that position. readUtah assembles eight
                        // modules around (row, column) into one value.
                        if (row < numRows && column >= 0 && !parser.readMappingMatrix.get(column, row)) {
                            codewords[resultOffset++] = (byte) parser.readUtah(row, column, numRows, numColumns);
                        }
                        row -= 2;
                        column += 2;
                    } while (row >= 0 && column < numColumns);
                    // The upward sweep ends one step past the edge. Moving by (+1, +3) places the
                    // cursor at the start of the downward sweep.
                    row += 1;
                    column += 3;

                    // Sweep downward diagonally
                    do {
                        if (row >= 0 && column < numColumns && !parser.readMappingMatrix.get(column, row)) {
                            codewords[resultOffset++] = (byte) parser.readUtah(row, column, numRows, numColumns);
                        }
                        row += 2;
                        column -= 2;
                    } while (row < numRows && column >= 0);
                    // Moving by (+3, +1) places the cursor at the start of the next upward sweep.
                    row += 3;
                    column += 1;
                }
            } while (row < numRows || column < numColumns);
            // The walk must produce exactly the version's total codeword count, otherwise the
            // symbol is rejected as malformed.
            if (resultOffset != version.getTotalCodewords()) {
                throw FormatException.getFormatInstance();
            }

            // Split the interleaved codewords into their data blocks.
            Version.ECBlocks ecBlocks = version.getECBlocks();
            // Each ECB contributes count blocks with the same number of data codewords.
            // ecCodewords is one value shared by every block.
            Version.ECB[] ecBlockArray = ecBlocks.ecBlocks;
            int totalBlocks = 0;
            for (Version.ECB ecBlock : ecBlockArray) {
                totalBlocks += ecBlock.count;
            }
            DataBlock[] dataBlocks = new DataBlock[totalBlocks];
            int numResultBlocks = 0;
            for (Version.ECB ecBlock : ecBlockArray) {
                for (int i = 0; i < ecBlock.count; i++) {
                    int numBlockDataCodewords = ecBlock.dataCodewords;
                    int numBlockCodewords = ecBlocks.ecCodewords + numBlockDataCodewords;
                    // Each block buffer holds its data codewords followed by its error-correction
                    // codewords.
                    dataBlocks[numResultBlocks++] = new DataBlock(numBlockDataCodewords, new byte[numBlockCodewords]);
                }
            }
            // Block 0 is taken as a longer block. Shorter blocks hold one data codeword less. For
            // example, a 20-codeword block with 14 EC codewords gives 6 and 5.
            int longerBlocksNumDataCodewords = dataBlocks[0].codewords.length - ecBlocks.ecCodewords;
            int shorterBlocksNumDataCodewords = longerBlocksNumDataCodewords - 1;
            int rawCodewordsOffset = 0;
            // The shared data prefix is interleaved round-robin, so codeword i of block j sits at
            // raw index i * numResultBlocks + j.
            for (int i = 0; i < shorterBlocksNumDataCodewords; i++) {
                for (int j = 0; j < numResultBlocks; j++) {
                    dataBlocks[j].codewords[i] = codewords[rawCodewordsOffset++];
                }
            }
            // Version 24 (144x144) has 8 longer blocks and a shifted error correction layout
            boolean specialVersion = version.getVersionNumber() == 24;
            // In version 24 only the first 8 blocks receive the extra data codeword. In every
            // other version all blocks receive it.
            int numLongerBlocks = specialVersion ? 8 : numResultBlocks;
            for (int j = 0; j < numLongerBlocks; j++) {
                dataBlocks[j].codewords[shorterBlocksNumDataCodewords] = codewords[rawCodewordsOffset++];
            }
            int max = dataBlocks[0].codewords.length;
            for (int i = longerBlocksNumDataCodewords; i < max; i++) {
                for (int j = 0; j < numResultBlocks; j++) {
                    // EC codewords are also interleaved round-robin. In version 24 the block order
                    // is rotated by 8, and blocks past index 7 store at i - 1 because their data
                    // part is one codeword shorter. With 10 blocks, j = 0 writes block 8 at i - 1
                    // and j = 2 writes block 0 at i.
                    int jOffset = specialVersion ? (j + 8) % numResultBlocks : j;
                    int iOffset = specialVersion && jOffset > 7 ? i - 1 : i;
                    dataBlocks[jOffset].codewords[iOffset] = codewords[rawCodewordsOffset++];
                }
            }
            // Every raw codeword must be assigned to exactly one block slot.
            if (rawCodewordsOffset != codewords.length) {
                throw new IllegalArgumentException();
            }

            int totalBytes = 0;
            for (DataBlock block : dataBlocks) {
                totalBytes += block.numDataCodewords;
            }
            byte[] resultBytes = new byte[totalBytes];
            int length = dataBlocks.length;
            for (int j = 0; j < length; j++) {
                DataBlock dataBlock = dataBlocks[j];
                byte[] codewordBytes = dataBlock.codewords;
                int numDataCodewords = dataBlock.numDataCodewords;
                // Blocks are corrected in place before their data is copied out. A failure
                // surfaces as ChecksumException and ends decoding.
                correctErrors(codewordBytes, numDataCodewords);
                for (int i2 = 0; i2 < numDataCodewords; i2++) {
                    // Data codewords are re-interleaved across blocks. With 2 blocks, block 0
                    // fills indices 0, 2, 4 and block 1 fills 1, 3, 5.
                    resultBytes[(i2 * length) + j] = codewordBytes[i2];
                }
            }
            return DecodedBitStreamParser.decode(resultBytes);
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally. The throw keyword only satisfies the compiler,
            // and the original exception type reaches the caller.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Widens the block to unsigned ints, lets Reed-Solomon correct them using length minus
     * numDataCodewords EC symbols, and writes back only the data part. For example, 20 codewords
     * with 6 data gives 14 EC symbols. EC bytes in the array are left as read.
     */
    private void correctErrors(byte[] codewordBytes, int numDataCodewords) throws ChecksumException {
        int i;
        int numCodewords = codewordBytes.length;
        int[] codewordsInts = new int[numCodewords];
        for (i = 0; i < numCodewords; i++) {
            // Masking with 255 turns a negative byte such as (byte) -1 into 255, the range the
            // GF(256) decoder expects.
            codewordsInts[i] = codewordBytes[i] & 255;
        }
        try {
            this.rsDecoder.decode(codewordsInts, codewordBytes.length - numDataCodewords);
            for (i = 0; i < numDataCodewords; i++) {
                codewordBytes[i] = (byte) codewordsInts[i];
            }
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through unchecked. The
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
