/*
 * Implements the contacts store over the Android contacts provider, where an item id is a raw
 * contact id and each attribute kind maps to one data row mime type. Reads query the raw contacts
 * table for rows not marked deleted, then build each item from that raw contact's entity directory
 * in createAddressBookItem. Writes go as one batch of content provider operations: addItem inserts
 * a raw contact plus data rows linked by back reference, and commitItem updates existing data rows
 * and inserts missing ones. Status methods return 0 on success and -1 on failure; addItem returns
 * the new id.
 */
package com.opera.device_api.addressbook;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;

import com.opera.Bream;
import com.opera.device_api.addressbook.AddressBookItem.Attribute;

import java.util.ArrayList;

public class AddressBookSDK5 extends AddressBook
{
	/**
	 * Taken once in the constructor, which needs Bream.getActivity() to return an activity, since
	 * a null one makes construction throw.
	 */
	private ContentResolver mContentResolver;

	public AddressBookSDK5()
	{
		mContentResolver = Bream.getActivity().getContentResolver();
	}
	
	@Override
	public AddressBookItem getItem( int item_id )
	{
		AddressBookItem result;
		
		// Only the _ID column is fetched, because createAddressBookItem reads the id from column 0
		// and loads the fields itself. The id goes into the selection text directly, while the
		// deleted flag is bound as the argument "0".
		Cursor cursor = mContentResolver.query( RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID },
				RawContacts._ID + "=" + item_id + " AND " + RawContacts.DELETED + "=?",
				new String[]{"0"},
				null);
		
		// A null cursor or no matching row, such as an unknown id or one marked deleted, gives
		// null.
		if ( cursor == null )
			result = null;
		else if ( !cursor.moveToFirst() )
		{
			cursor.close();
			result = null;
		}
		else
		{
			// The cursor is closed only after the item has been built from its current row.
			result = createAddressBookItem( cursor );
			cursor.close();
		}
		
