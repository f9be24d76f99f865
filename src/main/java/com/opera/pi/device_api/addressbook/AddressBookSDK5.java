/*
 * Bridges AddressBookItem objects and Android's contacts provider, treating each raw contact as
 * one item whose id is the raw contact _id. Reads expand a raw contact through its entity URI,
 * keep rows with deleted 0 whose account type is null or outside two listed values, and copy each
 * data row into an attribute chosen by MIME type and, for phones, by phone type. addItem inserts a
 * raw contact with its data rows in one batch, commitItem updates existing data rows by their own
 * id and inserts missing kinds, and removeItem deletes by raw contact id. Iteration runs
 * getIterationCursor, then getFirstIterationItem, then getNextIterationItem until null.
 */
package com.opera.pi.device_api.addressbook;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.opera.Bream;
import com.opera.pi.device_api.addressbook.AddressBookItem.Attribute;

import java.util.ArrayList;

/**
 * No state is kept between calls apart from the resolver, so the iteration position lives entirely
 * in the caller's cursor.
 */
public class AddressBookSDK5 extends AddressBook {

	/**
	 * Set once in the constructor and used by every query, delete and batch below.
	 */
	private ContentResolver mContentResolver;

    /**
     * Needs Bream.getActivity() to return an activity at construction time; its resolver is
     * fetched here and never refreshed.
     */
    public AddressBookSDK5() {
		super();
		mContentResolver = Bream.getActivity().
			getContentResolver();
	}

	/**
	 * Looks up one raw contact by _id and builds its item, returning null when the query fails or
	 * no row matches. The id query ignores the deleted flag, so a raw contact with no row passing
	 * the filter still yields null, because createAddressBookItem leaves ret[0] null.
	 */
	@Override
	public AddressBookItem getItem(int item_id) {

		// Only _id is projected because createAddressBookItem reads nothing but column 0 of this
		// cursor.
		String[] projection = new String[] {
				ContactsContract.RawContacts._ID,
		};

		Cursor cursor = mContentResolver.query(
				ContactsContract.RawContacts.CONTENT_URI,
				projection,
				"_id=" + item_id,
				null,
				null);

		if(cursor == null) {
			return null;
		}

		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		// One-element array acts as an out-parameter: createAddressBookItem writes the item here
		// and returns a separate flag that getItem ignores.
		AddressBookItem[] ret = { null };
		createAddressBookItem(cursor, ret);
		cursor.close();
		return ret[0];
	}

	/**
	 * Returns every raw contact, deleted or not, with _id in column 0; filtering happens per
	 * contact when items are built. The caller owns the cursor, passes it to getFirstIterationItem
	 * and then getNextIterationItem, and stops at null. A null cursor from here makes both of
	 * those return null.
	 */
	@Override
	public Cursor getIterationCursor() {

		String[] projection = new String[] {
				ContactsContract.RawContacts._ID,
		};
		
		Cursor cursor = mContentResolver.query(
				ContactsContract.RawContacts.CONTENT_URI,
				projection,
				null,
				null,
				null);
		
		return cursor;
	}

	/**
	 * Rewinds to the first row, so calling it again restarts the walk; the row of the returned
	 * item stays current for getNextIterationItem.
	 */
	@Override
	public AddressBookItem getFirstIterationItem(Cursor cursor) {
		if(cursor == null) {
			return null;
		}

		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		boolean again;
		AddressBookItem[] ret = { null };
		// Keeps advancing past contacts for which createAddressBookItem produced no item, such as
		// contacts whose rows are all deleted or belong to an excluded account type. The loop ends
		// at the first built item, on a false result, or when the cursor runs out. In the last two
		// cases it closes the cursor and returns null.
		do {
			again = createAddressBookItem(cursor, ret);
		} while(again && ret[0] == null && cursor.moveToNext());
		
		// Closing only on null leaves the cursor open while items keep coming, so a caller that
		// stops early must close it itself.
		if(ret[0] == null)
			cursor.close();
		return ret[0];
	}

