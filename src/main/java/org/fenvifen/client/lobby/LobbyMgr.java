package org.fenvifen.client.lobby;

import java.util.Vector;

import org.fenvifen.client.FENVIFENClient;

/* The lobby of the platform: logs an actor in, lists, creates, joins, starts and leaves application
 * instances */
public interface LobbyMgr {

	/**
	 * The client whose ID object is filled in by the login, join and create calls.
	 */
	FENVIFENClient getFENVIFENClient();

	/* Has the application instance been quit or not ? */
	boolean isInstanceQuit();

	/**
	 * In LobbyMgrHttp, the tests show creating an instance clears this flag, and a quit, end or
	 * platform quit that reaches the platform sets it.
	 */
	void setInstanceQuit(boolean instanceQuit);

	/* Call after the client's base URL changed */
	void refreshURL();

	/* Returns the actor ID, -1 on failure */
	int firstLogin(int applicationID, String username, String password);

	int firstLogin(int applicationID, int userID, String username,
			String password);

	/* Returns the session ID, -1 on failure */
	int login(int actorID, String username, String password);

	/* Returns null on failure */
	Vector<ApplicationInstanceInfos> getApplicationInstancesInfos(int sessionID);

	/* The join and create methods return the actor session ID, -1 on failure */
	short joinApplicationInstance(int sessionID, int applicationInstanceID);

	/**
	 * -1 when the platform gives no instance to join.
	 */
	short joinRandomApplicationInstance(int sessionID);

	short createApplicationInstance(int sessionID, int minActors, int maxActors);

	short createPrivateApplicationInstance(int sessionID, String[] actors,
			int minActors, int maxActors);

	/* Returns the name the platform kept, null on failure */
	String changePseudo(short actorSessionID, String pseudo);

	/* Returns whether the instance started */
	boolean startApplicationInstance(short actorSessionID);

	/**
	 * Returns nothing, so isInstanceQuit is the only sign that the quit reached the platform.
	 */
	void quitApplicationInstance(short actorSessionID);

	void endPermanentApplicationInstance(short actorSessionID);

	void quitPlatform(int sessionID);
}
