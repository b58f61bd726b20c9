package com.BrariVia.LazyDroidServer.Helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.BrariVia.LazyDroidServer.R;
import com.android.internal.telephony.ITelephony;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and edits the device contacts and controls calls. Call state comes from a listener on its
 * own looper thread, started on first use by the call methods.
 */
public class ContactsHandler {

	public final String logTag = "CONTACTS_HANDLER";

	final TelephonyManager telephonyManager;
	final AudioManager audioManager;

	Context context;
	String callNumber;
	/**
	 * Written by the listener thread and read by request threads. It holds a
	 * TelephonyManager.CALL_STATE_* value.
	 */
	int phoneState;
	PhoneStateListener phoneListener;
	Handler handler;
	/**
	 * True while a call placed or answered here is considered active. endCall uses it to decide
	 * whether to hang up.
	 */
	boolean callActive = false;

	public ContactsHandler(Context context) {
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// runs on the listener thread: prepares its looper, then registers the handler and the call state listener
	static void listenForCalls(ContactsHandler contactsHandler) {
		Looper.prepare();
		contactsHandler.handler = new CallStateHandler(contactsHandler);
		contactsHandler.phoneListener = new CallStateListener(contactsHandler);
		contactsHandler.telephonyManager.listen(contactsHandler.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		Looper.loop();
	}

	/**
	 * Linear scan over every contact. The first contact with a number matching per
	 * AppUtils.samePhoneNumber wins. With no match, a placeholder with Id 0 is returned, and
	 * getContactPhoto maps Id "0" to the default icon.
	 */
	private JSONObject findContactByNumber(String number)
			throws JSONException {
		JSONObject contact = new JSONObject();
		boolean found = false;
		ArrayList<JSONObject> contacts = getAllContacts();
		for (JSONObject thisContact : contacts) {
			if (found)
				break;
			JSONArray contactNumbers = (JSONArray) thisContact.get("Numbers");
			for (int i = 0; i < contactNumbers.length(); i++)
				if (AppUtils.samePhoneNumber(number, contactNumbers.getString(i))) {
					contact = thisContact;
					found = true;
					break;
				}
		}

		// The placeholder uses "Number" while a found contact carries "Numbers" instead. Callers
		// reading the result should rely only on Name and Id.
		if (!found) {
			contact.put("Name", "Unkown");
			contact.put("Number", number);
			contact.put("Id", 0);
		}

		return contact;
	}

	/**
	 * Returns only the first raw contact row of the aggregate contact. Returns "-1" when there is
	 * none or the query throws, and that value is passed on to the inserts and updates that use
	 * it.
	 */
	private String getRawContactId(String contactId) {
		String rawId = "-1";

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID
							+ " = ?", new String[] { contactId }, null);

			if (cursor.moveToFirst()) {
				rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rawId;
	}

	/**
	 * phoneListener is assigned by listenForCalls on the new thread, so it stays null until that
	 * thread gets to run. The 500 ms sleep is what lets callers find handler and phoneListener set
	 * afterwards.
	 */
	private void startPhoneListener() {
		if (phoneListener == null) {
			Thread dispatchThread = new Thread(new ListenerThread(this));
			dispatchThread.start();
			try {
				// give time for the dispatch thread to initialize the looper
				// and its handler
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both inputs are trimmed and the number must match the stored text exactly. Returns the count
	 * of deleted rows, 0 when nothing matched.
	 */
	public final int deletePhoneNumber(String contactId, String number) {
		String select = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +
				ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " +
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
		String[] args = new String[] {
				contactId.trim(),
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
				number.trim() };
		return context.getContentResolver().delete(
				ContactsContract.Data.CONTENT_URI, select, args);
	}

	/**
	 * Matches NUMBER exactly, not by AppUtils.samePhoneNumber, and keeps only the first contact found.
	 * No match leaves id null, and getContactDetails then throws.
	 */
	public final ArrayList getContactsByNumber(String number) {
		String id = null;
		Cursor cursorPhone = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID },
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
				new String[] { number }, null);

		// The break makes this loop run at most once; it behaves as an if.
		while (cursorPhone.moveToFirst()) {
			id = cursorPhone.getString(0);
			break;
		}
		try {
			cursorPhone.close();
		} catch (Exception e) {
		}

		return getContactDetails(id);
	}

	/**
	 * handler exists only after the listener thread has started through startPhoneListener.
	 * Before that there is no listener to stop, and nothing is sent.
	 */
	public final void notifyHandler() {
		if (handler != null)
			handler.sendEmptyMessage(0);
	}

	/**
	 * The number goes onto the first raw contact of the contact, as chosen by getRawContactId.
	 */
	public final void addPhoneNumber(String contactId, String number, int type)
			throws OperationApplicationException, RemoteException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValue(Data.RAW_CONTACT_ID, getRawContactId(contactId))
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, number)
				.withValue(Phone.TYPE, type)
				.build());
		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	public final void addContact(String name, String account, String phone, int type)
			throws OperationApplicationException, RemoteException {
		// Expects "name|type", the same shape getAccounts produces ("name | type"). The parts are
		// trimmed, so spaces around the bar are fine. Without a bar, accountData[1] throws
		// ArrayIndexOutOfBoundsException before anything is written.
		String[] accountData = account.split("\\|");
		String accountName = accountData[0].trim();
		String accountType = accountData[1].trim();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(RawContacts.ACCOUNT_NAME, accountName)
				.build());

		// Back reference 0 takes the raw contact id produced by the insert at index 0 of this
		// batch. The raw contact insert must stay first, or every data row attaches to the wrong
		// id.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name)
				.build());

