/*
 * Holds a server session's name and ID, plus its user record as JSON, through plain accessors.
 */
package se.renlavia.telroria.Utils;

import org.json.JSONObject;

public class SessionObject {
	private String sessionName;
	private String sessionID;
	private JSONObject user;
	
	public SessionObject() {
		
	}
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	public String getSessionName() {
		return sessionName;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public String getSessionID() {
		return sessionID;
	}
	public void setUser(JSONObject user) {
		this.user = user;
	}
	public JSONObject getUser() {
		return user;
	}
	/**
	 * Prints only the session ID, so it shows null until setSessionID has run.
	 */
	@Override
	public String toString() {
		return sessionID;
	}
}
