package org.fenvifen.client;

/* The IDs that the platform handed out to the client */
public class ID {

	/* The actor ID answered on the first login */
	private int actorID = -1;

	/* The session ID answered on the login */
	private int sessionID = -1;

	/* The actor session ID answered on a join or a create */
	private short actorSessionID = -1;

	/**
	 * Every field starts at -1, the same value the lobby calls return on failure, until the
	 * platform hands out an ID.
	 */
	public int getActorID() {
		return this.actorID;
	}

	public void setActorID(final int actorID) {
		this.actorID = actorID;
	}

	public int getSessionID() {
		return this.sessionID;
	}

	public void setSessionID(final int sessionID) {
		this.sessionID = sessionID;
	}

	public short getActorSessionID() {
		return this.actorSessionID;
	}

	public void setActorSessionID(final short actorSessionID) {
		this.actorSessionID = actorSessionID;
	}
}
