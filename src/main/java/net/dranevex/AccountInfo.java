package net.dranevex;

/**
 * One row of the location log: name and email hold latitude and longitude, uuid the time, avatarUrl the date, userId the accuracy and childId the battery; enabled and limited are the tocloud and uploaded marks.
 */
public class AccountInfo {
	private long id;
	private String name;
	private String email;
	private String uuid;
	private String avatarUrl;
	private int userId;
	private int childId;
	private int enabled;
	private int limited;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getChildId() {
		return childId;
	}

	public void setChildId(int childId) {
		this.childId = childId;
	}

	public int isEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	public int isLimited() {
		return limited;
	}

	public void setLimited(int limited) {
		this.limited = limited;
	}
}
