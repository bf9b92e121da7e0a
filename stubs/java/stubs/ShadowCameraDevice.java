/*
 * Draws preview frames and pictures from the test's scene bitmap; frame() drives the camera that
 * open last recorded.
 */
package stubs;

// Stand-in for the phone's camera where Robolectric's ShadowCamera stops short of the device: the
// scene in front of the lens (drawn by the test, as the sensor sees it), preview frames of it in
// the sensor's NV21 format, and the picture taken of it as a JPEG at the picture size the app set,
// handed to the shutter and picture callbacks later on the main looper, as a device does (Robolectric
// calls them at once, with no data). Yuv stands in for the phone's JPEG encoder of NV21 frames
// (YuvImage's native part, which Robolectric lacks). Tests name both in @Config(shadows).

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera
{
    /** What is in front of the lens, as the (landscape) sensor sees it. */
    public static Bitmap scene;
    /** The camera the app opened last. */
    public static Camera opened;

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open()
    {
        // Always opens camera 0 and never gives null, unlike Android, where open() picks the first
        // back-facing camera and gives null when there is none.
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId)
    {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    /** The opened camera hands its preview callback a frame of the scene, at the preview size. */
    public static void frame()
    {
        Camera.Size size = opened.getParameters().getPreviewSize();
        Bitmap frame = Bitmap.createScaledBitmap(scene, size.width, size.height, true);
        int w = size.width, h = size.height;
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int c = argb[y * w + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                nv21[y * w + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0)
                {
                    int uv = w * h + (y / 2) * w + x;
                    nv21[uv] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    nv21[uv + 1] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        ((ShadowCameraDevice) Shadow.extract(opened)).invokePreviewCallback(nv21);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
    {
        Camera.Size size = camera.getParameters().getPictureSize();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Ignores the parameters' JPEG quality and rotation and never calls the raw callback,
        // unlike Android, which applies both and calls raw; the preview is also left running.
        Bitmap.createScaledBitmap(scene, size.width, size.height, true).compress(Bitmap.CompressFormat.JPEG, 95, picture);
        Handler device = new Handler(Looper.getMainLooper());
        if (shutter != null) device.post(shutter::onShutter);
        if (jpeg != null) device.post(() -> jpeg.onPictureTaken(picture.toByteArray(), camera));
    }

    private static int clamp(int v)
    {
        return Math.max(0, Math.min(255, v));
    }

    /** The phone's JPEG encoder of NV21 frames (the rectangle YuvImage asks for). */
    @Implements(YuvImage.class)
    public static class Yuv
    {
        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                int[] strides, int quality, OutputStream stream, byte[] tempStorage)
        {
            // YUY2 gives false here, unlike Android's YuvImage, which encodes both NV21 and YUY2.
            if (format != ImageFormat.NV21) return false;
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    int luma = (yuv[offsets[0] + y * strides[0] + x] & 0xff) - 16;
                    int uv = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
                    int v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
                    argb[y * width + x] = Color.rgb(clamp((298 * luma + 409 * v + 128) >> 8),
                            clamp((298 * luma - 100 * u - 208 * v + 128) >> 8), clamp((298 * luma + 516 * u + 128) >> 8));
                }
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }
}
