package stubs;

// Stand-in for the device's part in running the app (host: Robolectric): the user grants the
// permissions the manifest asks for, the launcher starts the launcher activity, the looper runs
// while the clock moves, and each activity the app asks for is started (and its result handed
// back to the one that asked for it), as Android would. Another app (the camera app, a picker) is
// not run: its intent is recorded, and answer() hands back what that app would return. home()
// is the user leaving the app with the home key. A new Host is a new process of the app: the app's
// singletons (database, folders, settings, engine, cache folder, FileProvider's roots) are dropped,
// so none still holds the files of an earlier test (Robolectric gives each test a fresh data folder
// but keeps statics), and its text and thumbnail sizes (DisplaySizes) are worked out anew; and the
// device has been up for a minute, as a phone is when someone starts an
// app (Robolectric's clock starts near zero, where "less than 500 ms since the last click" holds
// for the first click).

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public final class Host
{
    /** An activity on the task stack, with who started it and for which request code. */
    public static final class Entry
    {
        public final ActivityController<? extends Activity> controller;
        public final Entry caller;
        public final int requestCode;
        boolean paused;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode)
        {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    public final List<Entry> stack = new ArrayList<>();
    /** Intents for other apps (dialer, mail, chooser...): recorded, not started. */
    public final List<Intent> outside = new ArrayList<>();
    private IntentForResult lastOutside;
    private Entry lastOutsideCaller;

    public Host()
    {
        app.client.LocalDb.instance = null;
        app.client.AppStorage.instance = null;
        app.client.Preferences.instance = null;
        app.client.Preferences.prefs = null;
        com.brivilin.NCRLib.SmdtCnrKit.instance = null;
        app.client.CacheDir.cacheDirPath = null;
        app.client.DisplaySizes.photoThumbSize = app.client.DisplaySizes.ncardThumbSize = 0;
        app.client.DisplaySizes.textMaxSize = app.client.DisplaySizes.textMidSize = app.client.DisplaySizes.textMinSize = 0;
        try
        {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    public Host grantManifestPermissions() throws Exception
    {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        return this;
    }

    /** Starts the activity the manifest names as launcher, and runs until the screens settle. */
    public Activity launch()
    {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setComponent(new ComponentName(app.getPackageName(), info.activityInfo.name));
        start(main, null, -1);
        run(1500);
        return top();
    }

    /** Starts an activity of the app with its own intent, as another app or a shortcut would. */
    public Activity open(Intent intent)
    {
        start(intent, null, -1);
        run(300);
        return top();
    }

    public Activity top()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the looper for about this long (ms of real time; the device's clock moves 20 ms a step), starting and finishing activities. */
    public void run(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        do
        {
            step();
        }
        while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds, or fails after timeoutMillis. */
    public void runUntil(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; top = " + top());
            step();
        }
    }

    /** Runs until an activity of this class is on top. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntilTop(Class<T> type, long timeoutMillis)
    {
        runUntil(() -> type.isInstance(top()), timeoutMillis);
        return (T) top();
    }

    private void step()
    {
        try
        {
            Thread.sleep(5);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        IntentForResult started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null)
        {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ComponentName component = started.intent.getComponent();
            if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
            {
                outside.add(started.intent);
                lastOutside = started;
                lastOutsideCaller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                continue;
            }
            start(started.intent, stack.isEmpty() ? null : stack.get(stack.size() - 1), started.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) finish(entry);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Entry caller, int requestCode)
    {
        try
        {
            // Every intent for an app activity pushes a new entry. Intent flags and launch modes
            // such as clear-top or single-top are not read here, whereas Android honours them.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Entry previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (previous != null && !previous.paused)
            {
                previous.controller.pause();
                previous.paused = true;
            }
            Entry entry = new Entry(Robolectric.buildActivity(type, intent), caller, requestCode);
            stack.add(entry);
            entry.controller.setup();
            if (previous != null && !previous.controller.get().isFinishing())
            {
                previous.controller.stop();
                previous.stopped = true;
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void finish(Entry entry)
    {
        boolean wasTop = stack.get(stack.size() - 1) == entry;
        Activity activity = entry.controller.get();
        // Android hands back the result the activity had when it finished; later setResult calls
        // (from its onStop, say) no longer count.
        int resultCode = shadowOf(activity).getResultCode();
        Intent result = shadowOf(activity).getResultIntent();
        // Android pauses the finishing screen, then restarts the one below it, hands it the result
        // just before it resumes, and only then stops and destroys the finishing one. Here the
        // finishing screen is stopped and destroyed first, and the result arrives while the caller
        // is still stopped, before its restart.
        stack.remove(entry);
        if (!entry.paused) entry.controller.pause();
        if (!entry.stopped) entry.controller.stop();
        entry.controller.destroy();
        if (entry.caller != null && entry.requestCode >= 0 && stack.contains(entry.caller))
        {
            shadowOf(entry.caller.controller.get()).callOnActivityResult(entry.requestCode, resultCode, result);
        }
        if (wasTop && !stack.isEmpty())
        {
            Entry top = stack.get(stack.size() - 1);
            if (!top.controller.get().isFinishing() && top.paused)
            {
                if (top.stopped) top.controller.restart();
                top.controller.resume();
                top.paused = top.stopped = false;
            }
        }
    }

    /** The user leaves the app (home key): the top screen is paused and stopped, as Android does. */
    public void home()
    {
        Entry top = stack.get(stack.size() - 1);
        top.controller.pause();
        top.controller.stop();
        top.paused = top.stopped = true;
        run(100);
    }

    /** The user comes back to the app left with home(): the top screen is restarted and resumed. */
    public void comeBack()
    {
        Entry top = stack.get(stack.size() - 1);
        top.controller.restart();
        top.controller.resume();
        top.paused = top.stopped = false;
        run(100);
    }

    /** The other app's answer to the last intent it was sent for a result, handed to the screen that sent it. */
    public void answer(int resultCode, Intent data)
    {
        shadowOf(lastOutsideCaller.controller.get()).callOnActivityResult(lastOutside.requestCode, resultCode, data);
        run(100);
    }

    /** The texts shown on the top screen, in view order. */
    public List<String> texts()
    {
        List<String> texts = new ArrayList<>();
        if (top() != null) collect(top().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint() == null ? "" : text.getHint());
            if (shown.trim().length() > 0) texts.add(shown.trim());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
