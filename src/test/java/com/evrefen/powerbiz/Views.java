/*
 * Helpers the screen tests share, each working through the same Host, which steps the looper while
 * they wait. openList and addCard write through the app's own SessionStore and MultipartUploader,
 * so the member and the cards reach the activity and the server as the app itself would send them.
 * The gestures and searches look only at views that are visible.
 */
package com.evrefen.powerbiz;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.client.MultipartUploader;
import app.client.SessionStore;

import stubs.Host;

/**
 * Finds a shown view by its text, as a user finds a button; pulls a screen down to refresh it; opens the card list
 * for a member; adds a card on the server as the list posts it; makes a picture.
 */
final class Views
{
    /**
     * Depth-first search from root. It returns the first visible TextView (buttons included) whose
     * whole text equals text. A view that is not VISIBLE hides its whole subtree, and null means
     * nothing matched.
     */
    static View withText(View root, String text)
    {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A finger pulls the refresh layout down from its top and lets go; the screen then draws its frames at the clock's
     * time (Robolectric draws none of its own) so that the spinner's animation runs to its end, where the refresh starts.
     */
    static void pull(Host host, View swipe)
    {
        // The drag goes down at y 20, then moves every 40 px from 40 to 600, each move stamped y
        // ms after the down, then lifts at 600 after 700 ms, all at x 100.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        // An off-screen canvas the size of the layout gives draw() a target. createBitmap throws
        // on a zero width or height, so the layout must already be measured.
        Canvas frame = new Canvas(Bitmap.createBitmap(swipe.getWidth(), swipe.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++)
        {
            // The view takes its drawing time from the private mDrawingTime of its attach info;
            // setting it to the clock before each draw lets the animation see time pass, and
            // host.run(20) moves the clock at least 20 ms per frame.
            ReflectionHelpers.setField(ReflectionHelpers.getField(swipe, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            swipe.draw(frame);
            host.run(20);
        }
    }

    /** Stores the member as the login does, and opens the list with its own intent. */
    static ActivityNCardList openList(Host host, String uid, String pid, String name)
    {
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        session.setValue("<USER_UID>", uid);
        session.setValue("<USER_PID>", pid);
        session.setValue("<USER_NAME>", name);
        ActivityNCardList list = (ActivityNCardList) host.open(new Intent(RuntimeEnvironment.getApplication(), ActivityNCardList.class));
        // Waits up to five seconds for the loading view to go, then 100 ms more so updates posted
        // after it also run.
        host.runUntil(() -> list.loadingView.getVisibility() == View.GONE, 5000);
        host.run(100);
        return list;
    }

    /** Adds a card through the server's insert, as the list posts it: member, share, image, then column/value pairs. */
    static void addCard(String mid, String share, File image, String... columns) throws Exception
    {
        ContentValues values = new ContentValues();
        values.put("mid", mid);
        values.put("share", share);
        // columns is read in pairs, name then value, such as ("name", "A", "company", "B"); an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columns.length; i += 2) values.put(columns[i], columns[i + 1]);
        ContentValues files = new ContentValues();
        // The picture goes under the file field image_real; with no image, the files stay empty
        // and the card is sent without one.
        if (image != null) files.put("image_real", image.getPath());
        new MultipartUploader().upload("https://server.example//ncard/req_ncard_insert.php", values, files);
    }

    static File jpeg(int color) throws Exception
    {
        // A 320 by 200 picture of one solid colour, saved as JPEG at quality 90. Every call writes
        // the same upload.jpg, so each call overwrites the last.
        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "upload.jpg");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs until the value is the one expected (or fails with both). */
    static void await(Host host, Object expected, Supplier<Object> actual)
    {
        try
        {
            // runUntil throws AssertionError on timeout. Comparing once more turns that into a
            // failure showing both values, or a pass if the value arrived at the last moment.
            host.runUntil(() -> expected.equals(actual.get()), 5000);
        }
        catch (AssertionError e)
        {
            assertEquals(expected, actual.get());
        }
    }
}
