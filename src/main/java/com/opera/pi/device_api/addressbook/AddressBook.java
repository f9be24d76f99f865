/*
 * Abstract address book whose concrete class is picked by SDK level and built by reflection. The
 * subclass reads, adds, commits and removes items, and iterates over them with a Cursor.
 */
package com.opera.pi.device_api.addressbook;

import android.database.Cursor;
import android.os.Build;

public abstract class AddressBook {

    static public AddressBook createInstance() {
        String className =  "no implementation class for given SDK";
        // Before ECLAIR the placeholder name fails to load and createInstance returns null; unlike
        // Accelerometer, no init step follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            className = "com.opera.pi.device_api.addressbook.AddressBookSDK5";
        }

        AddressBook instance = null;
        try {
            Class<? extends AddressBook> clazz = Class.forName(className).asSubclass(AddressBook.class);
            instance = clazz.newInstance();
        } catch (Exception e) {
            return null;
        }
        return instance;
    }

    public abstract int getItemCount();

    public abstract int commitItem(AddressBookItem addressBookItem);

    public abstract AddressBookItem getItem(int id);

    public abstract int addItem(AddressBookItem addressBookItem);

    public abstract int removeItem(int id);

    public abstract Cursor getIterationCursor();
    
    public abstract AddressBookItem getFirstIterationItem(Cursor cur);
    
    public abstract AddressBookItem getNextIterationItem(Cursor cur);
}
