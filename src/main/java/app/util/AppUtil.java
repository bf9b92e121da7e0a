/*
 * Static helpers for screen metrics, unit conversion, toasts, the keyboard, files and bitmaps.
 * They share no state except the toast shown last. The bitmap helpers return null, false or 0
 * instead of throwing when decoding, memory or IO fails. saveCroppedJpeg chains the region decode,
 * rotateBitmap, saveBitmap and recycleBitmap into one capture-saving step.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.evrefen.powerbiz.ExScrollView;

import app.client.ScrollTouchListener;

/**
 * 앱 공통 도구 (화면 크기, 토스트, 키보드, 파일, 비트맵).
 */
public final class AppUtil
{
    /**
     * Only one toast is kept, so each showToast cancels the previous toast before showing the next
     * one.
     */
    public static Toast currentToast;

    /** 화면 크기(px): x = 폭, y = 높이. */
    public static Point getScreenSize(Context context)
    {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /** 화면의 짧은 변(px). */
    public static int getScreenShortSide(Context context)
    {
        Point size = getScreenSize(context);
        return Math.min(size.x, size.y);
    }

    public static int dpToPx(Context context, int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int spToPx(Context context, int sp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /** sample 이 widthPx 안에 들어가는 가장 큰 dp 글자 크기 (minDp 이상). */
    public static int fitTextSize(Context context, int minDp, int widthPx, String sample)
    {
        Paint paint = new Paint();
        // The search starts at minDp and only ever tests size + 1. The result is never below
        // minDp, even when minDp itself is too wide.
        int size = minDp;
        while (true)
        {
            paint.setTextSize(dpToPx(context, size + 1));
            // The first size whose next step overflows is returned. For example, with minDp 10 and
            // the 13 dp text wider than widthPx, the result is 12.
            if (paint.measureText(sample) > widthPx) return size;
            size++;
        }
    }

    /** 창 설정: 시스템 바 배경을 그리고 상태 바 색을 정한다 (content view 는 만들지 않는다). */
    public static void setupWindow(Activity activity)
    {
        // The status bar colour is applied only with this flag on and translucent status off, so
        // these two calls come before setStatusBarColor.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(Color.BLACK);
    }

    /** 짧은 토스트. gravity == -1 이면 아래쪽, yOffset(dp) 만큼 올린다. */
    public static void showToast(Context context, String message, int gravity, int yOffset)
    {
        if (currentToast != null) currentToast.cancel();
        currentToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Any gravity other than -1 leaves the toast at its default place. yOffset is converted
        // from dp, so 100 lifts the toast by 100 dp above the bottom.
        if (gravity == -1) currentToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dpToPx(context, yOffset));
        currentToast.show();
    }

    public static String safeString(String value)
    {
        // Both null and the literal text "null" become "", so callers can compare the result
        // without a null check.
        return value == null || value.equals("null") ? "" : value;
    }

    public static String formatPhone(String phone)
    {
        String formatted = PhoneNumberUtils.formatNumber(phone, "KR");
        // When the number can't be formatted for the KR region, the input comes back unchanged.
        return formatted == null ? phone : formatted;
    }

    public static void attachScrollTouch(ExScrollView scrollView, View view)
    {
        // With no scroll view, the view's touch listener is left as it was.
        if (scrollView != null) view.setOnTouchListener(new ScrollTouchListener(scrollView));
    }

    public static void setKeyboardVisible(Context context, View view, boolean show)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide branch needs the view to be attached, since it uses the view's window token.
        if (show) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        else imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean makeDirs(String dirPath)
    {
        File dir = new File(dirPath);
        // Returns true when the directory already exists or every missing parent was created. It
        // returns false when a file is in the way.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void deleteFile(String filePath)
    {
        // The delete result is dropped, so a missing file is not reported.
        new File(filePath).delete();
    }

    public static boolean fileExists(String path)
    {
        // A null path counts as missing, not as an error.
        return path != null && new File(path).exists();
    }

    public static void copyStream(InputStream in, String destPath) throws IOException
    {
        // The stream passed in is closed together with the output file, even when copying fails,
        // so callers must not reuse it.
        try (InputStream input = in; OutputStream out = new FileOutputStream(destPath))
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }

    /** 파일 복사: 1 = 완료, 0 = 실패. */
    public static int copyFile(String src, String dst)
    {
        try
        {
            copyStream(new FileInputStream(src), dst);
            return 1;
        }
        catch (IOException e)
        {
            // A missing source file also lands here, since FileNotFoundException is an
            // IOException.
            return 0;
        }
    }

    /** 이미지 파일의 {높이, 폭}. */
    public static int[] getImageSize(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and no pixels are allocated, so this is cheap even for large
        // camera images.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The order is height first, then width.
        return new int[] { options.outHeight, options.outWidth };
    }

    public static Bitmap loadBitmap(String path, int sampleSize)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sampleSize of 2 halves each side, for a quarter of the pixels.
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        }
        catch (Exception | OutOfMemoryError e)
        {
            // Running out of memory is caught too, so a null result covers both an unreadable file
            // and a bitmap too large to load.
            return null;
        }
    }

    public static void recycleBitmap(Bitmap bitmap)
    {
        // The check makes a second call harmless. saveCroppedJpeg relies on this when no rotation
        // leaves cut and turned as the same bitmap.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, int quality)
    {
        try (OutputStream out = new FileOutputStream(path))
        {
            // Always JPEG, whatever the path's extension. quality is the compressor's 0 to 100
            // value.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is on so rotated pixels are smoothed. The caller still owns the source bitmap
        // and must recycle it.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** 카메라 JPEG 를 잘라 회전하여 저장: 1 = 완료, 0 = 실패. */
    public static int saveCroppedJpeg(byte[] jpeg, Rect crop, int quality, String path, int rotation)
    {
        try
        {
            // Only the crop region of the encoded image is decoded, so the whole photo is never
            // held in memory. crop is in the JPEG's own pixel coordinates, before rotation.
            Bitmap cut = BitmapRegionDecoder.newInstance(jpeg, 0, jpeg.length, false).decodeRegion(crop, null);
            Bitmap turned = rotation == 0 ? cut : rotateBitmap(cut, rotation);
            boolean saved = saveBitmap(turned, path, quality);
            recycleBitmap(cut);
            // The save result is taken before recycling, so the bitmaps are freed whether or not
            // the write worked.
            recycleBitmap(turned);
            return saved ? 1 : 0;
        }
        catch (Exception | OutOfMemoryError e)
        {
            return 0;
        }
    }
}