	/**
	 * Moves past the row that produced the previous item before building, then skips empty
	 * contacts as getFirstIterationItem does. Example: with rows 5, 6 and 7 where 6 has only
	 * deleted rows, the call after item 5 builds null for 6, moves on and returns the item for 7.
	 */
	@Override
	public AddressBookItem getNextIterationItem(Cursor cursor) {
		if(cursor == null) {
			return null;
		}

		if (!cursor.moveToNext()) {
			cursor.close();
			return null;
		}
		
		boolean again;
		AddressBookItem[] ret = { null };
		do {
			again = createAddressBookItem(cursor, ret);
		} while(again && ret[0] == null && cursor.moveToNext());
		
		if(ret[0] == null)
			cursor.close();
		return ret[0];
	}

	/**
	 * Returns the new raw contact _id, or -1 when FULL_NAME is unset or anything throws. Only the
	 * first value of each attribute array is stored; an attribute with an empty array throws on
	 * [0] before the batch runs, so nothing is inserted and -1 comes back.
	 */
	@Override
	public int addItem(AddressBookItem item) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		int index = -1;
		
		try {	
			if(item.getAttribute(Attribute.FULL_NAME) == null)
				return index;
			
	        // The raw contact insert is the first operation, so this index is 0 and every data
	        // insert below back-references result 0 for its RAW_CONTACT_ID.
	        Integer rawContactInsertIndex = ops.size();
	        // Null account type and name create the contact outside any account, which the read
	        // filter admits since it allows a null account_type.
	        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
	                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
	                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
	                .build());
	        
