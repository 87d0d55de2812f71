package com.belvalor.pcmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** QrFrame on luminance frames made from a QR image of a pairing link (ZXing's encoder). */
public class QrFrameTest {
    static final String LINK = "https://app.example/pair?code=482913&pc=9f86d081884c7d659a2feaa0c55ad015&server=aureolin&name=Office";

    /**
     * A width x height luminance frame (one byte a pixel, light background) with a QR image of
     * text, size pixels square, drawn at left, top; quarterTurns turns it clockwise in place.
     */
    static byte[] frame(String text, int width, int height, int left, int top, int size, int quarterTurns) throws WriterException {
        BitMatrix qr = code(text, size);
        byte[] luma = new byte[width * height];
        Arrays.fill(luma, (byte) 0xD8);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (!qr.get(x, y)) continue;
                int u = x, v = y;
                for (int turn = 0; turn < quarterTurns; turn++) { int t = u; u = size - 1 - v; v = t; }
                luma[(top + v) * width + left + u] = 0x22;
            }
        }
        return luma;
    }

    static BitMatrix code(String text, int size) throws WriterException {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.MARGIN, 0));
    }

    @Test(timeout = 10_000)
    public void cleanFrameGivesTheLinkAndTheCodesCorners() throws Exception {
        QrFrame found = QrFrame.decode(frame(LINK, 640, 480, 150, 90, 300, 0), 640, 480, false);
        assertEquals(LINK, found.text);
        // The grid's outer corners, top-left first and clockwise, where the encoder drew them.
        int[] box = code(LINK, 300).getEnclosingRectangle();
        float left = 150 + box[0], top = 90 + box[1], right = left + box[2], bottom = top + box[3];
        float[] expected = {left, top, right, top, right, bottom, left, bottom};
        for (int i = 0; i < 8; i++) assertEquals("corner value " + i, expected[i], found.corners[i], 2f);
    }

    @Test(timeout = 10_000)
    public void rotatedFrameStartsAtTheCodesOwnTopLeft() throws Exception {
        QrFrame found = QrFrame.decode(frame(LINK, 640, 480, 150, 90, 300, 1), 640, 480, false);
        assertEquals(LINK, found.text);
        // Turned clockwise, the code's top-left corner sits at the image's top-right.
        int[] box = code(LINK, 300).getEnclosingRectangle();
        assertEquals(150 + 300 - box[1], found.corners[0], 2f);
        assertEquals(90 + box[0], found.corners[1], 2f);
    }

    @Test(timeout = 10_000)
    public void invertedFrameNeedsTheNegativeFlag() throws Exception {
        byte[] luma = frame(LINK, 640, 480, 150, 90, 300, 0);
        for (int i = 0; i < luma.length; i++) luma[i] = (byte) (255 - (luma[i] & 0xFF));
        assertThrows(ReaderException.class, () -> QrFrame.decode(luma, 640, 480, false));
        assertEquals(LINK, QrFrame.decode(luma, 640, 480, true).text);
    }
}
