/*
 * Chooses an implementation of an abstract contacts store by the running SDK level; items are read
 * by id or through a cursor, then added, removed, updated and counted.
 */
package com.opera.device_api.addressbook;

import android.database.Cursor;
import android.os.Build;

public abstract class AddressBook
{
	public static AddressBook createInstance( )
	{
		String className;
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR )
			className = "com.opera.device_api.addressbook.AddressBookSDK4";
		else
			className = "com.opera.device_api.addressbook.AddressBookSDK5";

		AddressBook instance = null;
		try
		{
			// Loaded and created by reflection; any failure is swallowed and null returned, so
			// callers must check for null.
			Class<? extends AddressBook> clazz = Class.forName( className ).asSubclass( AddressBook.class );
			instance = clazz.newInstance();
		}
		catch (Exception e) {}

		return instance;
	}

	public abstract AddressBookItem getItem( int item_id );
	public abstract Cursor getIterationCursor( );
	public abstract AddressBookItem getFirstIterationItem( Cursor cursor );
	public abstract AddressBookItem getNextIterationItem( Cursor cursor );
	public abstract int addItem( AddressBookItem item );
	public abstract int removeItem( int item_id );
	public abstract int commitItem( AddressBookItem item );
	public abstract int getItemCount( );
}
