/*
 * Reads the device contacts through the ContentResolver and returns, sorted by name, those that
 * have a phone number. For each contact only the first phone number is kept, cleaned of spaces,
 * hyphens and parentheses, and turned into "+91" form when it is a 10-digit number or an 11-digit
 * number with a leading 0.
 */
package com.nortedor.nortedor_prod.utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.nortedor.nortedor_prod.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactsLoader {

    public ArrayList<Contact> loadContacts(Activity activity) {
        ArrayList<Contact> contacts = new ArrayList<>();
        ContentResolver contentResolver = activity.getContentResolver();
        // Queries every contact with all columns. A second query per contact fetches its phone
        // numbers.
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if ((cursor.getCount() > 0)) {
            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // HAS_PHONE_NUMBER comes back as a string holding a number. Contacts where it is 0
                // are skipped without a phone query.
                if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    contact.setName(name);

                    // Selects this contact's phone rows by CONTACT_ID, with the ID bound as a
                    // parameter.
                    Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                    while (phoneCursor.moveToNext()) {

                        String phoneNo = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        //clean it
                        phoneNo = phoneNo.replaceAll("\\s+", "");
                        // Removes whitespace, hyphens and parentheses. For example, "(098)
                        // 765-43210" becomes "09876543210".
                        phoneNo = phoneNo.replaceAll("[\\s\\-()]", "");

                        System.out.println("length==" + phoneNo.length());
                        // Numbers that already start with "+" stay as they are. "9876543210" (10
                        // digits) becomes "+919876543210", "09876543210" (11 digits, leading 0)
                        // drops the 0 and becomes "+919876543210", and any other length stays
                        // unchanged.
                        if (!phoneNo.startsWith("+")) {
                            if (phoneNo.length() == 10) {
                                phoneNo = "+91" + phoneNo;
                            } else if (phoneNo.length() == 11 && phoneNo.startsWith("0")) {
                                phoneNo = "+91" + phoneNo.subSequence(1, phoneNo.length());
                            }
                        }
                        contact.setMobileNo(phoneNo);

                        // Stops after the first phone row, so a contact with several numbers keeps
                        // only the first.
                        break;
                    }
                    phoneCursor.close();
                    // A contact with no phone rows has no mobile number and is left out.
                    if (contact.getMobileNo() != null)
                        contacts.add(contact);
                }

            }
        }
        cursor.close();
        // Sorts with String.compareTo, which is case-sensitive, so all uppercase initials come
        // before lowercase ones.
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(final Contact object1, final Contact object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });
        return contacts;
    }
}
