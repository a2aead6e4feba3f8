/*
 * Holds what the lobby reports about one application instance: its ID, the player bounds, the
 * player count, the players as name and actor ID pairs, and optional key/value infos. Objects come
 * only from the two static getInstance factories, since both constructors are private, and every
 * field is set once there. The Vector and Map are kept as passed, so the getters return those same
 * objects and later changes to them show through.
 */
package org.fenvifen.client.lobby;

import java.util.Map;
import java.util.Vector;

/* One application instance as the lobby lists it */
public class ApplicationInstanceInfos {

	private final int applicationInstanceID;

	/* Minimum and maximum number of players */
	private final short min;
	private final short max;

	/**
	 * Stored as given; nothing checks it against players.size().
	 */
	private final int playersNumber;

	private final Vector<Player> players;

	/* Null when the platform sent no optional infos */
	private final Map<String, String> optionalInfos;

	private ApplicationInstanceInfos(final int applicationInstanceID,
			final short min, final short max, final int playersNumber,
			final Vector<Player> players, final Map<String, String> optionalInfos) {
		this.applicationInstanceID = applicationInstanceID;
		this.min = min;
		this.max = max;
		this.playersNumber = playersNumber;
		this.players = players;
		this.optionalInfos = optionalInfos;
	}

	public static ApplicationInstanceInfos getInstance(
			final int applicationInstanceID, final short min, final short max,
			final int playersNumber, final Vector<Player> players,
			final Map<String, String> optionalInfos) {
		return new ApplicationInstanceInfos(applicationInstanceID, min, max,
				playersNumber, players, optionalInfos);
	}

	public int getApplicationInstanceID() {
		return this.applicationInstanceID;
	}

	public short getMin() {
		return this.min;
	}

	public short getMax() {
		return this.max;
	}

	public int getPlayersNumber() {
		return this.playersNumber;
	}

	public Vector<Player> getPlayers() {
		return this.players;
	}

	public Map<String, String> getOptionalInfos() {
		return this.optionalInfos;
	}

	/* A player of the instance: its name and its actor ID */
	public static class Player {

		private final String name;

		/**
		 * The actor ID, which the lobby test compares with the ID the first login left in the
		 * client.
		 */
		private final int id;

		private Player(final String name, final int id) {
			this.name = name;
			this.id = id;
		}

		public static Player getInstance(final String name, final int id) {
			return new Player(name, id);
		}

		public String getName() {
			return this.name;
		}

		public int getID() {
			return this.id;
		}
	}
}
