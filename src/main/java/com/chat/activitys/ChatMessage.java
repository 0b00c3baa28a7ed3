package com.chat.activitys;

/**
 * One text of the conversation: who sent it (incoming or the child), its body and time.
 */
public class ChatMessage {

	private boolean incoming;
	private String body;
	private String time;

	public ChatMessage(boolean incoming, String body, String time, String address, String name, boolean emergency) {
		this.incoming = incoming;
		this.body = body;
		this.time = time;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public String getBody() {
		return body;
	}

	public String getTime() {
		return time;
	}
}
