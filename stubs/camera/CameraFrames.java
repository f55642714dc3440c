package camera;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the device camera, which this machine lacks: it hands preview frames (grey-scale
 * luminance, one byte a pixel, as the Y plane of the camera's NV21 preview) to the screen that
 * opened it. What is in front of the lens is set with show(); each open() and show() delivers the
 * current frame on the main thread.
 */
public final class CameraFrames {

    public interface PreviewCallback {
        void onPreviewFrame(byte[] luminance, int width, int height);
    }

    private static PreviewCallback callback;
    private static byte[] frame;
    private static int frameWidth;
    private static int frameHeight;

    private CameraFrames() {
    }

    public static synchronized void open(PreviewCallback previewCallback) {
        callback = previewCallback;
        deliver();
    }

    public static synchronized void release() {
        callback = null;
    }

    public static synchronized void show(byte[] luminance, int width, int height) {
        frame = luminance;
        frameWidth = width;
        frameHeight = height;
        deliver();
    }

    private static void deliver() {
        final PreviewCallback target = callback;
        final byte[] data = frame;
        final int width = frameWidth;
        final int height = frameHeight;
        if (target != null && data != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onPreviewFrame(data, width, height));
        }
    }
}