	        // The name row is always queued, because the FULL_NAME check above returned early
	        // without it.
	        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rawContactInsertIndex)
	                .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, item.getAttribute(Attribute.FULL_NAME)[0])
	                .build());
	        
	        if(item.getAttribute(Attribute.HOME_PHONE) != null) {
	        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
	                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
	                           ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
	                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.getAttribute(Attribute.HOME_PHONE)[0])
	                .build());
	        }
	        
	        if(item.getAttribute(Attribute.MOBILE_PHONE) != null) {
	        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
	                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
	                           ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
	                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.getAttribute(Attribute.MOBILE_PHONE)[0])
	                .build());
	        }
	        
	        if(item.getAttribute(Attribute.WORK_PHONE) != null) {
	        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
	                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
	                           ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
	                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.getAttribute(Attribute.WORK_PHONE)[0])
	                .build());
	        }
	        
	        // No email type is set, so the row carries only the address in DATA1.
	        if(item.getAttribute(Attribute.EMAIL) != null) {
	        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	        		.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
	                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.Email.DATA1, item.getAttribute(Attribute.EMAIL)[0])
	                .build());
	        }
	        
	        if(item.getAttribute(Attribute.COMPANY) != null) {
	        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	        		.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactInsertIndex)
	                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, item.getAttribute(Attribute.COMPANY)[0])
	                .build());
	        }
	        
	        if(item.getAttribute(Attribute.ADDRESS) != null) {
		        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        		.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
		                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
		                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, item.getAttribute(Attribute.ADDRESS)[0])
		                .build());
	        }
	        
	        // TITLE is stored as a Nickname row; createAddressBookItem and commitItem map the
	        // Nickname kind back to TITLE, so the three must stay in step.
	        if(item.getAttribute(Attribute.TITLE) != null) {
		        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        		.withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, rawContactInsertIndex)
		                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
		                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, item.getAttribute(Attribute.TITLE)[0])
		                .build());
	        }
	        
			// All inserts run as one batch through the contacts authority, and the results come
			// back in operation order.
			ContentProviderResult[] result = mContentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
			
			// result[0] belongs to the raw contact insert, so its URI ends in the new _id; a URI
			// ending in /raw_contacts/42 gives 42.
			index = result.length > 0 ? Integer.parseInt(result[0].uri.getLastPathSegment()) : -1;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return index;
	}

	/**
	 * Returns 0 when the provider reports at least one raw contact deleted for this _id, else -1.
	 * Rows left with deleted set to 1 are skipped by the readers here, which filter on deleted =
	 * 0.
	 */
	@Override
	public int removeItem(int id) {
		int returnValue = -1;
		
		int numOfRec = 0;
		
		numOfRec = mContentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id= " + id, null);

		
		if(numOfRec > 0) {
			returnValue = 0;
		}
		
		return returnValue;
	}

	/**
	 * Counts the raw contacts for which createAddressBookItem would build a non-null item, using
	 * the same deleted and account filter, at the cost of one query per raw contact.
	 */
	@Override
	public int getItemCount() {
		int item_count = -1;


        Cursor cur = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
	            new String[] { ContactsContract.RawContacts._ID}, 
	            null, null, null);

		if(cur != null) {
		
			// The count starts at 0 only once the outer query succeeds, so -1 means the raw
			// contacts query returned null. Each raw contact costs one extra query.
			item_count = 0;
			while (cur.moveToNext()) {
				Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                        cur.getLong(0));
				Uri entityUri = Uri.withAppendedPath(rawContactUri, "entity");
				String[] projection = new String[] {
						"deleted",
						"account_type"
				};
		        
				// AND binds tighter than OR, so the filter reads as account_type null OR (differs
				// from the first value AND differs from the second), all under deleted = 0.
				Cursor raw_cursor = mContentResolver.query(entityUri,
			        projection,
			        "deleted =? AND (account_type IS NULL OR account_type <> 'com.anddroid.contacts.sim' AND account_type <> 'com.google')", new String[] {"0"},
			        null);
		        
				if(raw_cursor != null) {
					if(raw_cursor.moveToNext()) {
						// A raw contact counts once if at least one entity row passes the filter,
						// however many data rows it has.
						item_count += 1;
					}
			        raw_cursor.close();
				}
			}
			cur.close();
			
		}


		return item_count;
	}

	/**
	 * Writes the item's attributes onto the stored raw contact whose _id equals item.getId(),
	 * returning 0 once applyBatch returns and -1 otherwise. An item whose id is the string -1 is
	 * refused before any query. Only the first value of each attribute is written.
	 */
	@Override
	public int commitItem(AddressBookItem item) {
		int returnValue = 0;
		if(item.getId().equals("-1"))
			return -1;
		Cursor c = null;
		try {
			
	        // Selects the raw contact only while its deleted column is 0, binding the id as an
	        // argument, so a deleted contact takes the same failure path as an unknown one.
	        c = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID, "deleted"},
	        		"deleted=? AND _id=?", new String[] {"0", item.getId()},
	                null);
	
	        if(c == null) {
	        	returnValue = -1;
	        	return returnValue;
	        }
	        c.moveToNext();
	        Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
	                c.getLong(0));
	
	        Uri entityUri = Uri.withAppendedPath(rawContactUri, "entity");
	
	        // Column indexes used below: 0 is the data row's own _id, 1 its MIME type, and 2 is
	        // data2, which holds the phone type for phone rows.
	        String[] projection = new String[] {
	       		"data_id",
	   			"mimetype",
	   			"data2"
	        };
	        
	        // No selection here, so every entity row of the contact is visited, unlike in the
	        // filtered reads.
	        Cursor cursor = mContentResolver.query(entityUri,
	            projection,
	            null, null,
	            null);
	        
	        if(cursor == null) {
	        	c.close();
	        	returnValue = -1;
	        	return returnValue;
	        }
	        
	        // Positions on the first row before the counted loop; with zero rows the loop body
	        // never runs and only inserts are queued.
	        cursor.moveToNext();
	        int curLenght = cursor.getCount();
	        
	        // One flag per handled kind, set when at least one existing row of that kind got an
	        // update; the insert stage reads them.
	        boolean HomePhoneFlag = false;
	        boolean MobilePhoneFlag = false;
	        boolean WrokPhoneFlag = false;
	        boolean companyFlag = false;
	        boolean addressFlag = false;
	        boolean titleFlag = false;
	        boolean fullNameFlag = false;
	        boolean emailFlag = false;
	        
	        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	        
	        // Walks exactly getCount rows and advances by hand after each one. Every existing data
	        // row of a handled kind gets an update keyed by its own data _id, with a null value
	        // where the item leaves that kind unset. The flags record which kinds already exist,
	        // so the insert steps below only add kinds the contact lacks.
	        for (int row = 0; row < curLenght; row++) {
	       		String mimeType = cursor.getString(1);
	       		
	       		if(mimeType.compareTo(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) == 0) {
	       			int numType = cursor.getInt(2);
	       			// Phone rows of any other type get no update and set no flag, so they stay as
	       			// they are.
	       			switch(numType) {
	       			// Example: with HOME_PHONE unset, the home row's NUMBER is updated to null
	       			// rather than removed; with HOME_PHONE an empty array, [0] throws and the
	       			// whole commit returns -1 with nothing applied.
	       			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
	       					.withSelection(ContactsContract.Data._ID + "=?", new String[]{cursor.getString(0)})
	       					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	       					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
	       					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.getAttribute(Attribute.HOME_PHONE) == null ? null : item.getAttribute(Attribute.HOME_PHONE)[0]).build());
	       					HomePhoneFlag = true;
	       					break;
	       			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
        					.withSelection(ContactsContract.Data._ID + "=?", new String[]{cursor.getString(0)})
        					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
        					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.getAttribute(Attribute.MOBILE_PHONE) == null ? null : item.getAttribute(Attribute.MOBILE_PHONE)[0]).build());
	       					MobilePhoneFlag = true;
	       					break;
	       			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
        					.withSelection(ContactsContract.Data._ID + "=?", new String[]{cursor.getString(0)})
        					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
        					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.getAttribute(Attribute.WORK_PHONE) == null ? null : item.getAttribute(Attribute.WORK_PHONE)[0]).build());
	       					WrokPhoneFlag = true;
	       					break;
	       			}
	       		}
	       		
	       		if(mimeType.compareTo(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE) == 0) {
	       				ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
	       					.withSelection(ContactsContract.Data._ID + "=?", new String[]{cursor.getString(0)})
	       					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
	       					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, item.getAttribute(Attribute.COMPANY) == null ? null : item.getAttribute(Attribute.COMPANY)[0]).build());
	       					companyFlag = true;
	       		}
	       		
	       		if(mimeType.compareTo(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) == 0) {
       				ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
       					.withSelection(ContactsContract.Data._ID + "=?", new String[]{cursor.getString(0)})
       					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
       					.withValue(ContactsContract.CommonDataKinds.Email.DATA1, item.getAttribute(Attribute.EMAIL) == null ? null : item.getAttribute(Attribute.EMAIL)[0]).build());
       					emailFlag = true;
	       		}
	       		
	       		if(mimeType.compareTo(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) == 0) {
       				ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
       					.withSelection(ContactsContract.Data._ID + "=?", new String[]{cursor.getString(0)})
       					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
       					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, item.getAttribute(Attribute.FULL_NAME) == null ? null : item.getAttribute(Attribute.FULL_NAME)[0]).build());
       						fullNameFlag = true;
	       		}
	       		
	       		if(mimeType.compareTo(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE) == 0) {
       				ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
       					.withSelection(ContactsContract.Data._ID + "=?", new String[]{cursor.getString(0)})
       					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
       					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, item.getAttribute(Attribute.ADDRESS) == null ? null : item.getAttribute(Attribute.ADDRESS)[0]).build());
       						addressFlag = true;
	       		}
	       		
	       		if(mimeType.compareTo(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE) == 0) {
       				ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
       					.withSelection(ContactsContract.Data._ID + "=?", new String[]{cursor.getString(0)})
       					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
       					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, item.getAttribute(Attribute.TITLE) == null ? null : item.getAttribute(Attribute.TITLE)[0]).build());
       						titleFlag = true;
	       		}
	       		
	       		cursor.moveToNext();
	        }
	       		// Both cursors are closed before the batch, as everything needed from them is
	       		// already in ops.
	       		c.close();
    			cursor.close();
    			
    			// Inserts set RAW_CONTACT_ID to the item's id directly, since the raw contact
    			// already exists and no back-reference is needed. Unlike the update path, these
    			// checks skip empty arrays.
    			if(!WrokPhoneFlag) {
    				if(item.getAttribute(Attribute.WORK_PHONE) != null && item.getAttribute(Attribute.WORK_PHONE).length > 0) {
        				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        						.withValue(ContactsContract.Data.RAW_CONTACT_ID, item.getId())
        						.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
        						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.getAttribute(Attribute.WORK_PHONE)[0]).build());
    				}
    			}
    			if(!HomePhoneFlag) {
    				if(item.getAttribute(Attribute.HOME_PHONE) != null && item.getAttribute(Attribute.HOME_PHONE).length > 0) {
    					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	   						.withValue(ContactsContract.Data.RAW_CONTACT_ID, item.getId())
	   						.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	   						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
	   						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.getAttribute(Attribute.HOME_PHONE)[0]).build());
					}
    			}
    			if(!MobilePhoneFlag) {
    				if(item.getAttribute(Attribute.MOBILE_PHONE) != null && item.getAttribute(Attribute.MOBILE_PHONE).length > 0) {
    					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	   						.withValue(ContactsContract.Data.RAW_CONTACT_ID, item.getId())
	   						.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	   						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
	   						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.getAttribute(Attribute.MOBILE_PHONE)[0]).build());
					}
    			}
    			
    			if(!companyFlag) {
    				if(item.getAttribute(Attribute.COMPANY) != null && item.getAttribute(Attribute.COMPANY).length > 0) {
    					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	    					.withValue(ContactsContract.Data.RAW_CONTACT_ID, item.getId())
	    					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
	    					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, item.getAttribute(Attribute.COMPANY)[0]).build());
					}
    			}
    			
    			if(!emailFlag) {
    				if(item.getAttribute(Attribute.EMAIL) != null && item.getAttribute(Attribute.EMAIL).length > 0) {
    					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		   					.withValue(ContactsContract.Data.RAW_CONTACT_ID, item.getId())
		   					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
		   					.withValue(ContactsContract.CommonDataKinds.Email.DATA1, item.getAttribute(Attribute.EMAIL)[0]).build());
					}
    			}
    			
    			if(!fullNameFlag) {
    				if(item.getAttribute(Attribute.FULL_NAME) != null && item.getAttribute(Attribute.FULL_NAME).length > 0){
    					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		   					.withValue(ContactsContract.Data.RAW_CONTACT_ID, item.getId())
		   					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		   					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, item.getAttribute(Attribute.FULL_NAME)[0]).build());
					}
    			}
    			
    			if(!addressFlag) {
    				if(item.getAttribute(Attribute.ADDRESS) != null && item.getAttribute(Attribute.ADDRESS).length > 0) {
    					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
   							.withValue(ContactsContract.Data.RAW_CONTACT_ID, item.getId())
   							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
   							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, item.getAttribute(Attribute.ADDRESS)[0]).build());
					}
    			}
    			
    			if(!titleFlag) {
    				if(item.getAttribute(Attribute.TITLE) != null && item.getAttribute(Attribute.TITLE).length > 0) {
    					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
   							.withValue(ContactsContract.Data.RAW_CONTACT_ID, item.getId())
   							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
   							.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, item.getAttribute(Attribute.TITLE)[0]).build());
					}
    			}
    			
    			// Updates and inserts apply as one batch; the results are not inspected, so
    			// returning 0 means only that applyBatch did not throw.
    			mContentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
    			

		} catch(Exception e) {
			// a failure here, such as an id with no stored raw contact or a failed batch, makes
			// returnValue -1
			if(c != null)
				c.close();
			returnValue = -1;
		}
		
		return returnValue;
	}
	
	/**
	 * Builds an item from the raw contact at the cursor's current row, whose column 0 must be its
	 * _id, and stores it in return_value[0]. Returns false only when the entity query returns
	 * null; true with a null item means no row passed the filter, which the iteration loops treat
	 * as skip and continue.
	 */
	private boolean createAddressBookItem(Cursor cursor, AddressBookItem[] return_value) {
		AddressBookItem cur_item = new AddressBookItem();
		
		if(cur_item == null)
		{
			return_value[0] = null;
			return false;
		}
		
	    // The id is kept as the string form of column 0; commitItem later binds it as the _id
	    // argument and as RAW_CONTACT_ID.
	    cur_item.setId(cursor.getString(0));
	    
		Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                cursor.getLong(0));

        Uri entityUri = Uri.withAppendedPath(rawContactUri, "entity");

        // Indexes used below: 1 data_id, 2 mimetype, 3 data1, 4 data2; columns 0, 5 and 6 are not
        // read. Reading data1 works for every kind because Phone.NUMBER,
        // StructuredName.DISPLAY_NAME, Organization.COMPANY, StructuredPostal.FORMATTED_ADDRESS
        // and Nickname.NAME all alias DATA1, and Phone.TYPE aliases DATA2.
        String[] projection = new String[] {
        	   "sourceid",
       		   "data_id",
       		   "mimetype",
       		   "data1",
       		   "data2",
       		   "deleted",
       		   "account_type"
       		};

        
        Cursor cur = mContentResolver.query(entityUri,
				 projection, "deleted =? AND (account_type IS NULL OR account_type <> 'com.anddroid.contacts.sim' AND account_type <> 'com.google')",
				 new String[] {"0"}, null);
        
        if(cur != null) {
		  if (!cur.moveToFirst()) {
			  cur.close();
			  return_value[0] = null;
		  } else {
		      do {
		    	  // A null data_id marks an entity row for a raw contact with no data row, which
		    	  // has nothing to copy.
		    	  if(!cur.isNull(1))
		    	  {
		    		  String mimeType = cur.getString(2);
		    		  
		    		  // When several rows map to one attribute, each calls setAttribute in cursor
		    		  // order.
		    		  if(mimeType.compareTo(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) == 0) {
			    		  int numType = cur.getInt(4);
			    		  switch(numType) {
			    		  case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: cur_item.setAttribute(Attribute.HOME_PHONE, cur.getString(3)); break;
			    		  case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: cur_item.setAttribute(Attribute.MOBILE_PHONE, cur.getString(3)); break;
			    		  case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: cur_item.setAttribute(Attribute.WORK_PHONE, cur.getString(3)); break;
			    		  }
		    		  }
		    		  
		    		  if(mimeType.compareTo(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE) == 0) {
		    			  cur_item.setAttribute(Attribute.COMPANY, cur.getString(3));
		    		  }
		    		  
		    		  if(mimeType.compareTo(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) == 0) {
		    			  cur_item.setAttribute(Attribute.EMAIL, cur.getString(3));
		    		  }
		    		  
		    		  if(mimeType.compareTo(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) == 0) {
		    			  cur_item.setAttribute(Attribute.FULL_NAME, cur.getString(3));
		    		  }
		    		  
		    		  if(mimeType.compareTo(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE) == 0) {
		    			  cur_item.setAttribute(Attribute.ADDRESS, cur.getString(3));
		    		  }
		    		  
		    		  if(mimeType.compareTo(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE) == 0) {
		    			  cur_item.setAttribute(Attribute.TITLE, cur.getString(3));
		    		  }
		    	  }
		      } while (cur.moveToNext());
		        cur.close();
		        return_value[0] = cur_item;
		        return true;
		  }
	    } else {
	    	return_value[0] = null;
	    	return false;
	    }
	  // Reached only after an empty filtered result, returning true with a null item so the
	  // callers move on.
	  return true;
	}
}
