/*
 * Holds one contact's name, phone number, id, and enabled and emergency flags, turning the 0/1
 * integers stored in the contacts table into booleans.
 */
package net.dranevex;

public class Contact {
	String id, name, phoneNumber;
	boolean enabled = false, emergency = false;

	public Contact() {
	}

	/**
	 * Any nonzero isEnabled counts as enabled, but only exactly 1 sets emergency, so an
	 * isEmergency of 2 leaves it false; the id stays null here.
	 */
	public Contact(String name, String phoneNumber, int isEnabled, int isEmergency) {
		this.name = name;
		this.phoneNumber = phoneNumber;
		if (isEnabled == 0) {
			this.enabled = false;
		} else {
			this.enabled = true;
		}
		if (isEmergency == 1) {
			this.emergency = true;
		}
	}

	public void setId(String id) {
		this.id = id;
	}


	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEmergency() {
		return this.emergency;
	}

	public void setEmergency(boolean emergency) {
		this.emergency = emergency;
	}
}
