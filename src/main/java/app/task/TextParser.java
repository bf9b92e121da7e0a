/*
 * Pulls the value written after a tag on one line of a text block.
 */
package app.task;

public class TextParser {
    public String text;

    public String findValue(String tag) {
        if (text == null) return "";

        int i = text.indexOf(tag);
        if (i == -1) {
            i = -1;
        } else {
            i = i + tag.length();
        }

        if (i == -1) return "";

        // For text "name: Bob\r\nage: 3" and tag "name:", i is 5 and k is 10, so " Bob\r" becomes
        // "Bob"; a null text or a missing tag gives "".
        int k = text.indexOf("\n", i);
        if (k == -1) {
            // 마지막 줄은 줄바꿈이 없을 수 있다.
            k = text.length();
        }
        String value = text.substring(i, k);
        value = value.replace("\r", "");
        value = value.replace("\n", "");
        value = value.trim();
        return value;
    }

    public TextParser(String text) {
        this.text = text;
    }
}