		return result;
	}

	@Override
	public Cursor getIterationCursor()
	{
		String projection[] = {RawContacts._ID};

		// Raw contacts not marked deleted, as item ids are raw contact ids.
		Cursor cursor = mContentResolver.query( RawContacts.CONTENT_URI,
				projection,
				RawContacts.DELETED + "=?",
				new String[]{"0"},
				null );

		return cursor;
	}

	/**
	 * Moves to the first row and builds the item there. On an empty cursor the cursor is closed
	 * and null returned; otherwise it stays open for getNextIterationItem.
	 */
	@Override
	public AddressBookItem getFirstIterationItem(Cursor cursor)
	{
		AddressBookItem result;

		if ( cursor == null )
			result = null;
		else if ( !cursor.moveToFirst() )
		{
			cursor.close();
			result = null;
		}
		else
			result = createAddressBookItem( cursor );

		return result;
	}

	/**
	 * Advances and builds the next item; past the last row the cursor is closed and null returned,
	 * so a caller loops until null and must not use the cursor afterwards. A caller that stops
	 * early still holds an open cursor and must close it.
	 */
	@Override
	public AddressBookItem getNextIterationItem(Cursor cursor)
	{
		AddressBookItem result;

		if ( cursor == null )
			result = null;
		else if ( !cursor.moveToNext() )
		{
			cursor.close();
			result = null;
		}
		else
			result = createAddressBookItem( cursor );

		return result;
	}

	/**
	 * Returns the new raw contact id, or -1 when FULL_NAME is unset or any step throws.
	 */
	@Override
	public int addItem( AddressBookItem item )
	{
		int id = -1; // error
		try
		{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The raw contact insert is the first operation, so this index is 0; each data row's
			// withValueBackReference takes the raw contact id that insert produces when the batch
			// runs.
			Integer rawContactInsertIndex = ops.size();

			/* CHECK full name!!! */  
			if ( item.getAttribute(Attribute.FULL_NAME)==null )
				return id;

			// A null account type and name create the raw contact without an account.
			ops.add( ContentProviderOperation.newInsert( RawContacts.CONTENT_URI )
				.withValue( RawContacts.ACCOUNT_TYPE, null )
				.withValue( RawContacts.ACCOUNT_NAME, null )
				.build() );

			// Only element 0 of each attribute array is written, so extra values are not stored;
			// TITLE is written as a nickname row further down.
			ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
				.withValueBackReference( Data.RAW_CONTACT_ID, rawContactInsertIndex )
				.withValue( Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE )
				.withValue( StructuredName.DISPLAY_NAME, item.getAttribute(Attribute.FULL_NAME)[0] )
				.build() );

			if ( item.getAttribute(Attribute.HOME_PHONE)!=null )
				ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
					.withValueBackReference( Data.RAW_CONTACT_ID, rawContactInsertIndex )
					.withValue( Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE )
					.withValue( Phone.TYPE, Phone.TYPE_HOME )
					.withValue( Phone.NUMBER, item.getAttribute(Attribute.HOME_PHONE)[0] )
					.build() );

			if ( item.getAttribute(Attribute.MOBILE_PHONE)!=null )
				ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
					.withValueBackReference( Data.RAW_CONTACT_ID, rawContactInsertIndex )
					.withValue( Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE )
					.withValue( Phone.TYPE, Phone.TYPE_MOBILE )
					.withValue( Phone.NUMBER, item.getAttribute(Attribute.MOBILE_PHONE)[0] )
					.build() );

			if ( item.getAttribute(Attribute.WORK_PHONE)!=null )
				ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
					.withValueBackReference( Data.RAW_CONTACT_ID, rawContactInsertIndex )
					.withValue( Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE )
					.withValue( Phone.TYPE, Phone.TYPE_WORK )
					.withValue( Phone.NUMBER, item.getAttribute(Attribute.WORK_PHONE)[0] )
					.build() );

			if ( item.getAttribute(Attribute.EMAIL)!=null )
				ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
					.withValueBackReference( Data.RAW_CONTACT_ID, rawContactInsertIndex )
					.withValue( Data.MIMETYPE, Email.CONTENT_ITEM_TYPE )
					.withValue( Email.DATA, item.getAttribute(Attribute.EMAIL)[0] )
					.build() );

			if ( item.getAttribute(Attribute.COMPANY)!=null )
				ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
					.withValueBackReference( Data.RAW_CONTACT_ID, rawContactInsertIndex )
					.withValue( Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE )
					.withValue( Organization.COMPANY, item.getAttribute(Attribute.COMPANY)[0] )
					.build() );

			if ( item.getAttribute(Attribute.ADDRESS)!=null )
				ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
					.withValueBackReference( Data.RAW_CONTACT_ID, rawContactInsertIndex )
					.withValue( Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE )
					.withValue( StructuredPostal.FORMATTED_ADDRESS, item.getAttribute(Attribute.ADDRESS)[0] )
					.build() );

			if ( item.getAttribute(Attribute.TITLE)!=null )
				ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
					.withValueBackReference( Data.RAW_CONTACT_ID, rawContactInsertIndex )
					.withValue( Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE )
					.withValue( Nickname.NAME, item.getAttribute(Attribute.TITLE)[0] )
					.build() );

			// All inserts are applied as one batch against the contacts authority.
			ContentProviderResult[] result = mContentResolver.applyBatch( "com.android.contacts", ops );

			// result[0] belongs to the raw contact insert; the last segment of its URI is the new
			// row id, e.g. a URI ending in /57 gives 57. Any exception, including a failed parse,
			// leaves -1.
			if( result.length > 0 )
				id = Integer.parseInt( result[0].uri.getLastPathSegment( ) );

		} catch( Exception e ) {e.printStackTrace();}

		return id;
	}

	@Override
	public int removeItem( int id )
	{
		// Deletes by raw contact id; 0 when at least one row was affected, -1 when none, as for an
		// unknown id.
		int result = mContentResolver.delete( RawContacts.CONTENT_URI, RawContacts._ID + "= " + id, null );
		return ( result > 0 ? 0 : -1 );
	}

	@Override
	public int getItemCount()
	{
		int itemCount = -1;
		// Counts the same non-deleted raw contacts the iteration cursor walks; -1 when the query
		// returns null.
		Cursor cur = mContentResolver.query( RawContacts.CONTENT_URI, new String[]{ RawContacts._ID }, RawContacts.DELETED + "=?", new String[]{"0"}, null );
		if( cur != null )
		{
		   itemCount = cur.getCount();
		   cur.close();
		}
		   
		return itemCount;
	}

	@Override
	public int commitItem( AddressBookItem item )
	{
		int status = -1; // error
		// An id of -1 means the item was never given a stored id, or its id did not parse; nothing
		// is written then.
		if ( item.getId()==-1 )
			return status;
		status = 0; // it's all ok
		Cursor c = null;
		try
		{
			// Looks up the raw contact by id, restricted to rows not marked deleted, before
			// reading its data rows.
			c = mContentResolver.query( RawContacts.CONTENT_URI,
					new String[]{ RawContacts._ID, RawContacts.DELETED },
					RawContacts.DELETED+"=? AND "+RawContacts._ID+ "= " + item.getId(),
					new String[]{"0"},
					null);
			if ( c == null )
				status = -1; // error
			else
			{
				// Positions on the first matching row, whose column 0 is the raw contact id used
				// to build the entity URI.
				c.moveToNext();
				Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, c.getLong(0));
				Uri entityUri = Uri.withAppendedPath(rawContactUri, Entity.CONTENT_DIRECTORY);
				// The entity directory yields one row per data row of the raw contact: data id,
				// mime type and, for phones, the phone type.
				Cursor cursor = mContentResolver.query(
						entityUri,
						new String[] { Entity.DATA_ID, Entity.MIMETYPE, Phone.TYPE },
						null, null, null);
				if (cursor == null)
					status = -1; // error
				else
				{
					// The cursor is placed on the first row and the loop below runs getCount
					// times, advancing at the end of each pass.
					cursor.moveToNext();
					int curLenght = cursor.getCount();
					boolean homePhone = false;
					boolean mobilePhone = false;
					boolean workPhone = false;
					boolean company = false;
					boolean address = false;
					boolean title = false;
					boolean fullName = false;
					boolean email = false;

					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

					// Each existing data row of a known kind is updated in place by its data id, with
					// a null value where the item leaves that kind unset. The flags record which
					// kinds exist. Every matching row gets the same value; for example, two home
					// numbers both get the first HOME_PHONE value.
					for ( int i = 0; i< curLenght; i++ )
					{
						// Each mime type is compared on its own, so a row matches at most one of
						// the blocks below.
						String mimeType = cursor.getString(1);
						if( mimeType.compareTo( Phone.CONTENT_ITEM_TYPE )==0 )
						{
							int numType = cursor.getInt(2);
							switch( numType )
							{
								case Phone.TYPE_HOME:
									ops.add( ContentProviderOperation.newUpdate(Data.CONTENT_URI)
										.withSelection( Data._ID + "=?", new String[] { cursor.getString(0) } )
										.withValue( Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
										.withValue( Phone.TYPE, Phone.TYPE_HOME )
										.withValue( Phone.NUMBER, item.getAttribute(Attribute.HOME_PHONE)==null ? null : item.getAttribute(Attribute.HOME_PHONE)[0] )
										.build() );
									homePhone = true;
									break;
								case Phone.TYPE_MOBILE:
									ops.add( ContentProviderOperation.newUpdate(Data.CONTENT_URI)
										.withSelection( Data._ID + "=?", new String[] { cursor.getString(0) } )
										.withValue( Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
										.withValue( Phone.TYPE, Phone.TYPE_MOBILE )
										.withValue( Phone.NUMBER, item.getAttribute(Attribute.MOBILE_PHONE)==null ? null : item.getAttribute(Attribute.MOBILE_PHONE)[0] )
										.build() );
									mobilePhone = true;
									break;
								case Phone.TYPE_WORK:
									ops.add( ContentProviderOperation.newUpdate(Data.CONTENT_URI)
										.withSelection( Data._ID + "=?", new String[] { cursor.getString(0) } )
										.withValue( Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
										.withValue( Phone.TYPE, Phone.TYPE_WORK )
										.withValue( Phone.NUMBER, item.getAttribute(Attribute.WORK_PHONE)==null ? null : item.getAttribute(Attribute.WORK_PHONE)[0] )
										.build() );
									workPhone = true;
									break;
								default:
										break;
							}
						}
						if( mimeType.compareTo( Organization.CONTENT_ITEM_TYPE )==0 )
						{
							ops.add( ContentProviderOperation.newUpdate(Data.CONTENT_URI)
								.withSelection( Data._ID + "=?", new String[] { cursor.getString(0) } )
								.withValue( Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
								.withValue( Organization.COMPANY, item.getAttribute(Attribute.COMPANY)==null ? null : item.getAttribute(Attribute.COMPANY)[0] )
								.build() );
							company = true;
						}
						if( mimeType.compareTo( Email.CONTENT_ITEM_TYPE )==0 )
						{
							ops.add( ContentProviderOperation.newUpdate(Data.CONTENT_URI)
								.withSelection( Data._ID + "=?", new String[] { cursor.getString(0) } )
								.withValue( Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
								.withValue( Email.DATA, item.getAttribute(Attribute.EMAIL)==null ? null : item.getAttribute(Attribute.EMAIL)[0] )
								.build() );
							email = true;
						}
						if( mimeType.compareTo( StructuredName.CONTENT_ITEM_TYPE )==0 )
						{
							ops.add( ContentProviderOperation.newUpdate(Data.CONTENT_URI)
								.withSelection( Data._ID + "=?", new String[] { cursor.getString(0) } )
								.withValue( Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
								.withValue( StructuredName.DISPLAY_NAME, item.getAttribute(Attribute.FULL_NAME)==null ? null : item.getAttribute(Attribute.FULL_NAME)[0] )
								.build() );
							fullName = true;
						}
						if( mimeType.compareTo( StructuredPostal.CONTENT_ITEM_TYPE )==0 )
						{
							ops.add( ContentProviderOperation.newUpdate(Data.CONTENT_URI)
								.withSelection( Data._ID + "=?", new String[] { cursor.getString(0) } )
								.withValue( Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE )
								.withValue( StructuredPostal.FORMATTED_ADDRESS, item.getAttribute(Attribute.ADDRESS)==null ? null : item.getAttribute(Attribute.ADDRESS)[0] )
								.build() );
							address = true;
						}
						if( mimeType.compareTo( Nickname.CONTENT_ITEM_TYPE )==0 )
						{
							ops.add( ContentProviderOperation.newUpdate(Data.CONTENT_URI)
								.withSelection( Data._ID + "=?", new String[] { cursor.getString(0) } )
								.withValue( Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
								.withValue( Nickname.NAME, item.getAttribute(Attribute.TITLE)==null ? null : item.getAttribute(Attribute.TITLE)[0] )
								.build() );
							title = true;
						}
						cursor.moveToNext();
					}
					// Both cursors are closed before the batch is applied.
					c.close();
					cursor.close();

					// Kinds the item sets but no existing row holds are inserted as new rows. The
					// raw contact already exists, so its id goes in directly instead of by back
					// reference.
					if ( !workPhone && item.getAttribute(Attribute.WORK_PHONE)!=null )
						ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
							.withValue( Data.RAW_CONTACT_ID, item.getId() )
						.withValue( Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE )
							.withValue( Phone.TYPE, Phone.TYPE_WORK )
							.withValue( Phone.NUMBER, item.getAttribute(Attribute.WORK_PHONE)[0] )
							.build() );
					if ( !homePhone && item.getAttribute(Attribute.HOME_PHONE)!=null )
						ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
							.withValue( Data.RAW_CONTACT_ID, item.getId() )
							.withValue( Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE )
							.withValue( Phone.TYPE, Phone.TYPE_HOME )
							.withValue( Phone.NUMBER, item.getAttribute(Attribute.HOME_PHONE)[0] )
							.build() );
					if ( !mobilePhone && item.getAttribute(Attribute.MOBILE_PHONE)!=null )
						ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
							.withValue( Data.RAW_CONTACT_ID, item.getId() )
							.withValue( Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE )
							.withValue( Phone.TYPE, Phone.TYPE_MOBILE )
							.withValue( Phone.NUMBER, item.getAttribute(Attribute.MOBILE_PHONE)[0] )
							.build() );
					if ( !company && item.getAttribute(Attribute.COMPANY)!=null )
						ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
							.withValue( Data.RAW_CONTACT_ID, item.getId() )
							.withValue( Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE )
							.withValue( Organization.COMPANY, item.getAttribute(Attribute.COMPANY)[0] )
							.build() );
					if ( !email && item.getAttribute(Attribute.EMAIL)!=null )
						ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
							.withValue( Data.RAW_CONTACT_ID, item.getId() )
							.withValue( Data.MIMETYPE, Email.CONTENT_ITEM_TYPE )
							.withValue( Email.DATA, item.getAttribute(Attribute.EMAIL)[0] )
							.build() );
					if ( !fullName && item.getAttribute(Attribute.FULL_NAME)!=null )
						ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
							.withValue( Data.RAW_CONTACT_ID, item.getId() )
							.withValue( Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE )
							.withValue( StructuredName.DISPLAY_NAME, item.getAttribute(Attribute.FULL_NAME)[0] )
							.build() );
					if ( !address && item.getAttribute(Attribute.ADDRESS)!=null )
						ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
							.withValue( Data.RAW_CONTACT_ID, item.getId() )
							.withValue( Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE )
							.withValue( StructuredPostal.FORMATTED_ADDRESS, item.getAttribute(Attribute.ADDRESS)[0] )
							.build() );
					if ( !title && item.getAttribute(Attribute.TITLE)!=null )
						ops.add( ContentProviderOperation.newInsert( Data.CONTENT_URI )
							.withValue( Data.RAW_CONTACT_ID, item.getId() )
							.withValue( Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE )
							.withValue( Nickname.NAME, item.getAttribute(Attribute.TITLE)[0] )
							.build() );

					// Updates and inserts are applied together; the batch results are not
					// examined, so status stays 0 unless an exception is thrown.
					mContentResolver.applyBatch( "com.android.contacts", ops );
				}
			}
		} catch ( Exception e )
		{
			// Any exception, from a query, cursor access or the batch, closes the raw contact
			// cursor and reports -1.
			if ( c != null )
				c.close();
			status = -1;
		}

		return status;
	}

	/**
	 * Builds an item from the raw contact id in column 0 of the caller's cursor, which is read
	 * here but neither moved nor closed.
	 */
	private AddressBookItem createAddressBookItem( Cursor cursor )
	{
		AddressBookItem result = new AddressBookItem( );
		
		if ( result != null )
		{
			result.setId( cursor.getLong(0) );
			
			Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, cursor.getLong(0));
			Uri entityUri = Uri.withAppendedPath(rawContactUri, Entity.CONTENT_DIRECTORY);
			final String[] DATA_PROJECTION = new String[] {
		      RawContacts.SOURCE_ID,
		      Entity.DATA_ID,
		      Entity.MIMETYPE,
		      Entity.DATA1,
		      Entity.DATA2,
		      RawContacts.DELETED, };
			// DATA1 holds the value of every kind read here (phone number, company, email, display
			// name, formatted address, nickname) and DATA2 holds the phone type.
			Cursor cur = mContentResolver.query(entityUri, DATA_PROJECTION, RawContacts.DELETED + " =?", new String[]{"0"}, null);
			if ( cur != null )
			{
				while ( cur.moveToNext() )
				{
					// A row without a data id carries no data row, so it adds nothing to the item.
					if( cur.isNull( 1 ) )
						continue;
					
					String mimeType = cur.getString(2);
					if( mimeType.compareTo( Phone.CONTENT_ITEM_TYPE )==0 )
					{
						int numType = cur.getInt(4);
						// addAttribute appends, so several rows of one kind keep their order: two
						// mobile numbers give a MOBILE_PHONE array of two, while a null value is
						// skipped.
						switch( numType )
						{
							case Phone.TYPE_HOME:
								result.addAttribute( Attribute.HOME_PHONE, cur.getString(3) );
								break;
							case Phone.TYPE_MOBILE:
								result.addAttribute(Attribute.MOBILE_PHONE, cur.getString(3));
								break;
							case Phone.TYPE_WORK:
								result.addAttribute(Attribute.WORK_PHONE, cur.getString(3));
								break;
							// Other phone types, such as fax, are not kept on the item.
							default:
									break;
						}
					}
					if( mimeType.compareTo( Organization.CONTENT_ITEM_TYPE )==0 )
						result.addAttribute( Attribute.COMPANY, cur.getString(3) );
					if( mimeType.compareTo( Email.CONTENT_ITEM_TYPE )==0 )
						result.addAttribute( Attribute.EMAIL, cur.getString(3) );
					if( mimeType.compareTo( StructuredName.CONTENT_ITEM_TYPE )==0 )
						result.addAttribute( Attribute.FULL_NAME, cur.getString(3) );
					if( mimeType.compareTo( StructuredPostal.CONTENT_ITEM_TYPE )==0 )
						result.addAttribute( Attribute.ADDRESS, cur.getString(3) );
					if( mimeType.compareTo( Nickname.CONTENT_ITEM_TYPE )==0 )
						result.addAttribute( Attribute.TITLE, cur.getString(3) );
				}
				cur.close();
			}
			else
				result = null;
		}
			
		return result;
	}
}