		// Puts the new contact in the group whose row id is 1.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(GroupMembership.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
				.withValue(GroupMembership.GROUP_ROW_ID, 1)
				.build());

		// The one phone given at creation is marked primary.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, phone)
				.withValue(Phone.TYPE, type)
				.withValue(Phone.IS_PRIMARY, 1)
				.build());

		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/**
	 * Matches Email.DATA, which holds the address, after trimming both inputs.
	 */
	public final int deleteEmail(String contactId, String email) {
		String select = Email.CONTACT_ID + " = ? AND " +
				Email.MIMETYPE + " = ? AND " +
				Email.DATA + " = ?";
		String[] args = new String[] {
				contactId.trim(),
				Email.CONTENT_ITEM_TYPE,
				email.trim() };
		return context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, select, args);
	}

	/**
	 * Returns one JSON object per contact that has at least one phone number, with every number in
	 * Numbers.
	 */
	public final ArrayList getAllContacts() {
		ArrayList result = new ArrayList();
		String sortOrder = Phone.DISPLAY_NAME + ", " + Phone.CONTACT_ID;

		Cursor cursor = context.getContentResolver().query(
				Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID, RawContacts.ACCOUNT_TYPE },
				null,
				null,
				sortOrder);

		int contactsCount = cursor.getCount();
		if (contactsCount > 0) {
			// Starting empty means the first row never flushes anything. The contactsCount > 0
			// guard ensures tmp is non-null at the flush after the loop.
			String oldContactId = "";

			// Rows of one contact are folded into a single record. A record is flushed only when
			// the contact id changes, and the last one is flushed after the loop. Rows for A, A, B
			// give two records, A with two numbers. This relies on rows of the same contact
			// arriving next to each other, which the order by name, then id, gives.
			ContactRecord tmp = null;
			while (cursor.moveToNext()) {

				String currentContactId = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
				String currentNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				String type = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
				boolean hasPhoto = cursor.getString(cursor.getColumnIndex(Data.PHOTO_ID)) != null;

				if (oldContactId.length() > 0 && !oldContactId.equals(currentContactId)) {
					HashMap record = new HashMap();
					record.put("Id", tmp.id);
					record.put("Name", tmp.name);
					record.put("Type", tmp.type);
					record.put("HasPhoto", tmp.hasPhoto);
					record.put("Numbers", new JSONArray(tmp.numbers));
					result.add(new JSONObject(record));
					tmp = null;
				}

				if (tmp == null) {
					String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
					tmp = new ContactRecord(this, currentContactId, name, type, hasPhoto);
				}
				tmp.numbers.add(currentNumber);
				oldContactId = currentContactId;
			}

			HashMap record = new HashMap();
			record.put("Id", tmp.id);
			record.put("Name", tmp.name);
			record.put("Type", tmp.type);
			record.put("HasPhoto", tmp.hasPhoto);
			record.put("Numbers", new JSONArray(tmp.numbers));
			result.add(new JSONObject(record));
		}

		cursor.close();
		return result;
	}

	/**
	 * Builds one JSON record with every data kind of the contact, each kind as its own array.
	 */
	public final ArrayList getContactDetails(String id)
	{
		// A null or empty id throws a plain checked Exception through sneakyThrow, even though
		// this method declares none.
		if (id == null || id.length() == 0)
			throw ContactsHandler.<RuntimeException>sneakyThrow(new Exception("Id can't be null."));

		HashMap mainRecord = new HashMap();

		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				null,
				ContactsContract.Contacts._ID + " = ?",
				new String[] { id },
				null);

		// When no contact has this id, mainRecord stays empty. The result is then a one-element
		// list holding an empty JSON object.
		if (cursor.moveToNext())
		{
			mainRecord.put(
					"LastTimeContacted",
					cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED)));

			mainRecord.put(
					"DisplayName",
					cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

			mainRecord.put(
					"Id",
					cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));

			// STARRED is read as text, and only "1" counts as starred.
			String starred = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));
			mainRecord.put(
					"Starred",
					starred.equals("1"));

			String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
			mainRecord.put("HasPhoto", photoId != null);

			Cursor phone = context.getContentResolver()
					.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							new String[] { id },
							null);

			ArrayList phoneNumberList = new ArrayList();

			while (phone.moveToNext())
			{
				HashMap phoneNumberRecord = new HashMap();

				String number = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				phoneNumberRecord.put("Number", number);

				// Primary is true only when IS_PRIMARY reads "1".
				String isPrimary = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY));
				phoneNumberRecord.put("Primary", isPrimary.equals("1"));

				int type = phone.getInt(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				String typeName = context.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
				phoneNumberRecord.put("Type", typeName);

				String custom = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
				phoneNumberRecord.put("Custom", custom);

				phoneNumberList.add(new JSONObject(phoneNumberRecord));
			}

			phone.close();
			mainRecord.put("Phones", new JSONArray(phoneNumberList));

			// E-mail

			Cursor emails = context.getContentResolver()
					.query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
							new String[] { id },
							null);

			ArrayList emailsList = new ArrayList();

			while (emails.moveToNext())
			{
				HashMap emailRecord = new HashMap();

				String address = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
				emailRecord.put("Address", address);

				int type = emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
				String typeName = context.getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(type));
				emailRecord.put("Type", typeName);

				String custom = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
				emailRecord.put("Custom", custom);

				emailsList.add(new JSONObject(emailRecord));
			}

			emails.close();
			mainRecord.put("Emails", new JSONArray(emailsList));

			// Notes

			String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] noteWhereParams = new String[] { id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };

			Cursor notes = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);

			ArrayList notesList = new ArrayList();

			while (notes.moveToNext())
			{
				String note = notes.getString(notes.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));

				// Empty notes are dropped, so the Notes array holds only non-empty text.
				if (note != null && !note.equals(""))
					notesList.add(note);
			}

			notes.close();
			mainRecord.put("Notes", new JSONArray(notesList));

			// Postal Addresses

			String addressWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] addressWhereParams = new String[] { id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };

			Cursor addresses = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, addressWhere, addressWhereParams, null);

			ArrayList addressesList = new ArrayList();

			while (addresses.moveToNext())
			{
				HashMap addressRecord = new HashMap();

				String city = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
				addressRecord.put("City", city);

				String country = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
				addressRecord.put("Country", country);

				String postCode = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
				addressRecord.put("PostCode", postCode);

				String region = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
				addressRecord.put("Region", region);

				String poBox = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
				addressRecord.put("PoBox", poBox);

				String neighborhood = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
				addressRecord.put("Neighborhood", neighborhood);

				String formatedAddress = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
				addressRecord.put("FormattedAddress", formatedAddress);

				String street = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				addressRecord.put("Street", street);

				int type = addresses.getInt(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
				String typeLabel = context.getString(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabelResource(type));
				addressRecord.put("Type", typeLabel);

				String custom = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
				addressRecord.put("Custom", custom);

				addressesList.add(new JSONObject(addressRecord));
			}

			addresses.close();
			mainRecord.put("PostalAddresses", new JSONArray(addressesList));

			// IMs

			String imWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] imWhereParams = new String[] { id, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };

			Cursor ims = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, imWhere, imWhereParams, null);

			ArrayList imsList = new ArrayList();

			while (ims.moveToNext())
			{
				HashMap imRecord = new HashMap();

				String address = ims.getString(ims.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
				imRecord.put("Address", address);

				int protocol = ims.getInt(ims.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
				String protocolLabel = context.getString(ContactsContract.CommonDataKinds.Im.getProtocolLabelResource(protocol));
				imRecord.put("Protocol", protocolLabel);

				String custom = ims.getString(ims.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
				imRecord.put("Custom", custom);

				imsList.add(new JSONObject(imRecord));
			}

			ims.close();
			mainRecord.put("InstantMessengers", new JSONArray(imsList));

			// Organizations
			String organizationWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] organizationWhereParams = new String[] { id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

			Cursor organizations = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, organizationWhere, organizationWhereParams, null);

			ArrayList organizationList = new ArrayList();

			while (organizations.moveToNext())
			{
				HashMap organizationRecord = new HashMap();

				String name = organizations.getString(organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
				organizationRecord.put("Name", name);

				String title = organizations.getString(organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
				organizationRecord.put("Title", title);

				String department = organizations.getString(organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
				organizationRecord.put("Department", department);

				String jobDescription = organizations.getString(organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
				organizationRecord.put("JobDescription", jobDescription);

				String officeLocation = organizations.getString(organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));
				organizationRecord.put("OfficeLocation", officeLocation);

				String symbol = organizations.getString(organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.SYMBOL));
				organizationRecord.put("Symbol", symbol);

				int type = organizations.getInt(organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
				String typeText = context.getString(ContactsContract.CommonDataKinds.Organization.getTypeLabelResource(type));
				organizationRecord.put("Type", typeText);

				String custom = organizations.getString(organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL));
				organizationRecord.put("Custom", custom);

				organizationList.add(new JSONObject(organizationRecord));
			}

			organizations.close();
			mainRecord.put("Organizations", new JSONArray(organizationList));

			// Nicknames

			String nicknameWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] nicknameWhereParams = new String[] { id, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE };

			Cursor nicknames = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, nicknameWhere, nicknameWhereParams, null);

			ArrayList nicknameList = new ArrayList();

			while (nicknames.moveToNext())
			{
				String nickname = nicknames.getString(nicknames.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));

				// Null nicknames are dropped.
				if (nickname != null)
					nicknameList.add(nickname);
			}

			nicknames.close();
			mainRecord.put("Nicknames", new JSONArray(nicknameList));

			// Websites
			String webSiteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] webSiteWhereParams = new String[] {id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};

			Cursor webSites = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, webSiteWhere, webSiteWhereParams, null);

			ArrayList webSitesList = new ArrayList();

			while (webSites.moveToNext())
			{
				HashMap webSiteRecord = new HashMap();

				String uri = webSites.getString(webSites.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
				webSiteRecord.put("Uri", uri);

				// Website types outside the cases below, custom ones included, are reported as
				// "Other".
				String typeName = "Other";
				int typeId = webSites.getInt(webSites.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));

				switch (typeId)
				{
					case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
						typeName = "Blog";
						break;
					case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
						typeName = "Ftp";
						break;
					case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
						typeName = "Home";
						break;
					case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
						typeName = "Homepage";
						break;
					case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
						typeName = "Profile";
						break;
					case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
						typeName = "Work";
						break;
				}

				webSiteRecord.put("Type", typeName);

				String custom = webSites.getString(webSites.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
				webSiteRecord.put("Custom", custom);

				webSitesList.add(new JSONObject(webSiteRecord));
			}

			webSites.close();
			mainRecord.put("Websites", new JSONArray(webSitesList));

			// Events

			String eventWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] eventWhereParams = new String[] {id, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};

			Cursor events = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, eventWhere, eventWhereParams, null);

			ArrayList eventsList = new ArrayList();

			while (events.moveToNext())
			{
				HashMap eventRecord = new HashMap();

				String date = events.getString(events.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
				eventRecord.put("Date", AppUtils.parseDate(date));

				String custom = events.getString(events.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
				eventRecord.put("Custom", custom);

				String typeText = context.getString(
						ContactsContract.CommonDataKinds.Event.getTypeResource(
						events.getInt(events.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE))));

				eventRecord.put("Type", typeText);

				eventsList.add(new JSONObject(eventRecord));
			}

			events.close();

			mainRecord.put("Events", new JSONArray(eventsList));

			// Groups

			String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] whereParams = new String[] { id, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE };

			Cursor groupsCursor = context
					.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParams, null);

			ArrayList groupsList = new ArrayList();

			// Each membership row names a group id that is resolved in the Groups table. A
			// membership with no matching group row is skipped.
			while (groupsCursor.moveToNext())
			{
				HashMap groupItem = new HashMap();

				String groupId = groupsCursor
						.getString(groupsCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));

				String[] columnsToReturn = new String[] {
						ContactsContract.Groups._ID,
						ContactsContract.Groups.TITLE,
						ContactsContract.Groups.SYSTEM_ID,
						ContactsContract.Groups.NOTES
				};

				where = ContactsContract.Groups._ID + " = ? ";
				// where and whereParams are reused per group. The outer cursor was already opened
				// with the membership values, so overwriting them here has no effect on it.
				whereParams = new String[] { groupId };

				Cursor groupDataCursor = context.getContentResolver()
						.query(ContactsContract.Groups.CONTENT_URI, columnsToReturn, where, whereParams, ContactsContract.Groups.SYSTEM_ID + " ASC");

				if (groupDataCursor.moveToNext())
				{
					groupItem.put("Id", groupDataCursor.getString(groupDataCursor.getColumnIndex(ContactsContract.Groups._ID)));
					groupItem.put("Title", groupDataCursor.getString(groupDataCursor.getColumnIndex(ContactsContract.Groups.TITLE)));
					groupItem.put("SystemId", groupDataCursor.getString(groupDataCursor.getColumnIndex(ContactsContract.Groups.SYSTEM_ID)));
					groupItem.put("Notes", groupDataCursor.getString(groupDataCursor.getColumnIndex(ContactsContract.Groups.NOTES)));
					groupsList.add(new JSONObject(groupItem));
				}

				groupDataCursor.close();
			}

			mainRecord.put("Groups", new JSONArray(groupsList));

			groupsCursor.close();
		}

		try {
			cursor.close();
		} catch (Exception e) {
		}

		ArrayList mainList = new ArrayList();
		mainList.add(new JSONObject(mainRecord));

		return mainList;
	}

	/**
	 * Like addPhoneNumber, the row attaches to the first raw contact of the given contact.
	 */
	public final void addEmail(String contactId, String email, int emailType)
			throws OperationApplicationException, RemoteException
	{
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValue(Data.RAW_CONTACT_ID, getRawContactId(contactId))
				.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
				.withValue(Email.DATA, email)
				.withValue(Email.TYPE, emailType)
				.build());
		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/**
	 * The address must equal the stored formatted address exactly. Unlike deletePhoneNumber and
	 * deleteEmail, the inputs are not trimmed.
	 */
	public final int deletePostalAddress(String contactId, String address) {
		String select = ContactsContract.Data.CONTACT_ID + " = ? AND " +
				ContactsContract.Data.MIMETYPE + " = ? AND " +
				StructuredPostal.FORMATTED_ADDRESS + " = ?";
		String[] args = new String[] {
				contactId,
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
				address };
		return context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, select, args);
	}

	public final InputStream getContactPhoto(String contactId) {
		InputStream is;

		// Id "0" is the placeholder id from findContactByNumber. Id "0" and empty ids both get the
		// bundled icon without querying the provider.
		if ((contactId.equalsIgnoreCase("0")) || (contactId.length() <= 0)) {
			is = context.getResources().openRawResource(R.drawable.contact_no_icon);
		} else {
			is = ContactsContract.Contacts.openContactPhotoInputStream(context
					.getContentResolver(), Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));

			// openContactPhotoInputStream yields null for contacts without a photo, so the same
			// fallback icon is used.
			if (is == null)
				is = context.getResources().openRawResource(R.drawable.contact_no_icon);
		}

		return is;
	}

	public final ArrayList getPhoneNumbers() {
		ArrayList result = new ArrayList();
		String sortOrder = Phone.DISPLAY_NAME;

		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				sortOrder);

		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// "data1" and "display_name" are the column names behind Phone.NUMBER and
				// Phone.DISPLAY_NAME. Changing the projection means changing these too.
				String number = cursor.getString(cursor
						.getColumnIndex("data1"));
				String name = cursor.getString(cursor
						.getColumnIndex("display_name"));

				HashMap map = new HashMap();
				map.put("phone-number", number);
				// For example, "Ann" with "555" gives "Ann<555>".
				map.put("display", (name + "<" + number + ">"));
				result.add(new JSONObject(map));
			}
		}

		cursor.close();
		return result;
	}

	/**
	 * Matches the IM handle in DATA exactly. Returns the count of deleted rows.
	 */
	public final int deleteIm(String contactId, String im) {
		String select = ContactsContract.Data.CONTACT_ID + " = ? AND " +
				ContactsContract.Data.MIMETYPE + " = ? AND " +
				CommonDataKinds.Im.DATA + " = ?";
		String[] args = new String[] {
				contactId,
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
				im };
		return context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, select, args);
	}

	public final ArrayList getAccounts() {
		AccountManager mgr = AccountManager.get(context);
		Account[] allAccounts = mgr.getAccounts();
		ArrayList accounts = new ArrayList();

		for (Account a : allAccounts) {
			HashMap record = new HashMap();
			// The " | " separator is what addContact splits on, so this string can be passed back
			// as its account argument.
			record.put("account", a.name + " | " + a.type);
			accounts.add(new JSONObject(record));
		}

		return accounts;
	}

	public final ArrayList getLabelTypes(String type)
	{
		ArrayList resultArray = new ArrayList();
		int resourceId;

		// Only "phone" and "email" are accepted, case-insensitively. Any other type throws an
		// undeclared Exception.
		if (type.equalsIgnoreCase("phone")) {
			resourceId = android.R.array.phoneTypes;
		} else if (type.equalsIgnoreCase("email")) {
			resourceId = android.R.array.emailAddressTypes;
		} else {
			throw ContactsHandler.<RuntimeException>sneakyThrow(new Exception("Unsupported type"));
		}

		// Index is the 1-based position in the resource array: the first label gets 1, the second
		// 2.
		int i = 1;
		for (String typeName : context.getResources().getStringArray(resourceId)) {
			HashMap map = new HashMap();
			map.put("TypeName", typeName);
			map.put("Index", i);
			resultArray.add(new JSONObject(map));
			i++;
		}

		return resultArray;
	}

	/**
	 * Removes organization rows by exact company name. Title and the other fields are not
	 * considered.
	 */
	public final int deleteOrganization(String contactId, String organization) {
		String select = ContactsContract.Data.CONTACT_ID + " = ? AND " +
				ContactsContract.Data.MIMETYPE + " = ? AND " +
				CommonDataKinds.Organization.COMPANY + " = ?";
		String[] args = new String[] {
				contactId,
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
				organization };
		return context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, select, args);
	}

	/**
	 * State is the last value recorded by the listener thread. It stays 0 until the first callback
	 * arrives.
	 */
	public final HashMap getCallState() throws JSONException {
		startPhoneListener();

		HashMap mainRecord = new HashMap();

		mainRecord.put("State", phoneState);

		// Contact lookup happens only for a non-idle phone with a known number. Otherwise Name and
		// Number are empty and no Id key is added.
		if ((phoneState != TelephonyManager.CALL_STATE_IDLE) && (callNumber != null) && (callNumber.length() > 0))
		{
			JSONObject foundContact = findContactByNumber(callNumber);
			mainRecord.put("Name", foundContact.get("Name"));
			mainRecord.put("Number", callNumber);
			mainRecord.put("Id", foundContact.get("Id"));
		}
		else
		{
			mainRecord.put("Name", "");
			mainRecord.put("Number", "");
		}

		return mainRecord;
	}

	public final void placeCall(String number) {
		startPhoneListener();
		// Marks the call as started here, so endCall is allowed to end it later.
		callActive = true;

		Intent intent = new Intent("android.intent.action.CALL");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(new StringBuilder("tel:")
				.append(number).toString()));

		Log.d(logTag, "Calling " + number);
		context.startActivity(intent);
	}

	/**
	 * rawId is a raw contact id, not an aggregate contact id. Returns the count of deleted rows.
	 */
	public final int deleteRawContact(String rawId) {
		return context.getContentResolver().delete(
				ContactsContract.RawContacts.CONTENT_URI, "_id = ?",
				new String[] { rawId });
	}

	/**
	 * Removes nickname rows with exactly this name. Returns the count of deleted rows.
	 */
	public final int deleteNickname(String contactId, String nickname)
	{
		String selection =
				ContactsContract.Data.CONTACT_ID + " = ? AND " +
						ContactsContract.Data.MIMETYPE + " = ? AND " +
						CommonDataKinds.Nickname.NAME + " = ?";
		String[] selectionArgs = new String[] {
				contactId,
				ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
				nickname };
		return context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, selection, selectionArgs);
	}

	public final void answerCall()
			throws RemoteException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Log.d(logTag, "ANSWERING CALL");
		startPhoneListener();
		callActive = true;

		// With a wired headset, a hook-button press and release are broadcast instead, and the
		// reflection path below is skipped.
		if (audioManager.isWiredHeadsetOn()) {
			Intent buttonDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonDownIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
			context.sendOrderedBroadcast(buttonDownIntent, "android.permission.CALL_PRIVILEGED");
			Intent buttonUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonUpIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			context.sendOrderedBroadcast(buttonUpIntent, "android.permission.CALL_PRIVILEGED");
			return;
		}

		// getITelephony is not public on TelephonyManager, so it is reached by reflection and made
		// accessible first. A platform without that method fails with NoSuchMethodException.
		Class cTelephonyManager = Class.forName(telephonyManager.getClass().getName());
		Method mGetITelephony = cTelephonyManager.getDeclaredMethod("getITelephony");
		mGetITelephony.setAccessible(true);
		ITelephony iTelephony = (ITelephony) mGetITelephony.invoke(telephonyManager);
		iTelephony.answerRingingCall();
	}

	public final void endCall() throws RemoteException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Log.d(logTag, "commandAnswer: " + callActive);
		Log.d(logTag, "lastPhoneState: " + phoneState);

		// A call that is off-hook but was not placed or answered through this class is left alone.
		// Only calls started here, or a ringing phone, get ended.
		if ((!callActive) && (phoneState == TelephonyManager.CALL_STATE_OFFHOOK))
			return;

		Log.d(logTag, "CLOSING CALL");
		startPhoneListener();
		// Cleared before ending, so a second request while still off-hook returns early at the
		// check above.
		callActive = false;

		Class cTelephonyManager = Class.forName(telephonyManager.getClass().getName());
		Method mGetITelephony = cTelephonyManager.getDeclaredMethod("getITelephony");
		mGetITelephony.setAccessible(true);
		ITelephony iTelephony = (ITelephony) mGetITelephony.invoke(telephonyManager);
		iTelephony.endCall();
	}

	/**
	 * STARRED is read from the aggregate contact, but the flip is written to its first raw contact
	 * only. An id with no contact row changes nothing.
	 */
	public final void toggleStarred(String id) {
		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				null,
				ContactsContract.Contacts._ID + " = ?",
				new String[] { id },
				null);

		if (cursor.moveToNext()) {
			String starred = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));
			boolean isStarred = starred.equals("1");

			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.STARRED, isStarred ? "0" : "1");
			context.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI,
					values,
					ContactsContract.RawContacts._ID + " = ?",
					new String[] { getRawContactId(id) });
		}
		cursor.close();
	}

	/**
	 * The value in contactId is matched against RAW_CONTACT_ID, so callers must pass a raw contact
	 * id here.
	 */
	public final void updateName(String contactId, String name) {
		ContentValues values = new ContentValues();
		values.put(StructuredName.DISPLAY_NAME, name);
		context.getContentResolver().update(ContactsContract.Data.CONTENT_URI,
				values,
				Data.RAW_CONTACT_ID + " = ? AND " +
						ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { contactId, StructuredName.CONTENT_ITEM_TYPE });
	}

	/**
	 * Uses the same reflective ITelephony route as answerCall, without the headset branch.
	 */
	public final void silenceRinger()
			throws RemoteException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Log.d(logTag, "SILENCING CALL");
		startPhoneListener();

		Class cTelephonyManager = Class.forName(telephonyManager.getClass().getName());
		Method mGetITelephony = cTelephonyManager.getDeclaredMethod("getITelephony");
		mGetITelephony.setAccessible(true);
		ITelephony iTelephony = (ITelephony) mGetITelephony.invoke(telephonyManager);
		iTelephony.silenceRinger();
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
