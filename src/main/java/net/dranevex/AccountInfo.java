package net.dranevex;

/**
 * One row of the location log; toCloud and uploaded are the tocloud and uploaded marks.
 */
public class AccountInfo {
	private long id;
	private String latitude;
	private String longitude;
	private String time;
	private String date;
	private int accuracy;
	private int battery;
	private int toCloud;
	private int uploaded;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getToCloud() {
		return toCloud;
	}

	public void setToCloud(int toCloud) {
		this.toCloud = toCloud;
	}

	public int getUploaded() {
		return uploaded;
	}

	public void setUploaded(int uploaded) {
		this.uploaded = uploaded;
	}
}
