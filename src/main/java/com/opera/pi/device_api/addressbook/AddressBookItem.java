/*
 * One contact, held as a string id and a map from each Attribute to the list of its values in
 * insertion order. Attributes can be named by enum constant or by integer value. A lookup that
 * matches nothing yields null, which the setters ignore and the getters answer with null.
 */
package com.opera.pi.device_api.addressbook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddressBookItem {
    public enum Attribute {
        FULL_NAME   (0, "Full name"),
        HOME_PHONE  (1, "Home phone"),
        MOBILE_PHONE(2, "Mobile phone"),
        WORK_PHONE  (3, "Work phone"),
        EMAIL       (4, "e-mail"),
        COMPANY     (5, "Company"),
        TITLE       (6, "Title"),
        ADDRESS     (7, "Address");
        
        
        private final int mValue;
        private final String mName;
        
        Attribute(int val, String name) {
            mValue = val;
            mName = name;
        }

        public static Attribute getAttributeByValue(int val) {
            for(Attribute e : values()) {
                if(e.mValue == val) return e;
            }
            
            return null;
        }
        
        /**
         * Matching ignores case, so "E-MAIL" finds EMAIL.
         */
        public static Attribute getAttributeByName(String name) {
            for(Attribute e : values()) {
                if(e.mName.equalsIgnoreCase(name)) return e;
            }
            
            return null;
        }
        
        public int getValue() {
            return mValue;
        }
        
        public String getName() {
            return mName;
        }

        
    }

    private Map<Attribute, ArrayList<String>> mAttributes;
    private String mId;

    public AddressBookItem() {
        mAttributes = new HashMap<Attribute, ArrayList<String>>();
        // A new item carries id "-1" until one is set.
        setId("-1");
    }

    public AddressBookItem(String id) {
        this();
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String[] getAttribute(Attribute attr) {
        String[] values = null;
        ArrayList<String> valueList = mAttributes.get(attr);

        if (valueList != null) {
            // Returns a fresh array, so changes to it don't reach the item; an attribute never set
            // gives null, not an empty array.
            values = valueList.toArray(new String[0]);
        }
        
        return values;
    }
    
    public String[] getAttribute(int val) {
        return getAttribute(Attribute.getAttributeByValue(val));
    }

    public void setAttribute(Attribute attr, String val) {
        // Each call appends, so setting HOME_PHONE twice keeps both numbers rather than replacing
        // the first.
        if (attr != null && val != null) {
            ArrayList<String> attr_array = mAttributes.get(attr);
            if (attr_array == null) {
                attr_array = new ArrayList<String>();
                attr_array.add(val);
                mAttributes.put(attr, attr_array);
            } else {
                attr_array.add(val);
            }
        }
    }
    
    public void setAttribute(int key, String val) {
        // An unknown key, such as 9, maps to no attribute, and the value is dropped.
        setAttribute(Attribute.getAttributeByValue(key), val);
    }
}
