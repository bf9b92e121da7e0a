/*
 * Each shadow instance keeps one engine's state: the paths from NatSetPath, the picture and
 * corners from NatSetTransferInfo, and the session fields that NatTransferOpen resets. Open sets
 * readyAt to Long.MAX_VALUE, so polls answer 1 until NatReqCmd or step 6 sets the deadline. The
 * first poll at or after that deadline builds resultText and the cut image once; later polls
 * answer 12. Open does not clear aborted, only close does, so an abort fails every step until the
 * session is closed.
 */
package stubs;

// Stand-in for the vendor's recognition engine, the native library libSmdtCnrKit.so, and the
// recognition server behind it, which cannot be had: a Robolectric shadow of
// com.brivilin.NCRLib.SmdtCnrKit's native methods (robolectric.properties names it). It checks no
// licence and needs no host file. It does the image side for real: the card's four corners are
// found as the bright region against a darker background, and the result image is the registered
// picture cut to the corners. The card's text is read from that image by Debian's tesseract (a
// process, in the languages of the request's <LANG>) and its lines tagged into the card's fields by
// plain rules; the result echoes the request's <KIND> as <DOC_TYPE>, and its <WORK> and <FACE>, then
// the fields. What tesseract does not read stays empty for the user to fill in.
// A transfer is one in-process session: open, the steps the task asks for, then polls that answer
// "processing" while the server works (a short while on the device's clock), 21 (receiving the
// result), then 12 (done); an abort makes the next poll fail; close ends the session.

import com.brivilin.NCRLib.SmdtCnrKit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SmdtCnrKit.class)
public class ShadowSmdtCnrKit
{
    /** How long the recognition server works on a request, in ms of the device's clock. */
    static final long PROCESSING_MS = 2000;

    private String logPath;
    private String tempPath;

    // The picture and corners registered for the next transfer.
    private int imageType;
    private String imageName = "";
    private final int[] corners = new int[8];

    // The transfer session.
    private int handle;
    private volatile boolean aborted;
    /** The command of the last request the engine received. */
    public volatile String request = "";
    private boolean withImage;
    private long readyAt;
    private int polls;
    private String resultText = "";
    private String resultImage = "";

    @Implementation
    protected int NatSetPath(byte[] nLogPath, byte[] nConfigPath, byte[] nTempPath)
    {
        logPath = text(nLogPath);
        tempPath = text(nTempPath);
        return 1;
    }

    /** The host file is the vendor's; the stand-in reads none and knows no host. */
    @Implementation
    protected String NatReadHostData(byte[] sFilePathData)
    {
        return "";
    }

    @Implementation
    protected int NatWriteServerInfo(byte[] sFileName, int nPortNo, byte[] sFileData)
    {
        return write(text(sFileName), text(sFileData) + ":" + nPortNo, false);
    }

    @Implementation
    protected int NatDumpLog(byte[] sDumpData)
    {
        return logPath == null ? 0 : write(logPath, text(sDumpData) + "\n", true);
    }

    // ---- corners ----

    /** Corners of the card in pData, times zoomSize: TL, TR, BR, BL. 1 = found, 0 = none. */
    @Implementation
    protected int NatGetCorner(Bitmap pData, int zoomSize, int[] pWorkData)
    {
        return findCard(pData, 0, 0, pData.getWidth() - 1, pData.getHeight() - 1, zoomSize, pWorkData) ? 1 : 0;
    }

    /** As NatGetCorner, searching the region (x0, y0)-(x1, y1) of the preview crop. */
    @Implementation
    protected int NatDetectCorner(Bitmap pData, int zoomSize, int[] pWorkData, int x0, int y0, int x1, int y1)
    {
        return findCard(pData, x0, y0, x1, y1, zoomSize, pWorkData) ? 1 : 0;
    }

    @Implementation
    protected int NatDetectCornerClose()
    {
        return 1;
    }

