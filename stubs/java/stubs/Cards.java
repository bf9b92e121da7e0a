package stubs;

// Stand-in for the company server's card part (with Server.java, which hands it the card requests):
// req_ncard_list.php, req_ncard_insert.php, req_ncard_info.php, req_ncard_update.php,
// req_ncard_delete.php and the GET of an uploaded card image. Cards are kept in memory in the order
// they were added, each as one JSONObject under the column names the app sends and reads.

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Cards
{
    /** The card columns req_ncard_insert.php receives. */
    static final String[] COLUMNS = {"share", "mid", "member", "name", "company", "part", "duty", "mob", "tel", "fax",
            "mail", "url", "zipcode", "addr", "addr_ext"};
    /** The columns a keyword is looked for in. */
    static final String[] TEXT_COLUMNS = {"name", "company", "part", "duty", "mob", "tel", "fax", "mail", "url", "addr", "addr_ext"};
    /** The columns req_ncard_update.php changes, each only when it is sent. */
    static final String[] UPDATE_COLUMNS = {"share", "memo", "name", "company", "part", "duty", "mob", "tel", "fax",
            "mail", "url", "zipcode", "addr", "addr_ext"};
    static final int PAGE_SIZE = 10;

    /** The cards, in the order they were added. */
    public static final List<JSONObject> cards = new ArrayList<>();
    /** Uploaded images by their path on the server. */
    static final Map<String, byte[]> images = new HashMap<>();
    /** When set, an image is sent as a server that streams it sends it: chunked, with no Content-Length. */
    public static boolean streamed = false;
    static int lastId = 0;

    /** The member whose rec_id this is, or null. */
    static Server.Member member(String mid)
    {
        for (Server.Member m : Server.members.values()) if (m.recId.equals(mid)) return m;
        return null;
    }

    static JSONObject refuse(String message) throws Exception
    {
        return new JSONObject().put("RESULT", "FAIL").put("MESG", message).put("list", new JSONArray());
    }

    /** Inserts a card for member mid, with the image files the list sends. */
    static JSONObject insert(Map<String, String> fields, Map<String, byte[]> files) throws Exception
    {
        Server.Member owner = member(fields.get("mid"));
        if (owner == null) return refuse("등록된 회원이 아닙니다.");
        JSONObject card = new JSONObject().put("rec_id", ++lastId);
        for (String column : COLUMNS) card.put(column, fields.getOrDefault(column, ""));
        card.put("share", "Y".equals(card.getString("share")) ? "Y" : "N");
        // uid: the owner's member rec_id, which the card's detail compares with the member's own (<USER_PID>)
        card.put("uid", owner.recId).put("owner", owner.name).put("memo", "").put("image_real", "").put("image_real_path", "");
        if (files.containsKey("image_real"))
        {
            card.put("image_real_path", "ncard/upload/").put("image_real", lastId + "_real.jpg");
            images.put("ncard/upload/" + lastId + "_real.jpg", files.get("image_real"));
            if (files.containsKey("image_thum")) images.put("ncard/upload/" + lastId + "_thum.jpg", files.get("image_thum"));
        }
        cards.add(card);
        return new JSONObject().put("RESULT", "OK").put("MESG", "").put("rec_id", lastId);
    }

    /** One page of the cards member mid may see in the range, with the keyword, in the order chosen. */
    static JSONObject list(Map<String, String> fields) throws Exception
    {
        String mid = fields.getOrDefault("mid", "");
        if (member(mid) == null) return refuse("등록된 회원이 아닙니다.");
        String range = fields.getOrDefault("range", "RANGE_ALL");
        String keyword = fields.getOrDefault("keyword", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject card : cards)
        {
            boolean mine = card.getString("mid").equals(mid), shared = card.getString("share").equals("Y");
            if (range.equals("RANGE_MY") ? !mine : range.equals("RANGE_SHARE") ? !shared : !(mine || shared)) continue;
            boolean match = keyword.isEmpty();
            for (String column : TEXT_COLUMNS) match |= card.getString(column).contains(keyword);
            if (match) found.add(card);
        }
        // the order the app sends is SQL text; it is read here only as which of its sorts it names
        String order = fields.getOrDefault("order", "");
        Comparator<JSONObject> byName = Comparator.comparing(c -> c.optString("name"));
        Comparator<JSONObject> byCompany = Comparator.comparing(c -> c.optString("company"));
        if (order.startsWith("k_name")) found.sort(byName.thenComparing(byCompany));
        else if (order.startsWith("company_name")) found.sort(byCompany.thenComparing(byName));
        else Collections.reverse(found);
        int page = Math.max(1, Integer.parseInt(fields.getOrDefault("page_no", "-1")));
        int from = Math.min(found.size(), (page - 1) * PAGE_SIZE), to = Math.min(found.size(), from + PAGE_SIZE);
        return new JSONObject().put("RESULT", "OK").put("MESG", "").put("page_no", page)
                .put("page_next", to < found.size() ? page + 1 : 0).put("rec_total", found.size())
                .put("list", new JSONArray(found.subList(from, to)));
    }

    /** The card of this rec_id, or null. */
    static JSONObject card(String recId)
    {
        for (JSONObject card : cards) if (String.valueOf(card.optInt("rec_id")).equals(recId)) return card;
        return null;
    }

    /** The card of rec_id, whole, as list[0]. */
    static JSONObject info(Map<String, String> fields) throws Exception
    {
        JSONObject card = card(fields.get("rec_id"));
        if (card == null) return refuse("등록된 명함이 없습니다.");
        return new JSONObject().put("RESULT", "OK").put("MESG", "").put("list", new JSONArray().put(card));
    }

    /** Changes the columns sent, and only those, of the card of rec_id. */
    static JSONObject update(Map<String, String> fields) throws Exception
    {
        JSONObject card = card(fields.get("rec_id"));
        if (card == null) return refuse("등록된 명함이 없습니다.");
        for (String column : UPDATE_COLUMNS) if (fields.containsKey(column)) card.put(column, fields.get(column));
        return new JSONObject().put("RESULT", "OK").put("MESG", "");
    }

    /** Removes the card of rec_id. */
    static JSONObject delete(Map<String, String> fields) throws Exception
    {
        JSONObject card = card(fields.get("rec_id"));
        if (card == null) return refuse("등록된 명함이 없습니다.");
        cards.remove(card);
        return new JSONObject().put("RESULT", "OK").put("MESG", "");
    }
}
