/*
 * Moves business-card data between a tagged TextBuffer and Android platform features. parseContact
 * turns a JSON card into a TextBuffer keyed by tags such as <NAME> and <MOB1>. addContact reads
 * those same tags and inserts one raw contact with its data rows in a single ContactsContract
 * batch. getFileUri builds a shareable URI that sendEmail uses for attachments, and call starts a
 * phone call. All methods are static and keep no state.
 */
package app.client;

import app.util.AppUtil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.util.text.StringHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NcardStore {
    /**
     * Inserts one contact from the tagged fields of param, using contact_type and contact_name as
     * the raw contact's account type and name. It returns -2 for an empty trimmed name, and an
     * existing contact's id when replace is false and a match is found. It returns -1 when the
     * batch fails, and the constant 999999 after a new insert, not the new contact's id.
     */
    public static long addContact(Context context, boolean replace, TextBuffer param, String contact_type, String contact_name) {

        Log.i("ContactManager", "addContactsData:: DATA = " + param.getText());

        // name and mobile are trimmed for the duplicate check; the later field reads are used
        // untrimmed.
        String name = param.getValue("<NAME>").trim();
        String mobile = param.getValue("<MOB1>").trim();

        Log.i("ContactManager", "addContactsData:: Name = " + name + " Mob=" + mobile);

        // A name of only spaces counts as empty, so nothing is looked up or inserted.
        if(name.length() < 1)
            return -2L;

        // With replace true the lookup is skipped and a new contact is always inserted; no
        // existing contact is changed or removed.
        if(!replace) {

            long cid = -1L;

            // Look for an existing contact with the same name and mobile number
            String[] phone_projection = {Phone.NUMBER};

            // Only contacts that have a phone number are scanned. Columns 0 and 1 of
            // ContactsLookup.PROJECTION are read as contact id and name, so that order must hold.
            Cursor contacts = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    ContactsLookup.PROJECTION, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1", null, null);

            if(contacts != null) {

                boolean found = false;

                while(contacts.moveToNext()) {

                    long contact_id = contacts.getLong(0);

                    // Names must match exactly, including case.
                    if(name.equals(contacts.getString(1))) {

                        Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI, phone_projection,
                                Phone.CONTACT_ID + " = " + contact_id, null, null);

                        if(phones != null) {

                            while(phones.moveToNext()) {

                                String number = phones.getString(0);

                                // Numbers match only as identical strings: a stored 010-1234-5678
                                // does not match a scanned 01012345678, so a new contact is
                                // inserted.
                                if(mobile != null && mobile.equals(number)) {
                                    found = true;
                                    cid = contact_id;
                                    break;
                                }
                            }

                            phones.close();

                            // Stops scanning other contacts once a match is found; the phone
                            // cursor is already closed by then.
                            if(found)
                                break;
                        }
                    }
                }

                contacts.close();
            }

            // cid stays -1 when there is no match, so the code goes on to insert.
            if (cid >= 0)
                return cid;
        }

        /// 먼저 처리...
        // Content provider에 전송될 operation 객체를 만듬
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // 아래 생성되는 Row의 순서가 인지를 할수 있도록 Index값 생성 설정...
        int op_index = operations.size();

        /******* 이름 및 ACCOUNT 정보 등록 처리 ********/
        Log.i("ContactManager", "addContactsData:: contact_type = " + contact_type + " contact_name=" + contact_name);
        // This insert is operation 0, the index held in op_index. Each later row calls
        // withValueBackReference on that index, so its RAW_CONTACT_ID becomes the id this insert
        // yields. That is why this insert must stay first in the list.
        operations.add(
                ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_TYPE, contact_type)
                        .withValue(RawContacts.ACCOUNT_NAME, contact_name)
                        .build()
        );
        operations.add(
                ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, op_index)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, name).build()
        );

        String comp_name = param.getValue("<COMPANY>");

        // comp_name is not trimmed, so a company of only spaces still enters this branch.
        if(comp_name.length() > 0) {
            String depart   = param.getValue("<DEPART>").trim();
            String position = param.getValue("<POSITION>").trim();

            String title_name;

            // With position Manager and depart Sales the title is Manager,Sales; with no position
            // the title is just the department.
            if(position.length() > 0) {
                title_name = position;

                if(depart.length() > 0)
                    title_name = StringHelper.concat(title_name, ",", depart);
            } else
                title_name = depart;

            // The organization row is added only when a title exists, so a company with neither
            // position nor department is not stored.
            if(title_name.length() > 0) {
                operations.add(
                        ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                .withValueBackReference(Data.RAW_CONTACT_ID, op_index)
                                .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                                .withValue(Organization.COMPANY, comp_name)
                                .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                                .withValue(Organization.TITLE, title_name)
                                .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                                .withValue(Organization.DEPARTMENT, depart)
                                .build()
                );
            }
        }


        /// Mobile 처리....
        String mob0 = param.getValue("<MOB1>");
        // The mobile row uses the untrimmed value, unlike the duplicate check above.
        if(mob0.length() > 0) {
            operations.add(
                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, op_index)
                            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, mob0)
                            .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                            .build()
            );
        }

        /// Tel 처리....
        String tel0 = param.getValue("<TEL1>");
        // Like the mobile row, each office phone, fax, email and homepage row below is added only
        // when its field is non-empty, and each is typed as work or homepage.
        if(tel0.length() > 0) {
            operations.add(
                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, op_index)
                            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, tel0)
                            .withValue(Phone.TYPE, Phone.TYPE_WORK)
                            .build()
            );
        }

        /// Fax 처리....
        String fax0 = param.getValue("<FAX1>");
        if(fax0.length() > 0) {
            operations.add(
                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, op_index)
                            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, fax0)
                            .withValue(Phone.TYPE, Phone.TYPE_FAX_WORK)
                            .build()
            );
        }

        /// Email 처리....
        String eml0 = param.getValue("<EMAIL>");
        if(eml0.length() > 0) {
            operations.add(
                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, op_index)
                            .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.DATA, eml0)
                            .withValue(Email.TYPE, Email.TYPE_WORK)
                            .build()
            );
        }

        /// HomePage 처리....
        String hpg0 = param.getValue("<URL>");
        if(hpg0.length() > 0) {
            operations.add(
                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, op_index)
                            .withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                            .withValue(Website.URL, hpg0)
                            .withValue(Website.TYPE, Website.TYPE_HOMEPAGE)
                            .build()
            );
        }


        String zip   = param.getValue("<ZIP>");
        String addr1 = param.getValue("<ADDR>");
        String addr2 = param.getValue("<ADDR_EXT>");

        // An address row is written only when ADDR is non-empty, so a ZIP alone is dropped. ADDR
        // Main St with ADDR_EXT 3F becomes street Main St 3F.
        if(addr1.length() > 0) {

            if(addr2.length() > 0)
                addr1 = StringHelper.concat(addr1, " ", addr2);

            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, op_index)
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.POSTCODE, zip)
                    .withValue(StructuredPostal.STREET, addr1).withValue(StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                    .build());
        }

        /********** 설정 정보 넣고 실제 INSERT 처리한다. ************/
        try {
            // On any exception the stack trace is printed and -1 is returned.
            context.getContentResolver().applyBatch(android.provider.ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            e.printStackTrace();

            return -1L;
        }

        Log.i("ContactManager", "insert OK");

        return 999999L;
    }

    /**
     * Returns null for a null path. From Android 7.0 (API 24) it builds a content URI through
     * FileProvider with a fixed authority, which must match a provider the app declares whose
     * paths cover the file. Older versions get a plain file URI.
     */
    public static Uri getFileUri(Context context, String path) {

        Uri file = null;

        if (path != null) {

            System.out.println("getFileUri:: PATH = " + path);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                file = FileProvider.getUriForFile(context, "com.evrefen.powerbiz", new File(path));

            } else
                file = Uri.fromFile(new File(path));

            System.out.println("getFileUri:: PATH = " + file.getPath());
        }

        return file;
    }

    /**
     * Maps a JSON card onto the tags addContact reads: key[i] is the JSON field and id[i] is the
     * tag it is stored under.
     */
    public static TextBuffer parseContact(String card_info) {

        String[] key = new String[12];
        String[] id  = new String[12];

        key[0]	= "m_name";		id[0]  = "<NAME>";
        key[1]	= "m_cname";	id[1]  = "<COMPANY>";	// 회사명
        key[2]	= "m_dept";		id[2]  = "<DEPART>";	// 소속
        key[3]	= "m_pos";		id[3]  = "<POSITION>";	// 직책
        key[4]	= "m_tel";		id[4]  = "<MOB1>";		// 핸드폰
        key[5]	= "m_ctel1";	id[5]  = "<TEL1>";		// 회사번호
        key[6]	= "m_cfax1";	id[6]  = "<FAX1>";		// 팩스
        key[7]	= "m_email1";	id[7]  = "<EMAIL>";	    // 이메일
        key[8]	= "m_hompage";	id[8]  = "<URL>";	    // 홈페이지
        key[9]	= "m_zip";	    id[9]  = "<ZIP>";	    // 우편번호
        key[10]	= "m_addr";	    id[10] = "<ADDR>";	    // 주소
        key[11]	= "m_addr_ext";	id[11] = "<ADDR_EXT>";	// 상세 주소

        TextBuffer data 	= new TextBuffer();
        JSONObject jObject 	= null;
        boolean parse_flag 	= false;

        if(card_info != null) {

            // The check runs on the untrimmed text, so input with leading or trailing spaces
            // returns null even though the parse itself trims.
            if((card_info.startsWith("{") && card_info.endsWith("}"))) {

                try {
                    jObject = new JSONObject(card_info.trim());
                    parse_flag = true;

                } catch (JSONException e) {
                    /// do nothing...
                }
            }
        }

        // null means the text was missing, not wrapped in braces, or not valid JSON.
        if(parse_flag == false)
            return null;

        // The bound 12 must match both arrays; adding a field means growing them together.
        for (int i = 0; i < 12; i++) {

            String value = null;

            if(jObject != null) {

                if (key[i] != null) {

                    String query_key = key[i].trim();

                    // Absent fields are skipped, so the buffer holds only the tags the card had:
                    // {"m_name":" Sam "} gives just <NAME> = Sam. getString turns a JSON number
                    // into its text.
                    if (jObject.has(query_key)) {
                        try {
                            value = jObject.getString(query_key).trim();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if(value != null)
                data.addString(id[i], value);
        }

        return data;
    }

    /**
     * address must not be null. setDataAndType clears the mailto URI, so the recipient comes only
     * from EXTRA_EMAIL, which is set only for a non-empty address. A file att_name in the folder
     * att_path is attached when both are given.
     */
    public static void sendEmail(Context ctx, String address, String subject, String text, String att_path, String att_name) {
        String start = "mailto:";

        Uri uri;

        // An address that already starts with mailto: is used as is; otherwise the prefix is
        // added.
        if(address.startsWith(start))
            uri = Uri.parse(address);
        else
            uri = Uri.parse(start + address);

        Intent msg = new Intent(Intent.ACTION_SEND_MULTIPLE, uri);
        msg.setDataAndType(null, "plain/text");

        if(address.length() > 0) {
            String[] emails = {address};
            msg.putExtra(Intent.EXTRA_EMAIL, emails);
        }

        msg.putExtra(Intent.EXTRA_SUBJECT, subject);
        msg.putExtra(Intent.EXTRA_TEXT, text);

        // The attachment URI comes from getFileUri, and read permission is granted so the
        // receiving app can open a content URI.
        if(att_path != null && att_name != null) {
            ArrayList<Uri> files = new ArrayList<>();
            files.add(getFileUri(ctx, new File(att_path, att_name).getPath()));
            msg.putExtra(Intent.EXTRA_STREAM, files);
            msg.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // With no app to handle the intent, the error is only printed.
        try {

            ctx.startActivity(msg);

        } catch (ActivityNotFoundException ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Starts a call to number through the activity, so any result comes back to its
     * onActivityResult with requestCode. A null number does nothing.
     */
    public static void call(Activity activity, String number, int requestCode) {

        if(number == null)
            return;

        String start = "tel:";

        Uri uri;

        // A number that already contains tel: is parsed as is; otherwise tel: is prefixed, so
        // 010-1234 becomes tel:010-1234.
        if(number.contains(start))
            uri = Uri.parse(number);
        else
            uri = Uri.parse(start + number);

        // The toast shows the number with any tel: removed.
        AppUtil.showToast(activity, "연결중:" + number.replace("tel:", ""), -1, 100);

        Intent intent = new Intent();

        // ACTION_CALL dials at once rather than opening the dialer, and it needs the CALL_PHONE
        // permission granted at runtime.
        intent.setAction(android.content.Intent.ACTION_CALL);

        intent.setData(uri);

        try {

            activity.startActivityForResult(intent, requestCode);

        } catch (ActivityNotFoundException ex) {

            ex.printStackTrace();
        }
    }

}
