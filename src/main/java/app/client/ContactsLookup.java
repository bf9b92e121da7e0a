package app.client;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsLookup {
    public static final String[] PROJECTION = new String[]{"_id", "display_name"};

    /**
     * lookupKey is matched against contact_id, so it must be a contact id. Every raw contact of
     * that contact is deleted.
     */
    public static void deleteRawContacts(Context context, String lookupKey) {
        String selection = "contact_id=?";
        context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, selection,
                new String[]{String.valueOf(lookupKey)});
    }
    
    /**
     * Returns the id of the first contact whose display name contains name, whose phones match
     * phone and whose e-mails match email. Returns
     * null when none match or the query gives no cursor.
     */
    public String findContact(Context context, String name, String phone, String email) {
        boolean phoneMatch, emailMatch;
        String foundKey = null;
        ContentResolver resolver = context.getContentResolver();
        
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION,
                "display_name LIKE ?", new String[]{"%" + name + "%"}, null);
        if (cursor == null) return null;
        
        while (cursor.moveToNext()) {
            String contactKey = cursor.getString(0);
            cursor.getString(1);
            phoneMatch = phoneMatches(resolver, contactKey, phone, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            emailMatch = phoneMatches(resolver, contactKey, email, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            if (phoneMatch && emailMatch) {
                foundKey = contactKey;
                break;
            }
        }
        cursor.close();
        return foundKey;
    }

    /**
     * A null number, or one shorter than 5 characters, counts as a match, so it never excludes a
     * contact. Dashes are stripped on both sides before comparing, e.g. 12-345-678 equals
     * 12345678. rows is the contact's phones or e-mails, whose value is in "data1" for both.
     */
    public boolean phoneMatches(ContentResolver resolver, String contactKey, String phoneText, Uri rows) {
        if (phoneText == null) return true;
        if (phoneText.length() < 5) return true;

        Cursor phoneCursor = resolver.query(rows,
                null,
                "contact_id = ?",
                new String[]{contactKey},
                null);

        // A phone query that gives no cursor rejects the contact.
        if (phoneCursor == null) return false;
        phoneText = phoneText.replace("-", "");
        boolean found = false;
        while (phoneCursor.moveToNext()) {
            int phNumberIndex = phoneCursor.getColumnIndex("data1");

            String contactPhone = phoneCursor.getString(phNumberIndex);
            if (contactPhone == null) {
                continue;
            }
            contactPhone = contactPhone.replace("-", "");
            if (phoneText.equalsIgnoreCase(contactPhone)) {
                found = true;
                break;
            }
        }
        phoneCursor.close();
        return found;
    }
}
