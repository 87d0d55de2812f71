package com.belvalor.pcmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.ReaderException;

import org.junit.Test;

/** QrFrame on luminance frames made from a QR image of a pairing link (Camera.image, ZXing's encoder). */
public class QrFrameTest {
    static final String LINK = "https://app.example/pair?code=482913&pc=9f86d081884c7d659a2feaa0c55ad015&server=aureolin&name=Office";

    @Test(timeout = 10_000)
    public void cleanFrameGivesTheLinkAndTheCodesCorners() throws Exception {
        QrFrame found = QrFrame.decode(Camera.image(LINK, 640, 480, 150, 90, 300, 0), 640, 480, false);
        assertEquals(LINK, found.text);
        // The grid's outer corners, top-left first and clockwise, where the encoder drew them.
        int[] box = Camera.code(LINK, 300).getEnclosingRectangle();
        float left = 150 + box[0], top = 90 + box[1], right = left + box[2], bottom = top + box[3];
        float[] expected = {left, top, right, top, right, bottom, left, bottom};
        for (int i = 0; i < 8; i++) assertEquals("corner value " + i, expected[i], found.corners[i], 2f);
    }

    @Test(timeout = 10_000)
    public void rotatedFrameStartsAtTheCodesOwnTopLeft() throws Exception {
        QrFrame found = QrFrame.decode(Camera.image(LINK, 640, 480, 150, 90, 300, 1), 640, 480, false);
        assertEquals(LINK, found.text);
        // Turned clockwise, the code's top-left corner sits at the image's top-right.
        int[] box = Camera.code(LINK, 300).getEnclosingRectangle();
        assertEquals(150 + 300 - box[1], found.corners[0], 2f);
        assertEquals(90 + box[0], found.corners[1], 2f);
    }

    @Test(timeout = 10_000)
    public void invertedFrameNeedsTheNegativeFlag() throws Exception {
        byte[] luma = Camera.image(LINK, 640, 480, 150, 90, 300, 0);
        for (int i = 0; i < luma.length; i++) luma[i] = (byte) (255 - (luma[i] & 0xFF));
        assertThrows(ReaderException.class, () -> QrFrame.decode(luma, 640, 480, false));
        assertEquals(LINK, QrFrame.decode(luma, 640, 480, true).text);
    }
}