    /**
     * The bright region is the pixels above the threshold that best splits the region's brightness
     * in two (Otsu); its corners are its extreme points along the two diagonals.
     */
    static boolean findCard(Bitmap bmp, int x0, int y0, int x1, int y1, int zoom, int[] out)
    {
        x1 = Math.min(x1, bmp.getWidth() - 1);
        y1 = Math.min(y1, bmp.getHeight() - 1);
        int w = x1 - x0 + 1, h = y1 - y0 + 1;
        if (w < 4 || h < 4) return false;
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, x0, y0, w, h);
        int[] luma = new int[argb.length];
        int[] histogram = new int[256];
        for (int i = 0; i < argb.length; i++)
        {
            int c = argb[i];
            luma[i] = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
            histogram[luma[i]]++;
        }
        int threshold = otsu(histogram, argb.length);
        if (threshold < 0) return false;
        int count = 0;
        long[] best = { Long.MAX_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE };
        int[] at = new int[8];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                if (luma[y * w + x] <= threshold) continue;
                count++;
                if (x + y < best[0]) { best[0] = x + y; at[0] = x; at[1] = y; }
                if (x - y > best[1]) { best[1] = x - y; at[2] = x; at[3] = y; }
                if (x + y > best[2]) { best[2] = x + y; at[4] = x; at[5] = y; }
                if (y - x > best[3]) { best[3] = y - x; at[6] = x; at[7] = y; }
            }
        }
        // A card fills a fair part of the picture, and leaves some background around it.
        if (count < argb.length / 20 || count > argb.length * 19 / 20) return false;
        for (int i = 0; i < 8; i++) out[i] = (at[i] + (i % 2 == 0 ? x0 : y0)) * zoom;
        return true;
    }

    /** Otsu's threshold, or -1 when the brightness has too little spread to hold a card. */
    static int otsu(int[] histogram, int total)
    {
        int min = 0, max = 255;
        while (min < 255 && histogram[min] == 0) min++;
        while (max > 0 && histogram[max] == 0) max--;
        if (max - min < 48) return -1;
        long sum = 0;
        for (int i = 0; i < 256; i++) sum += (long) i * histogram[i];
        long sumBelow = 0;
        int below = 0, threshold = -1;
        double bestVariance = -1;
        for (int t = 0; t < 256; t++)
        {
            below += histogram[t];
            if (below == 0) continue;
            int above = total - below;
            if (above == 0) break;
            sumBelow += (long) t * histogram[t];
            double meanBelow = (double) sumBelow / below;
            double meanAbove = (double) (sum - sumBelow) / above;
            double variance = (double) below * above * (meanBelow - meanAbove) * (meanBelow - meanAbove);
            if (variance > bestVariance)
            {
                bestVariance = variance;
                threshold = t;
            }
        }
        return threshold;
    }

    // ---- transfer ----

    /** Registers the picture (a file in the temp folder) and its corners; all-zero = no cut. */
    @Implementation
    protected int NatSetTransferInfo(int nImageType, int nImageCount, int[] pWorkData, byte[] nLinkImagePath)
    {
        imageType = nImageType;
        imageName = text(nLinkImagePath);
        System.arraycopy(pWorkData, 0, corners, 0, 8);
        return 1;
    }

    @Implementation
    protected int NatTransferOpenFast(int nUseSsl, byte[] sDescData, byte[] sUserID)
    {
        int opened = NatTransferOpen(nUseSsl);
        request = text(sDescData);
        return opened;
    }

    @Implementation
    protected int NatTransferOpen(int nUseSsl)
    {
        handle++;
        polls = 0;
        readyAt = Long.MAX_VALUE;
        resultText = resultImage = "";
        return handle;
    }

    @Implementation
    protected int NatRequestStepStart(byte[] sDescData, byte[] sUserID)
    {
        request = text(sDescData);
        return aborted ? 0 : 1;
    }

    /** A command without a picture. */
    @Implementation
    protected int NatReqCmd(byte[] sDescData)
    {
        request = text(sDescData);
        withImage = false;
        readyAt = SystemClock.uptimeMillis() + PROCESSING_MS;
        return 1;
    }

    /**
     * Steps: 2 log in, 3 register, 4 find an engine, 55 the file's details, 6 send the file (the
     * server then works on it), 11 poll, -100 cancel. 0 = failed.
     */
    @Implementation
    protected int NatTransferNextStep(int nWorkStep, int nSladesec)
    {
        if (nWorkStep == -100) return 1;
        if (aborted) return 0;
        switch (nWorkStep)
        {
        case 55:
            return new File(picturePath()).isFile() ? 1 : 0;
        case 6:
            if (!new File(picturePath()).isFile()) return 0;
            withImage = true;
            readyAt = SystemClock.uptimeMillis() + PROCESSING_MS;
            return 1;
        case 11:
            if (SystemClock.uptimeMillis() < readyAt) return 1;
            if (polls++ == 0)
            {
                resultText = "<DOC_TYPE>" + value("<KIND>") + "\r\n<WORK>" + value("<WORK>") + "\r\n<FACE>" + value("<FACE>") + "\r\n";
                resultImage = withImage ? cut() : "";
                if (!resultImage.isEmpty()) resultText += fields(read(resultImage, languages(value("<LANG>"))));
                return 21;
            }
            return 12;
        default:
            return 1;
        }
    }

    @Implementation
    protected int NatTransferAbort()
    {
        aborted = true;
        return 1;
    }

    @Implementation
    protected int NatTransferClose()
    {
        aborted = false;
        return 1;
    }

    @Implementation
    protected String NatGetResultText()
    {
        return resultText;
    }

    @Implementation
    protected String NatGetRepText()
    {
        return resultText;
    }

    /** 0 = the front face's image; the engine makes no back face. */
    @Implementation
    protected String NatGetResultImagePath(int nImageId)
    {
        return nImageId == 0 ? resultImage : "";
    }

    // ---- reading the card ----

    static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    static final Pattern WEB = Pattern.compile("(?i)(https?://|www\\.)\\S+|[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}(/\\S*)?");
    static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d().-]{6,}\\d");
    static final Pattern MOBILE_LABEL = Pattern.compile("(?i)m|mobile|hp|휴대폰|핸드폰");
    static final Pattern FAX_LABEL = Pattern.compile("(?i)f|fax|팩스");
    static final Pattern COMPANY = Pattern.compile("주식회사|\\(주\\)|㈜|(?i)\\b(co\\.|inc\\b|corp|ltd)");
    static final Pattern TITLE = Pattern.compile("대표이사|대표|부사장|사장|이사|상무|전무|본부장|부장|차장|과장|팀장|실장|대리|주임|사원"
            + "|(?i)\\b(ceo|cto|cfo|president|director|manager|engineer)\\b");
    static final Pattern ADDRESS_LABEL = Pattern.compile("(?i)^(주소|address)\\s*[:.]?\\s*");
    static final Pattern STREET = Pattern.compile("[가-힣]+[시도구]\\s.*[가-힣0-9]+[로길동]\\s*\\d");
    static final Pattern ZIP = Pattern.compile("(?<!\\d)\\d{5}(?!\\d)");

    /** Tesseract's languages for the request's <LANG> (res/values/arrays.xml, reg_lang_values). */
    static String languages(String lang)
    {
        switch (lang)
        {
        case "0": case "1": return "eng";
        case "3": return "chi_sim+eng";
        case "4": return "jpn+eng";
        default: return "kor+eng";
        }
    }

    /** The text Debian's tesseract reads in the image (psm 11: a card's scattered lines), or "" when it can't. */
    static String read(String image, String languages)
    {
        try
        {
            Process tesseract = new ProcessBuilder("tesseract", image, "stdout", "-l", languages, "--psm", "11")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return tesseract.waitFor() == 0 ? text : "";
        }
        catch (IOException e)
        {
            return "";
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /** The card's lines tagged as <KEY>value lines; the first match of each key is kept. */
    static String fields(String text)
    {
        Map<String, String> card = new LinkedHashMap<>();
        for (String key : new String[] { "<NAME>", "<COMPANY>", "<PART>", "<DUTY>", "<MOB1>", "<TEL1>", "<FAX1>", "<EMAIL1>", "<HOMEPAGE1>", "<ADDR1>", "<ZIPCODE1>" })
        {
            card.put(key, "");
        }
        for (String line : text.split("\\R"))
        {
            line = line.trim().replaceAll("\\s+", " ");
            if (line.isEmpty()) continue;
            boolean contact = false;
            for (String token : line.split(" "))
            {
                Matcher m = EMAIL.matcher(token);
                if (m.find()) contact = keep(card, "<EMAIL1>", m.group());
                else if ((m = WEB.matcher(token)).find()) contact = keep(card, "<HOMEPAGE1>", m.group());
            }
            Matcher phone = PHONE.matcher(line);
            for (int from = 0; phone.find(); from = phone.end())
            {
                String label = line.substring(from, phone.start()).replaceAll("[^\\p{L}]", "");
                String number = phone.group();
                contact = keep(card, MOBILE_LABEL.matcher(label).matches() || number.startsWith("01") ? "<MOB1>"
                        : FAX_LABEL.matcher(label).matches() ? "<FAX1>" : "<TEL1>", number);
            }
            if (contact) continue;
            Matcher labelled = ADDRESS_LABEL.matcher(line);
            boolean address = labelled.find();
            Matcher title = TITLE.matcher(line);
            if (COMPANY.matcher(line).find())
            {
                keep(card, "<COMPANY>", line);
            }
            else if (address || STREET.matcher(line).find())
            {
                String street = line.substring(address ? labelled.end() : 0);
                Matcher zip = ZIP.matcher(street);
                if (zip.find())
                {
                    keep(card, "<ZIPCODE1>", zip.group());
                    street = (street.substring(0, zip.start()) + street.substring(zip.end())).trim().replaceAll("\\s+", " ");
                }
                keep(card, "<ADDR1>", street);
            }
            else if (title.find())
            {
                if (card.get("<DUTY>").isEmpty()) card.put("<PART>", (line.substring(0, title.start()) + line.substring(title.end())).trim());
                keep(card, "<DUTY>", title.group());
            }
            else if (line.replace(" ", "").matches("[가-힣]{2,4}"))
            {
                keep(card, "<NAME>", line.replace(" ", ""));
            }
            else if (line.matches("[A-Za-z]+( [A-Za-z]+){1,2}"))
            {
                keep(card, "<NAME>", line);
            }
        }
        StringBuilder tagged = new StringBuilder();
        for (Map.Entry<String, String> field : card.entrySet()) tagged.append(field.getKey()).append(field.getValue()).append("\r\n");
        return tagged.toString();
    }

    /** Sets the key's value unless it has one; true (the line was used) either way. */
    private static boolean keep(Map<String, String> card, String key, String value)
    {
        if (card.get(key).isEmpty()) card.put(key, value);
        return true;
    }

    private String picturePath()
    {
        return imageName.startsWith("/") ? imageName : tempPath + "/" + imageName;
    }

    /** The value of a key in the request command (lines of <KEY>value). */
    private String value(String key)
    {
        for (String line : request.split("\n"))
        {
            if (line.startsWith(key)) return line.substring(key.length()).trim();
        }
        return "";
    }

    /**
     * The picture cut to the corners and set straight, saved next to it; the whole picture when
     * the corners are zero. Cards and documents are worked in the upright frame the caller shows
     * (a portrait picture turned a quarter clockwise), which is the frame of their corners.
     */
    private String cut()
    {
        Bitmap picture = BitmapFactory.decodeFile(picturePath());
        if (picture == null) return "";
        if ((imageType == 1 || imageType == 2) && picture.getHeight() > picture.getWidth())
        {
            Matrix turn = new Matrix();
            turn.postRotate(90);
            picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), turn, true);
        }
        Bitmap card = picture;
        boolean none = true;
        for (int c : corners) none &= c == 0;
        if (!none)
        {
            float[] quad = new float[8];
            for (int i = 0; i < 8; i++) quad[i] = corners[i];
            int w = (int) Math.max(Math.hypot(quad[2] - quad[0], quad[3] - quad[1]), Math.hypot(quad[4] - quad[6], quad[5] - quad[7]));
            int h = (int) Math.max(Math.hypot(quad[6] - quad[0], quad[7] - quad[1]), Math.hypot(quad[4] - quad[2], quad[5] - quad[3]));
            Matrix straight = new Matrix();
            straight.setPolyToPoly(quad, 0, new float[] { 0, 0, w, 0, w, h, 0, h }, 0, 4);
            card = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
            new Canvas(card).drawBitmap(picture, straight, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        String path = tempPath + "/result1.jpg";
        try (FileOutputStream out = new FileOutputStream(path))
        {
            card.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return path;
        }
        catch (IOException e)
        {
            return "";
        }
    }

    private static String text(byte[] bytes)
    {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int write(String path, String text, boolean append)
    {
        try (FileOutputStream out = new FileOutputStream(path, append))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return 1;
        }
        catch (IOException e)
        {
            return 0;
        }
    }
}
