/*
 * Holds one phone-number entry from the contacts provider; SmsHandler.loadContacts builds these
 * and cursorRowToMap matches SMS addresses against them.
 */
package com.BrariVia.LazyDroidServer.Helpers;

public final class Contact
{
	public String contactId;
	public String name;
	public boolean hasPhoto;
	public String address;
	
	final SmsHandler owner;
	
	public Contact(SmsHandler owner, String contactId, String name, String address, boolean hasPhoto)
	{
		this.owner = owner;
		
		this.contactId = contactId;
		this.name = name;
		this.hasPhoto = hasPhoto;
		this.address = address;
	}
}
