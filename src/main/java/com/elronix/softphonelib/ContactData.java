/*
 * Holds a contact's name and photo string, both set once by the constructor.
 */
package com.elronix.softphonelib;

public class ContactData
{
	private String sName;
	private String sPhoto;
	
	public ContactData(String name, String photo)
	{
		sName = name;
		sPhoto = photo;
	}
}
