/*
 * Loads the device's contacts that have phone numbers into a static cache and normalizes Israeli
 * phone numbers. readContacts queries the contacts provider, then queries each contact's phone
 * rows, drops duplicate numbers, and stores the last number read, formatted as E.164 with default
 * region IL, as the main phone. getContacts returns the cache once a load has run, otherwise
 * triggers readContacts. A pending contactsAction callback receives the list once when loading
 * ends, and the remaining helpers convert and validate numbers against country code 972.
 */
package com.talrerio.rsvp.framewrok.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.framewrok.models.offline.Contact;
import com.talrerio.rsvp.framewrok.models.offline.ManyPhonesModel;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ContactsUtil {

    /**
     * Shared cache; while it is non-empty readContacts returns it without querying again.
     */
    private static List<Contact> contacts = new ArrayList<>();
    /**
     * Run with the loaded list at the end of readContacts, then cleared so it fires only once.
     */
    private static TAction<List<Contact>> contactsAction;
    /**
     * Set after any pass with a content resolver, even one that found no contacts, so getContacts
     * then returns the possibly empty cache.
     */
    private static boolean isContactsLoaded = false;

    public static List<Contact> readContacts() {
        // An empty cache means another query, so a device with no numbered contacts is queried on
        // every direct call.
        if (contacts == null || contacts.size() == 0) {
            contacts = new ArrayList<>();
            ContentResolver cr = TalreRioApplication.context.getContentResolver();
            if (cr != null) {
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
                if (cur != null && cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // Contacts whose HAS_PHONE_NUMBER is 0 are skipped and never reach the
                        // cache.
                        int haveNumber = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                        if (haveNumber > 0) {
                            Cursor curMultiPhones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                            ArrayList<ManyPhonesModel> temp = new ArrayList<>();
                            String phoneNumber = "";
                            if (curMultiPhones != null) {
                                while (curMultiPhones.moveToNext()) {
                                    phoneNumber = curMultiPhones.getString(curMultiPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    if (phoneNumber != null && !phoneNumber.isEmpty()) {
                                        // Strips parentheses, spaces and hyphens, so "(050)
                                        // 123-4567" becomes "0501234567" before the duplicate
                                        // check.
                                        phoneNumber = phoneNumber.replaceAll("[() -]", "");
                                        if (!isContactAdded(temp, phoneNumber) || temp.size() == 0) {
                                            // The index is the list size before adding, so kept
                                            // numbers get 0, 1, 2 in row order.
                                            temp.add(new ManyPhonesModel(phoneNumber, temp.size()));
                                        }
                                    }
                                }
                                curMultiPhones.close();
                            }
                            Contact contact = new Contact();
                            contact.setName(name);
                            // Uses the number from the last phone row read, not the first; if
                            // parsing fails the stored phone is an empty string.
                            contact.setPhone(getPhoneWithCountryCode(phoneNumber).replaceAll("[() -]", ""));
                            contact.setId(id);
                            contact.setListAllPhones(temp);
                            contacts.add(contact);
                        }
                    }
                    cur.close();
                } else if (cur != null) {
                    cur.close();
                }
                isContactsLoaded = true;
                if (contactsAction != null) {
                    contactsAction.execute(contacts);
                    contactsAction = null;
                }
            }
        }
        return contacts;
    }

    public static List<Contact> getContacts() {
        if (isContactsLoaded) {
            Timber.d("Contacts loaded. " + contacts.size());
            return contacts;
        } else {
            Timber.d("Contacts loading... ");
            return readContacts();
        }
    }

    public static String getPhoneWithCountryCode(String phone) {
        String num = "";
        Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // Region IL lets local numbers parse, so "0501234567" formats to "+972501234567".
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, "IL");
            num = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return num;
    }

    public static String getPhoneWithoutCountryCode(String phone) {
        // Replaces every occurrence of +972 with 0, e.g. "+972501234567" gives "0501234567".
        return phone.replace("+972", "0");
    }

    private static boolean isContactAdded(ArrayList<ManyPhonesModel> temp, String phoneNumber) {
        // Both sides are stripped the same way so only digit differences make numbers distinct.
        phoneNumber = phoneNumber.replaceAll("[() -]", "");
        for (ManyPhonesModel p : temp) {
            if (p == null || p.getPhone() == null) {
                continue;
            }
            String t = p.getPhone().replaceAll("[() -]", "");
            if (t.equals(phoneNumber)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPhoneValid(String phone) {
        if (phone == null || phone.isEmpty()) {
            return false;
        } else {
            Timber.d("phone - " + phone);
            try {
                // Drops +972 and then every character except digits and dots, so
                // "+972-50-123-4567" becomes "501234567"; a leading 0 is lost by the long
                // conversion anyway.
                String n = phone.replace("+972", "");
                n = n.replaceAll("[^\\d.]", "");
                // An empty or dotted string throws NumberFormatException here, which ends in
                // false.
                long p = Long.valueOf(n);
                Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
                number.setCountryCode(972);
                number.setNationalNumber(p);
                Timber.d("number - " + number);
                Timber.d("is number valid - " + PhoneNumberUtil.getInstance().isValidNumber(number));
                // Validity is judged only as an Israeli number, whatever country the input came
                // from.
                return PhoneNumberUtil.getInstance().isValidNumber(number);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
