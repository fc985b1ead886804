/*
 * Checks AztecWriter against zxing's own Aztec encoder and reader. One test compares every pixel
 * of a 100 by 80 output with the encoder's matrix, scaled by a whole factor and centred, and then
 * reads the text back. The other test covers the character-set, error-correction and layer hints,
 * a requested size smaller than the code, and rejection of other barcode formats.
 */
package aztec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class AztecWriterTest {
    private static final AztecWriter WRITER = new AztecWriter();

    private static String decode(BitMatrix m) throws Exception {
        int w = m.getWidth(), h = m.getHeight();
        int[] px = new int[w * h];
        // Set modules become opaque black and clear ones become -1, which is opaque white, so the
        // reader sees dark modules on a light background.
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % w, i / w) ? 0xFF000000 : -1;
        return new AztecReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    private static BitMatrix encode(String text, int size, EncodeHintType key, Object value) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(key, value);
        return WRITER.encode(text, BarcodeFormat.AZTEC, size, size, hints);
    }

    @Test
    public void encodesScaledCentredAndDecodesBack() throws Exception {
        BitMatrix m = WRITER.encode("HELLO AZTEC", BarcodeFormat.AZTEC, 100, 80, null);
        // The reference matrix uses 33 percent error correction and 0 layers, which zxing's
        // encoder treats as choosing the layer count automatically.
        BitMatrix code = Encoder.encode("HELLO AZTEC".getBytes(ISO_8859_1), 33, 0).getMatrix();
        // The scale is the largest whole factor that fits both sides, and the leftover space is
        // split evenly as margins on each axis.
        int n = code.getWidth(), s = Math.min(100 / n, 80 / n), left = (100 - n * s) / 2, top = (80 - n * s) / 2;
        assertEquals(100, m.getWidth());
        assertEquals(80, m.getHeight());
        assertTrue(s > 1);
        for (int y = 0; y < 80; y++)
            for (int x = 0; x < 100; x++) {
                // floorDiv keeps pixels in the left or top margin negative, so they count as
                // outside instead of truncating to module 0.
                int cx = Math.floorDiv(x - left, s), cy = Math.floorDiv(y - top, s);
                boolean inside = cx >= 0 && cy >= 0 && cx < n && cy < n;
                assertEquals(inside && code.get(cx, cy), m.get(x, y));
            }
        assertEquals("HELLO AZTEC", decode(m));
    }

    @Test
    public void hintsAndErrors() throws Exception {
        // With the UTF-8 hint, characters outside Latin-1 survive encoding and decoding.
        assertEquals("Olá, 世界", decode(encode("Olá, 世界", 200, EncodeHintType.CHARACTER_SET, "UTF-8")));

        // At 10x10 the code comes at its own size; ECC 50 needs more room for this text than the default 33.
        String t = "HELLO, AZTEC";
        BitMatrix plain = WRITER.encode(t, BarcodeFormat.AZTEC, 10, 10);
        assertEquals(Encoder.encode(t.getBytes(ISO_8859_1), 33, 0).getMatrix(), plain);
        BitMatrix ecc = encode(t, 10, EncodeHintType.ERROR_CORRECTION, "50");
        assertEquals(Encoder.encode(t.getBytes(ISO_8859_1), 50, 0).getMatrix(), ecc);
        assertEquals(15, plain.getWidth());
        assertEquals(19, ecc.getWidth());
        // Forcing 4 layers gives a 31-module code, larger than this text needs.
        BitMatrix layers = encode(t, 10, EncodeHintType.AZTEC_LAYERS, 4);
        assertEquals(Encoder.encode(t.getBytes(ISO_8859_1), 33, 4).getMatrix(), layers);
        assertEquals(31, layers.getWidth());

        assertThrows(IllegalArgumentException.class, () -> WRITER.encode("HELLO", BarcodeFormat.QR_CODE, 100, 100));
    }
}
