package com.belvalor.pcmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.ViewGroup;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The camera, a device: Robolectric's camera manager is given a back camera that CameraX can open,
 * and, as no frames come from it, a frame showing a QR code is handed to the open scanner's
 * analyzer as CameraX hands one over. Used by the start and by the scanner tests.
 */
final class Camera {
    private Camera() {}

    /** A back camera with the streams CameraX asks for. */
    static void backCamera(Activity activity) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(1920, 1080), new Size(640, 480), new Size(320, 240)}) {
            streams.addOutputSize(ImageFormat.PRIVATE, size).addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(0x21 /* BLOB */, size);
        }
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadowOf((CameraManager) activity.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** The scanner that PairScanner.scan put over the web view, or null. */
    static PairCameraView scanner(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof PairCameraView) return (PairCameraView) content.getChildAt(i);
        }
        return null;
    }

    /**
     * A width x height luminance frame (one byte a pixel, light background) with a QR image of
     * text, size pixels square, drawn at left, top; quarterTurns turns it clockwise in place.
     */
    static byte[] image(String text, int width, int height, int left, int top, int size, int quarterTurns) throws WriterException {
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

    /**
     * Hands the scanner's analyzer one camera frame, as CameraX does: a 640x480 luminance plane
     * with rows padded to rowStride, cropped by the viewport to x 40..600, with the QR image of
     * text in the crop. Returns whether the frame was closed.
     */
    static boolean frame(PairCameraView scanner, String text, int pixelStride) throws Exception {
        int width = 640, height = 480, rowStride = width * pixelStride + 16;
        byte[] luma = image(text, width, height, 170, 90, 300, 0);
        ByteBuffer buffer = ByteBuffer.allocate(rowStride * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) buffer.put(y * rowStride + x * pixelStride, luma[y * width + x]);
        }
        boolean[] closed = {false};
        ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
        ImageInfo info = new ImageInfo() {
            @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
            @Override public long getTimestamp() { return 0; }
            @Override public int getRotationDegrees() { return 90; }
            @Override public void populateExifData(ExifData.Builder exif) {}
        };
        Rect[] crop = {new Rect(40, 0, 600, 480)};
        ImageProxy image = new ImageProxy() {
            @Override public void close() { closed[0] = true; }
            @Override public Rect getCropRect() { return crop[0]; }
            @Override public void setCropRect(Rect rect) { crop[0] = rect; }
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getHeight() { return height; }
            @Override public int getWidth() { return width; }
            @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] {plane}; }
            @Override public ImageInfo getImageInfo() { return info; }
            @Override public android.media.Image getImage() { return null; }
        };
        // The analyzer that scan gives CameraX's ImageAnalysis (this::analyze).
        Method analyze = PairCameraView.class.getDeclaredMethod("analyze", ImageProxy.class);
        analyze.setAccessible(true);
        analyze.invoke(scanner, image);
        return closed[0];
    }
}
