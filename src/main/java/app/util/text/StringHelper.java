/*
 * Small helpers for building, joining and logging text. Methods that take a StringBuilder append
 * to the caller's builder and then return or log its whole content, so any earlier text in it is
 * kept and the builder stays changed afterwards.
 */
package app.util.text;

import app.util.AppUtil;

import android.util.Log;

import androidx.fragment.app.Fragment;

import app.client.JsonParams;
import app.client.TextBuffer;

import org.xmlpull.v1.XmlPullParser;

/**
 * StringBuilder/문자열 연결/로깅 유틸.
 */
public class StringHelper
{
    /** requestMap에 값 저장 후 textLoader에서 문자열 조회. */
    public static String storeAndResolve(JsonParams requestMap, String key, String value, TextBuffer textLoader, String requestId)
    {
        // The key stored and the requestId looked up are independent, and the value returned comes
        // from textLoader, not from requestMap, after passing through AppUtil.safeString.
        requestMap.put(key, value);
        return AppUtil.safeString(textLoader.getValue(requestId));
    }

    /** Fragment 로그 출력 헬퍼. */
    public static void logFragment(StringBuilder sb, Fragment fragment, String tag)
    {
        sb.append(fragment);
        Log.d(tag, sb.toString());
    }

    /** Fragment 문자열에 prefix/suffix 붙임. */
    public static String concatFragment(String prefix, Fragment fragment, String suffix)
    {
        // Java string concatenation turns a null fragment or argument into the text null.
        return prefix + fragment + suffix;
    }

    /** 문자열 2개 연결. */
    public static String concat(String a, String b)
    {
        return a + b;
    }

    /** 문자열 3개 연결. */
    public static String concat(String a, String b, String c)
    {
        return a + b + c;
    }

    /** float/int/문자열 혼합 메시지 생성. */
    public static String buildFloatMessage(StringBuilder sb, int index, String label, float value, String suffix)
    {
        // Appends in the order index, label, value, suffix, so an empty builder with 2, "x=", 1.5f
        // and "f" gives 2x=1.5f.
        sb.append(index);
        sb.append(label);
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    /** XmlPullParser 위치 포함 메시지 생성. */
    public static String appendPosition(XmlPullParser parser, StringBuilder sb, String suffix)
    {
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }

    /** StringBuilder 생성 후 시작 문자열 추가. */
    public static StringBuilder newBuilder(String prefix)
    {
        return new StringBuilder().append(prefix);
    }

    /** StringBuilder 생성 후 prefix + int + suffix 추가. */
    public static StringBuilder newBuilderWithInt(String prefix, int value, String suffix)
    {
        // For prefix a, value 3 and suffix b the builder holds a3b.
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    /** StringBuilder에 int와 suffix를 append 후 로그 출력. */
    public static void logInt(StringBuilder sb, int value, String tag)
    {
        sb.append(value);
        Log.d(tag, sb.toString());
    }
}
