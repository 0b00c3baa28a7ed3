/*
 * Holds one inactive-hours entry as plain fields: its id, name, start and end times, days and
 * whether it is on. The constructors turn an int flag into the boolean, and getEnabledValue turns
 * it back into 0 or 1.
 */
package net.dranevex;

public class MessageRecord {

	public String name;
	String timeFrom, id, days, timeTo;
	
	boolean enabled = false;

	
	public MessageRecord() {
		
	}
	
	public MessageRecord(String name, String timeFrom, String timeTo, String days, int enabled) {
	this.name = name;
	this.timeFrom = timeFrom;
	this.timeTo = timeTo;
	this.days = days;
	// Zero means off and any other value means on, so 2 or -1 also give true.
	if(enabled == 0){
		this.enabled = false;
	}else{
		this.enabled = true;
	}
	
}
	/**
	 * The only constructor that sets id; records built otherwise keep id null until setId is
	 * called.
	 */
	public MessageRecord(String id, String name, String timeFrom, String timeTo, String days, int enabled) {
		this.id = id;
		this.name = name;
		this.timeFrom = timeFrom;
		this.timeTo = timeTo;
		this.days = days;
		if(enabled == 0){
			this.enabled = false;
		}else{
			this.enabled = true;
		}
		
	}
	
	public String getId() {
			return id;
	}

	public void setId(String id) {
			this.id = id;
	}

	public String getName() {
		return name;
	}
	public String getTimeFrom() {
		return timeFrom;
	}

	public String getDays() {
		return days;
	}

	public String getTimeTo() {
		return timeTo;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getEnabledValue(){
		// Round-trips with the constructors, although any non-zero input comes back as 1, so 5 is
		// read back as 1.
		return enabled ? 1 : 0;
	}
}
