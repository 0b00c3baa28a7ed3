package net.dranevex;

/**
 * One row of the activity log: timestamp is the time; toCloud and uploaded are the tocloud and uploaded marks.
 */
public class ChildProfile {
	private long id;
	private String text;
	private int type;
	private String date;
	private long timestamp;
	private int toCloud;
	private int uploaded;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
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
