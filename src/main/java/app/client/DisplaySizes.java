/*
 * Computes display metrics once per process and caches them in static fields: the cache directory
 * path, the thumbnail edge length and three text sizes. initSizes must run before these fields are
 * read, because they start at null and zero. Later calls skip any group that is already set, but
 * they still call makeDirs on the cache path. getResourceString returns a placeholder instead of
 * failing when no context is given.
 */
package app.client;

import app.util.AppUtil;

import android.content.Context;

import app.util.text.StringHelper;

public class DisplaySizes
{
    public static String cacheDirPath = null;

    public static int   photoThumbSize = 0;
    public static int   ncardThumbSize = 0;
    public static int   textMaxSize    = 0;
    public static int   textMidSize    = 0;
    public static int   textMinSize    = 0;

    public static void initSizes(Context context, boolean small)
    {
        if(DisplaySizes.cacheDirPath == null)
        {
            DisplaySizes.cacheDirPath = context.getCacheDir().getAbsolutePath();

            System.out.println(StringHelper.newBuilder("Cache Dir > ").append(DisplaySizes.cacheDirPath).toString());
        }
        AppUtil.makeDirs(DisplaySizes.cacheDirPath);

        // Both thumbnail sizes share one value: 30% of the screen's short side, then 40% of that,
        // then rounded down to an even number by halving and doubling. Example: a short side of
        // 1080 gives 324, then 129, then 128.
        if(DisplaySizes.photoThumbSize < 1 || DisplaySizes.ncardThumbSize < 1)
        {
            int thumbBase = (int) (AppUtil.getScreenShortSide(context) * 0.3f);    // 화면을 (3등분)

            DisplaySizes.ncardThumbSize = (int) (thumbBase * 0.4f);
            DisplaySizes.ncardThumbSize /= 2;
            DisplaySizes.ncardThumbSize *= 2;

            DisplaySizes.photoThumbSize = DisplaySizes.ncardThumbSize;

            System.out.println(StringHelper.newBuilder("THUM SIZE INFO:: THUM_NORM_PHOTO=").append(DisplaySizes.photoThumbSize)
                    .append(", THUM_NORM_NCARD=").append(DisplaySizes.ncardThumbSize).toString());
        }

        // Only textMaxSize is tested, so all three text sizes are recomputed together while it is
        // still zero.
        if(DisplaySizes.textMaxSize == 0)
        {
            int minWidth = AppUtil.getScreenShortSide(context);
            String sampleText = "\ud64d\uae38\ub3d9";
            int minSize = 16;
            int startSize = (int) (minWidth * 0.1f);

            int textBase = AppUtil.fitTextSize(context, minSize, startSize, sampleText);
            textBase = Math.min(30, textBase);

            // Each size is a fraction of textBase with a floor. Example: textBase 16 with small
            // set gives 14, 12 and 10, which the floors raise to 17, 14 and 11. textBase 24
            // without small gives 23, 20 and 16, all above their floors.
            if(small)
            {
                DisplaySizes.textMaxSize = Math.max(17, (int) (textBase * 0.88f));
                DisplaySizes.textMidSize = Math.max(14, (int) (textBase * 0.75f));
                DisplaySizes.textMinSize = Math.max(11, (int) (textBase * 0.65f));
            }
            else
            {
                DisplaySizes.textMaxSize = Math.max(20, (int) (textBase * 0.99f));
                DisplaySizes.textMidSize = Math.max(16, (int) (textBase * 0.85f));
                DisplaySizes.textMinSize = Math.max(13, (int) (textBase * 0.70f));
            }

            System.out.println(StringHelper.newBuilderWithInt("TextBASE=", textBase, ", TEXT_MAX_VALUE=")
                                    .append(DisplaySizes.textMaxSize).append(", TEXT_MID_VALUE=").append(DisplaySizes.textMidSize)
                                    .append(", TEXT_MIN_VALUE=").append(DisplaySizes.textMinSize).toString());
        }
    }

    public static String getResourceString(Context context, int id)
    {
        if(context != null)
        {
            return context.getResources().getString(id);
        }
        // A null context yields the fixed text "???" rather than throwing.
        return "???";
    }
}
