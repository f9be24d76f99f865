/*
 * Holds one contact as a map from a fixed set of attribute kinds to arrays of string values, each
 * kind reachable by enum, by numeric value or by case-insensitive name. The record id lives in the
 * map as the first value of _ID, a decimal string that the constructors always set and getId
 * parses back.
 */
package com.opera.device_api.addressbook;

import java.util.HashMap;
import java.util.Map;

public class AddressBookItem
{
	/**
	 * Each constant pairs a numeric value with a display name; both lookups below scan values() in
	 * declaration order and return null when nothing matches.
	 */
	public enum Attribute {
		FULL_NAME( 0, "Full name" ),
		HOME_PHONE( 1, "Home phone" ),
		MOBILE_PHONE( 2, "Mobile phone" ),
		WORK_PHONE( 3, "Work phone" ),
		EMAIL( 4, "e-mail" ),
		COMPANY( 5, "Company" ),
		TITLE( 6, "Title" ),
		ADDRESS( 7, "Address" ),
		_ID ( 8, "_id" );

		private final int mValue;
		private final String mName;

		private Attribute( int val, String name )
		{
			mValue = val;
			mName = name;
		}

		public static Attribute getAttributeByValue( final int val )
		{
			for( Attribute e : values( ) )
			{
				if( e.mValue == val )
					return e;
			}
			return null;
		}

		public static Attribute getAttributeByName( String name )
		{
			for( Attribute e : values( ) )
			{
				// Case is ignored, so "E-MAIL" finds EMAIL.
				if( e.mName.equalsIgnoreCase( name ) )
					return e;
			}
			return null;
		}

		public int getValue( )
		{
			return mValue;
		}

		public String getName( )
		{
			return mName;
		}
	}

	private Map<Attribute, String[]> mAttributes = new HashMap<Attribute, String[]>();

	public AddressBookItem( ) 
	{
		// An item starts with id -1, which commitItem treats as not yet stored.
		setAttribute( Attribute._ID.getValue( ), new String[] {"-1"} );
	}
	public AddressBookItem( final long id )
	{
		this();
		setAttribute( Attribute._ID.getValue( ), new String[] {id+""} );
	}

	public long getId( )
	{
		// _ID is set at construction and setAttribute only replaces it with a non-empty array, so
		// element 0 exists; a non-numeric value yields -1.
		long res = -1;
		try
		{
			res = Long.parseLong( getAttribute( Attribute._ID )[0] );
		} catch( NumberFormatException e ) {}
		return res;
	}

	public void setId( final long id )
	{
		setAttribute( Attribute._ID, new String[] {id+""} );
	}

	public String[] getAttribute( final Attribute attr )
	{
		return mAttributes.get( attr );
	}
	public String[] getAttribute( final int key )
	{
		// An unknown key gives a null attribute, and since no null key is ever stored, the map
		// lookup then returns null.
		return getAttribute( Attribute.getAttributeByValue( key ) );
	}
	public String[] getAttribute( final String name )
	{
		return getAttribute( Attribute.getAttributeByName( name ) );
	}

	/**
	 * The call is ignored for an unknown attribute, for a null or empty array, and for any element
	 * that is null or of length zero. The array is stored as given, not copied.
	 */
	public void setAttribute( final Attribute attr, final String[] val )
	{
		if( attr == null || val == null || val.length < 1 )
			return;
		for ( String value:val )
			if (value ==null || value.length()<1)
				return;

		mAttributes.put( attr, val );
	}
	public void setAttribute( final int key, final String[] val )
	{
		setAttribute( Attribute.getAttributeByValue( key ), val );
	}
	public void setAttribute( final String name, final String[] val )
	{
		setAttribute( Attribute.getAttributeByName( name ), val );
	}

	/**
	 * Unlike setAttribute, an empty string is accepted here, while a null attribute or value is
	 * ignored. Values accumulate in call order: adding "a" then "b" stores {"a","b"}.
	 */
	public void addAttribute( final Attribute attr, final String val )
	{
		if ( attr!=null && val!=null )
		{
			String[] attr_array = mAttributes.get( attr );
			if ( attr_array==null )
				mAttributes.put( attr, new String[]{val} );
			else
			{
				// Growing copies into a new array one longer, so an array obtained earlier from
				// getAttribute keeps its old contents.
				String[] attr_array_new = new String[attr_array.length+1];
				System.arraycopy( attr_array, 0, attr_array_new, 0, attr_array.length );
				attr_array_new[attr_array.length] = val;
				mAttributes.put( attr, attr_array_new );
			}
		}
	}

	public void addAttribute( final int key, final String val )
	{
		addAttribute( Attribute.getAttributeByValue( key ), val );
	}
	public void addAttribute( final String name, final String val )
	{
		addAttribute( Attribute.getAttributeByName( name ), val );
	}

}
