/*
 * Holds one message's body, date text, address, contact name, optional name and direction as plain
 * fields. The constructors turn an int flag into the boolean direction, and getIncomingValue turns
 * it back into 0 or 1.
 */
package net.dranevex;

public class MessageRecord {

	public String body;
	String date, name, contactName, address;
	
	boolean isIncoming = false;

	
	public MessageRecord() {
		
	}
	
	public MessageRecord(String body, String date, String address, String contactName, int isIncoming) {
	this.body = body;
	this.date = date;
	this.address = address;
	this.contactName = contactName;
	// Zero means outgoing and any other value means incoming, so 2 or -1 also give true.
	if(isIncoming == 0){
		this.isIncoming = false;
	}else{
		this.isIncoming = true;
	}
	
}
	/**
	 * The only constructor that sets name; records built otherwise keep name null until setName is
	 * called.
	 */
	public MessageRecord(String name, String body, String date, String address, String contactName, int isIncoming) {
		this.name = name;
		this.body = body;
		this.date = date;
		this.address = address;
		this.contactName = contactName;
		if(isIncoming == 0){
			this.isIncoming = false;
		}else{
			this.isIncoming = true;
		}
		
	}
	
	public String getName() {
			return name;
	}

	public void setName(String name) {
			this.name = name;
	}
	
	public String getBody() {
		return body;
	}
	public String getDate() {
		return date;
	}
	
	public String getContactName() {
		return contactName;
	}
	
	public String getAddress() {
		return address;
	}
	
	public boolean isIncoming() {
		return isIncoming;
	}
	
	public int getIncomingValue(){
		// Round-trips with the constructors, although any non-zero input comes back as 1, so 5 is
		// read back as 1.
		return isIncoming ? 1 : 0;
	}
}
