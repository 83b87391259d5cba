/*
 * Each test builds a symbol with zxing's DataMatrixWriter and decodes it with the Decoder under
 * test. It then damages copies with flip and expects the text back after light damage, and a
 * ChecksumException or FormatException after heavy damage. The 144x144 case is rebuilt through
 * standard144 first, and a matrix of no valid size checks plain refusal.
 */
package com.google.zxing.datamatrix.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import org.junit.Test;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

/** The project's Data Matrix decoder, on symbols that zxing core's writer makes (one module per bit). */
public class DecoderTest {

    private static BitMatrix symbol(String text, SymbolShapeHint shape) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE, shape);
        // A width and height of 0 let the writer return the symbol at its natural size, without
        // scaling.
        return new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
    }

    /**
     * The 144x144 symbol as the standard lays it out. zxing's writer deals the error correction of
     * all ten blocks in plain order, where the standard starts the two shorter blocks' one position
     * early (zxing's own reader refuses the writer's 144x144 output too), so the writer's codewords
     * are dealt the standard's way and placed into the writer's finder and clock patterns.
     */
    private static BitMatrix standard144(String text) {
        BitMatrix symbol = symbol(text, SymbolShapeHint.FORCE_SQUARE);
        assertEquals(144, symbol.getWidth());
        // The codewords are recomputed from the same text so they can be rearranged; the writer's
        // matrix is kept only for its finder and clock patterns.
        String data = HighLevelEncoder.encodeHighLevel(text, SymbolShapeHint.FORCE_SQUARE, null, null);
        String full = ErrorCorrection.encodeECC200(data, SymbolInfo.lookup(data.length(), SymbolShapeHint.FORCE_SQUARE, null, null, true));
        char[] iso = full.toCharArray();
        for (int block = 0; block < 10; block++) {
            for (int e = 0; e < 62; e++) {
                // Blocks 0 to 7 carry 156 data codewords and blocks 8 and 9 carry 155, giving 1558
                // in total, followed by 620 error codewords (62 per block). The writer keeps error
                // codeword e of block b at 1558 + 10e + b. Here e = 0 lands at 1558 and 1559 for
                // blocks 8 and 9, and at 1560 to 1567 for blocks 0 to 7. This fills positions 1558
                // to 2177 exactly once.
                iso[(block < 8 ? 156 + e : 155 + e) * 10 + block] = full.charAt(1558 + e * 10 + block);
            }
        }
        // DefaultPlacement lays the codewords into the 132x132 data area, which has no finder or
        // clock modules.
        DefaultPlacement placement = new DefaultPlacement(new String(iso), 132, 132);
        placement.place();
        for (int r = 0; r < 132; r++) {
            for (int c = 0; c < 132; c++) {
                // The data area is six by six regions of 22 modules, and each region is framed by
                // one module on every side in the symbol. For example, column c = 22 lands at x =
                // 1*24 + 1 + 0 = 25.
                int x = c / 22 * 24 + 1 + c % 22;
                int y = r / 22 * 24 + 1 + r % 22;
                if (placement.getBit(c, r)) symbol.set(x, y); else symbol.unset(x, y);
            }
        }
        return symbol;
    }

    /** Flips count distinct modules inside the finder and clock patterns. */
    private static BitMatrix flip(BitMatrix symbol, int count) {
        BitMatrix damaged = symbol.clone();
        // Seeding with count makes each damage pattern repeatable from run to run.
        Random random = new Random(count);
        BitMatrix seen = new BitMatrix(symbol.getWidth(), symbol.getHeight());
        for (int flipped = 0; flipped < count; ) {
            // Coordinates skip the outermost row and column. seen stops a module from being
            // flipped twice and undoing itself. count must stay below (width-2)*(height-2), or the
            // loop never ends.
            int x = 1 + random.nextInt(symbol.getWidth() - 2);
            int y = 1 + random.nextInt(symbol.getHeight() - 2);
            if (!seen.get(x, y)) {
                seen.set(x, y);
                damaged.flip(x, y);
                flipped++;
            }
        }
        return damaged;
    }

    private static String decode(BitMatrix symbol) {
        return new Decoder().decode(symbol).getText();
    }

    private static void assertRefused(BitMatrix symbol) {
        try {
            decode(symbol);
            fail("a symbol past correction was read");
        } catch (Exception e) {
            // fail raises an AssertionError, which is not an Exception, so a symbol that decodes
            // still fails the test; any other exception is rethrown.
            if (!(e instanceof ChecksumException) && !(e instanceof FormatException)) throw e;
        }
    }

    @Test
    public void squareSymbolDecodesAndSurvivesAFewFlippedModules() {
        BitMatrix symbol = symbol("Crystobol payment 12345", SymbolShapeHint.FORCE_SQUARE);
        assertEquals("Crystobol payment 12345", decode(symbol));
        assertEquals("Crystobol payment 12345", decode(flip(symbol, 3)));
        // Flips a quarter of all modules, far past what error correction can repair.
        assertRefused(flip(symbol, symbol.getWidth() * symbol.getHeight() / 4));
    }

    @Test
    public void rectangularSymbolDecodes() {
        BitMatrix symbol = symbol("Hello 2024", SymbolShapeHint.FORCE_RECTANGLE);
        assertEquals(8, symbol.getHeight());
        assertEquals(32, symbol.getWidth());
        assertEquals("Hello 2024", decode(symbol));
        assertEquals("Hello 2024", decode(flip(symbol, 3)));
    }

    @Test
    public void largestSymbolWithItsSpecialInterleaving() {
        StringBuilder text = new StringBuilder();
        // The text grows to at least 1800 characters, enough to need the largest square symbol;
        // standard144 checks this through the width.
        for (int i = 0; text.length() < 1800; i++) text.append("Line ").append(i).append(": payment ref ").append(i * 7919 % 100000).append(". ");
        BitMatrix symbol = standard144(text.toString());
        assertEquals(text.toString(), decode(symbol));
        assertEquals(text.toString(), decode(flip(symbol, 200)));
        assertRefused(flip(symbol, symbol.getWidth() * symbol.getHeight() / 4));
    }

    @Test
    public void matrixOfNoSymbolSizeIsRefused() {
        // A 13x13 matrix matches no Data Matrix size.
        assertRefused(new BitMatrix(13, 13));
    }
}
