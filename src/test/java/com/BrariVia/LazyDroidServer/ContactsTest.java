/*
 * Exercises the contacts helper directly and the server's /Services/Contacts endpoints, all
 * against the Robolectric contacts provider. Before each test, seed adds two contacts, reads their
 * raw ids back by phone number and attaches a photo row to the first one only. Endpoint tests call
 * startApp first; handler tests use the helper without starting the app. Ordering assertions
 * expect the first seeded contact to come first.
 */
package com.BrariVia.LazyDroidServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;

import com.BrariVia.LazyDroidServer.Helpers.ContactsHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppTestCase {
    /**
     * Arbitrary bytes stored as the first contact's photo; the Image endpoint must return them
     * unchanged.
     */
    static final byte[] PHOTO = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
    /**
     * A new helper is built for every test in seed; alice and bob hold the raw contact ids read
     * back after insertion.
     */
    ContactsHandler contacts;
    String alice;
    String bob;

    @Before
    public void seed() throws Exception {
        contacts = new ContactsHandler(phone.app);
        // The Type asserted later for this contact is the part of the account string after the
        // bar.
        contacts.addContact("Alice", "alice@example.com | com.google", "+15551230001", 2);
        contacts.addContact("Bob", "bob|local", "+15559990002", 1);
        // Ids are read back through getContactsByNumber, so seeding depends on number lookup
        // working.
        alice = idOf("+15551230001");
        bob = idOf("+15559990002");
        // The photo data row is inserted straight into the provider, so only the first contact
        // reports HasPhoto true.
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, alice);
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, PHOTO);
        phone.app.getContentResolver().insert(Data.CONTENT_URI, photo);
    }

    /**
     * Returns the Id field of the first contact that matches the number.
     */
    private String idOf(String number) {
        JSONObject details = (JSONObject) contacts.getContactsByNumber(number).get(0);
        return details.optString("Id");
    }

    /**
     * Raw bytes of the bundled fallback icon, which the Image endpoint serves when a contact has
     * no photo.
     */
    private byte[] defaultIcon() throws Exception {
        return phone.app.getResources().openRawResource(R.drawable.contact_no_icon).readAllBytes();
    }

    @Test
    public void imageGivesThePhotoOrTheDefaultIcon() throws Exception {
        startApp();
        assertArrayEquals(PHOTO, get("/Services/Contacts/Image?id=" + alice).bytes);
        // Id 0 matches no contact, so the fallback icon is served as image/png; the second contact
        // exists but has no photo and gets the same icon.
        Response none = get("/Services/Contacts/Image?id=0");
        assertEquals("image/png", none.headers.get("Content-Type"));
        assertArrayEquals(defaultIcon(), none.bytes);
        assertArrayEquals(defaultIcon(), get("/Services/Contacts/Image?id=" + bob).bytes);

        // Destroying the service must clear ServerService.running.
        phone.service.destroy();
        phone.service = null;
        assertFalse(ServerService.running);
    }

    @Test
    public void phoneStatusNamesTheRingingContact() throws Exception {
        startApp();
        JSONObject idle = new JSONObject(get("/Services/Contacts/GetPhoneStatus").body()).getJSONObject("Custom");
        assertEquals(0, idle.getInt("State"));
        assertEquals("", idle.getString("Name"));

        TelephonyManager telephony = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The new call state reaches the app asynchronously, so the loop polls every 100 ms, at
        // most 50 times (about 5 s), until State is no longer 0.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15551230001");
        JSONObject ringing = null;
        for (int i = 0; i < 50 && (ringing == null || ringing.getInt("State") == 0); i++) {
            Thread.sleep(100);
            ringing = new JSONObject(get("/Services/Contacts/GetPhoneStatus").body()).getJSONObject("Custom");
        }
        // The ringing number must resolve to the seeded contact's name, its number and its raw id.
        assertEquals(TelephonyManager.CALL_STATE_RINGING, ringing.getInt("State"));
        assertEquals("Alice", ringing.getString("Name"));
        assertEquals("+15551230001", ringing.getString("Number"));
        assertEquals(alice, ringing.getString("Id"));
    }

    @Test
    public void listMapAndTheDemoMessage() throws Exception {
        startApp();
        JSONArray map = new JSONObject(get("/Services/Contacts/ListMap").body()).getJSONArray("Custom");
        // ListMap entries are display strings in the form name<number>, in seeded order.
        assertEquals("Alice<+15551230001>", map.getJSONObject(0).getString("display"));
        assertEquals("Bob<+15559990002>", map.getJSONObject(1).getString("display"));

        JSONObject list = new JSONObject(get("/Services/Contacts/List").body());
        // The full List endpoint is refused in demo mode with the app's demo message.
        assertFalse(list.getBoolean("success"));
        assertEquals(phone.app.getString(R.string.demo_version_message), list.getJSONObject("Error").getString("Message"));
    }

    @Test
    public void handlerListsAndDetails() throws Exception {
        ArrayList all = contacts.getAllContacts();
        assertEquals(2, all.size());
        JSONObject first = (JSONObject) all.get(0);
        assertEquals("Alice", first.getString("Name"));
        assertEquals("com.google", first.getString("Type"));
        assertTrue(first.getBoolean("HasPhoto"));
        assertFalse(((JSONObject) all.get(1)).getBoolean("HasPhoto"));

        // After a second number and an email are added, Phones holds two entries and the first is
        // marked Primary.
        contacts.addPhoneNumber(alice, "+15550000003", 3);
        contacts.addEmail(alice, "alice@example.com", 1);
        JSONObject details = (JSONObject) contacts.getContactDetails(alice).get(0);
        assertEquals("Alice", details.getString("DisplayName"));
        assertEquals(2, details.getJSONArray("Phones").length());
        assertTrue(details.getJSONArray("Phones").getJSONObject(0).getBoolean("Primary"));
        assertEquals("alice@example.com", details.getJSONArray("Emails").getJSONObject(0).getString("Address"));
        assertEquals("My Contacts", details.getJSONArray("Groups").getJSONObject(0).getString("Title"));
        // getAllContacts gathers every number of a contact under Numbers.
        assertEquals(2, ((JSONObject) contacts.getAllContacts().get(0)).getJSONArray("Numbers").length());
    }

    @Test
    public void handlerUpdatesStarsAndDeletes() throws Exception {
        contacts.updateName(bob, "Robert");
        contacts.toggleStarred(bob);
        JSONObject details = (JSONObject) contacts.getContactDetails(bob).get(0);
        assertEquals("Robert", details.getString("DisplayName"));
        assertTrue(details.getBoolean("Starred"));
        contacts.toggleStarred(bob);
        assertFalse(((JSONObject) contacts.getContactDetails(bob).get(0)).getBoolean("Starred"));

        // The number is passed with spaces around it and must still match exactly one row; after
        // it is removed, getAllContacts no longer lists that contact.
        assertEquals(1, contacts.deletePhoneNumber(bob, " +15559990002 "));
        assertEquals(1, contacts.getAllContacts().size());
        // Deleting the raw contact must also remove all of its data rows, which is checked
        // straight in the provider.
        assertEquals(1, contacts.deleteRawContact(alice));
        assertEquals(0, contacts.getAllContacts().size());
        try (Cursor rows = phone.app.getContentResolver().query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + " = ?", new String[] { alice }, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void handlerLabelTypesAndAccounts() throws Exception {
        // Both 'phone' and 'EMAIL' must return label types, and in both lists the first entry has
        // index 1; for phones its name is Home.
        JSONObject home = (JSONObject) contacts.getLabelTypes("phone").get(0);
        assertEquals(1, home.getInt("Index"));
        assertEquals("Home", home.getString("TypeName"));
        assertEquals(1, ((JSONObject) contacts.getLabelTypes("EMAIL").get(0)).getInt("Index"));

        // After an account is registered in the shadow AccountManager, getAccounts returns it in
        // the same 'name | type' form that addContact accepts, and a third contact can be created
        // under it.
        shadowOf(AccountManager.get(phone.app)).addAccount(new Account("alice@example.com", "com.google"));
        String account = ((JSONObject) contacts.getAccounts().get(0)).getString("account");
        assertEquals("alice@example.com | com.google", account);
        contacts.addContact("Carol", account, "+15554440004", 2);
        assertEquals(3, contacts.getAllContacts().size());
    }
}
