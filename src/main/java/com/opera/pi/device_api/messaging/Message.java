package com.opera.pi.device_api.messaging;

import java.util.ArrayList;

public class Message {
	public enum Type {
		SMS(0),
		MMS(1),
		EMAIL(2),
		UNKNOWN(3)
		;
		
		private int value;

		private Type(int val) {
	      value = val;
		}
		
		// when an invalid value is passed, this method returns UNKNOWN
		public static Type get(int val) {
			for (Type v  : values()) {
	    		if(v.value == val) { return v; } 
			}
			return UNKNOWN; 
		}
	}

    public ArrayList<String> ccAddress = new ArrayList<String>();
    public ArrayList<String> bccAddress = new ArrayList<String>();
    public ArrayList<String> destinationAddress = new ArrayList<String>();
    public ArrayList<Attachment> attachments = new ArrayList<Attachment>();

    public String subject;
    public String body;

    /**
     * Set the subject or body, or add a recipient to one of the address lists
     * @param nAttribute Must be one of the Attribute enumeration values
     * @param value Must be not null 
     * @return 0 on success, -1 if the attribute is not known or adding failed
     */
    public int addAttribute(int nAttribute, String value) {
        boolean retVal = true;
        // Attribute.get returns null for any value outside 0..4. That case is answered with -1
        // here, because switching on null would throw.
        Message.Attribute attribute = Message.Attribute.get(nAttribute);
        if (attribute == null) {
            return -1;
        }
        switch (attribute) {
            case SUBJECT:
                subject = value;
                break;
            case BODY:
                body = value;
                break;
            // ArrayList.add always returns true, so the list cases report 0. A duplicate address
            // is kept as a separate entry.
            case CCADDRESS:
                retVal = ccAddress.add(value);
                break;
            case BCCADDRESS:
                retVal = bccAddress.add(value);
                break;
            case DESTINATIONADDRESS:
                retVal = destinationAddress.add(value);
                break;
            default:
                retVal = false;
                break;
        }
        return retVal ? 0 : -1;
    }

    /**
     * Add an attachment.
     *
     * @param fullFilename Must not be null or empty
     * @param mimeType     Must not be null or empty
     * @return 0 on success, -1 if the attachment could not be added
     */
    public int addAttachment(String fullFilename, String mimeType) {
        // As with the address lists, this always returns 0. Neither argument is checked here, so
        // the stated preconditions are the caller's duty.
        boolean retVal = attachments.add(new Attachment(fullFilename, mimeType));
        return retVal ? 0 : -1;
    }

    /**
     * Inner (non-static) class, so each Attachment holds a reference to the Message that created
     * it and can only be built through one.
     */
    public class Attachment {
		public Attachment(String fullFilename, String mimeType) {
			this.fullFilename = fullFilename;
			this.mimeType = mimeType;

		}
		public String fullFilename;
		public String mimeType;
	}

    private enum Attribute {

        // the numeric values identify the attribute passed to addAttribute()
        SUBJECT(0),
        BODY(1),
        CCADDRESS(2),
        BCCADDRESS(3),
        DESTINATIONADDRESS(4)
       ;

        private int val;

        private Attribute(int enumValue) {
            val = enumValue;
        }

        // returns null when no attribute has the given value
        public static Attribute get(int value) {
	          for (Attribute v : values()) {
	              if(v.val == value) {
	                  return v;
	              }
	          }
	      return null;
        }
    }
}
