/*
 * Stores key-value pairs as lines of text. Each line is the key directly followed by the value and
 * ends in CRLF. Keys are written once: adding an existing key returns 0 and changes nothing.
 * indexOfKey finds where a key's value starts, and getValue and remove build on it.
 */
package app.client;

public class TextBuffer
{
    public String text;

    // 생성자
    public TextBuffer()
    {
        text = "";
    }
    public TextBuffer(String textIn)
    {
        text = (textIn == null) ? "" : textIn;
    }

    public synchronized String getValue(String key)
    {
        int idx = indexOfKey(key);
        if(idx == NOT_FOUND) return "";

        // The value runs up to the next newline and is trimmed; a line with no newline yields an
        // empty string. Example: the text "NAME=abc" plus CRLF with key "NAME=" gives "abc".
        int end = text.indexOf("\n", idx);
        if(end < 0) return "";

        return text.substring(idx, end).replace("\r", "").replace("\n", "").trim();
    }

    public synchronized int addLong(String key, long value)
    {
        int idx = indexOfKey(key);
        if(idx != NOT_FOUND)
        {
            return 0;
        }

        text += key;
        text += value;
        text += "\r\n";

        return 1;
    }
    public synchronized int addString(String key, String value)
    {
        if(value == null) return 0;

        if(value.length() > 0)
        {
            // Single quotes are stripped from string values before storage.
            value = value.replace("'", "");
        }

        int idx = indexOfKey(key);
        if(idx != NOT_FOUND)
        {
            return 0;
        }

        text += key;
        text += value;
        text += "\r\n";

        return 1;
    }
    public synchronized void remove(String key)
    {
        // 버퍼가 없는 경우는 무시한다.
        if(text == null) return;

        // 키와 값을 조합한다.
        String itemString = key;
        // Every exact occurrence of the key, its value and CRLF is removed from the text.
        itemString += getValue(key);
        itemString += "\r\n";

        // 텍스트에서 제거한다.
        text = text.replace(itemString, "");
    }

    private static final int NOT_FOUND = -1;
    public final int indexOfKey(String key)
    {
        int pos = NOT_FOUND;
        if(text != null)
        {
            pos = text.indexOf(key);
            // A key counts only where its line starts, not inside another key or a value.
            while(pos > 0 && text.charAt(pos - 1) != '\n') pos = text.indexOf(key, pos + 1);
            if(pos == -1) return NOT_FOUND;

            // The returned position is just past the key, where the value begins.
            pos += key.length();
        }

        return pos;
    }

    public synchronized String getText()
    {
        return text;
    }
    public synchronized void setText(String originText)
    {
        this.text = originText;
    }
}
