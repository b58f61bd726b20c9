/*
 * Holds one contact's id, name, type and photo flag, plus a list that gathers the contact's phone
 * numbers as the rows for that contact are read.
 */
package com.BrariVia.LazyDroidServer.Helpers;

import java.util.ArrayList;

/**
 * One contact while ContactsHandler.getAllContacts folds its phone rows together.
 */
final class ContactRecord {
	final ContactsHandler owner;
	final String id;
	final String name;
	final String type;
	final boolean hasPhoto;
	final ArrayList<String> numbers = new ArrayList<String>();

	ContactRecord(ContactsHandler owner, String id, String name, String type, boolean hasPhoto) {
		this.owner = owner;
		this.id = id;
		this.name = name;
		this.type = type;
		this.hasPhoto = hasPhoto;
	}
}
