/*
 * Runs one pass of a game through the lobby over HTTP. It registers and logs in an actor, lists
 * the instances, and joins a random instance or creates one. It then renames the player, starts
 * the instance, quits it and leaves the platform.
 */
package org.fenvifen.examples;

import java.util.Vector;

import org.fenvifen.client.http.FENVIFENClientHttp;
import org.fenvifen.client.lobby.ApplicationInstanceInfos;
import org.fenvifen.client.lobby.LobbyMgr;
import org.fenvifen.client.lobby.http.LobbyMgrHttp;

/* What a game does in the lobby; takes the platform's base URL, e.g. http://localhost:8080 */
public class LobbyExample {

	public static void main(final String[] args) {
		final LobbyMgr lobby = new LobbyMgrHttp(new FENVIFENClientHttp(args[0]));
		final int actorID = lobby.firstLogin(1, "player", "secret");
		System.out.println("Actor ID: " + actorID);
		// The session ID, not the actor ID, is what the lobby calls below take.
		final int sessionID = lobby.login(actorID, "player", "secret");
		System.out.println("Session ID: " + sessionID);
		final Vector<ApplicationInstanceInfos> infos = lobby.getApplicationInstancesInfos(sessionID);
		System.out.println("Instances in the lobby: " + (infos == null ? "none read" : infos.size()));
		short actorSessionID = lobby.joinRandomApplicationInstance(sessionID);
		System.out.println("Joined an instance: " + actorSessionID);
		// A join answer of -1 means no instance was joined, so a new one for 1 to 4 players is
		// created instead.
		if (actorSessionID == -1) {
			actorSessionID = lobby.createApplicationInstance(sessionID, 1, 4);
			System.out.println("Created an instance: " + actorSessionID);
		}
		System.out.println("Name: " + lobby.changePseudo(actorSessionID, "Player One"));
		System.out.println("Started: " + lobby.startApplicationInstance(actorSessionID));
		lobby.quitApplicationInstance(actorSessionID);
		System.out.println("Instance quit: " + lobby.isInstanceQuit());
		lobby.quitPlatform(sessionID);
	}
}
