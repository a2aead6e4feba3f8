/* A stand-in for the platform's lobby servlet, to run and test the client here; it is not the
 * platform. It keeps actors, sessions and application instances in memory. */
package org.fenvifen.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LobbyServletStandIn {

	/* A registered actor */
	private static class Actor {
		private final short id;
		private final String username;
		private final String password;

		private Actor(final short id, final String username, final String password) {
			this.id = id;
			this.username = username;
			this.password = password;
		}
	}

	/* An actor in an application instance */
	private static class Player {
		private final Actor actor;
		private final Instance instance;
		private String name;

		private Player(final Actor actor, final Instance instance) {
			this.actor = actor;
			this.instance = instance;
			this.name = actor.username;
		}
	}

	/* An application instance; invited is null for a public one */
	private static class Instance {
		private final short id;
		private final short min;
		private final short max;
		private final String invited;
		private final Vector<Player> players = new Vector<Player>();

		private Instance(final short id, final short min, final short max, final String invited) {
			this.id = id;
			this.min = min;
			this.max = max;
			this.invited = invited;
		}
	}

	private final Map<String, Actor> actors = new HashMap<String, Actor>();
	private final Map<Short, Actor> sessions = new HashMap<Short, Actor>();
	private final Map<Short, Instance> instances = new LinkedHashMap<Short, Instance>();
	private final Map<Short, Player> players = new HashMap<Short, Player>();

	/* The last ID handed out, shared by all kinds */
	private short lastID = 0;

	/* Serves on localhost at the given port, 0 for a free one */
	public static HttpServer start(final int port) throws IOException {
		final LobbyServletStandIn standIn = new LobbyServletStandIn();
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/Servlet", exchange -> standIn.handle(exchange));
		server.start();
		return server;
	}

	public static void main(final String[] args) throws IOException {
		final HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Lobby stand-in at http://localhost:" + server.getAddress().getPort());
	}

	private synchronized void handle(final HttpExchange exchange) throws IOException {
		final Map<String, String> form = readForm(exchange.getRequestBody());
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(body);
		int status = HttpURLConnection.HTTP_OK;
		final String mode = form.get("mode");
		/* The session's actor and the player that the request names, null when none */
		final Actor session = this.sessions.get(parse(form.get("sID")));
		final Player player = this.players.get(parse(form.get("aSID")));
		if ("FirstLogin".equals(mode)) {
			out.writeShort(firstLogin(form.get("username"), form.get("password")));
		} else if ("Login".equals(mode)) {
			final Actor actor = this.actors.get(form.get("username"));
			final boolean known = actor != null && actor.password.equals(form.get("password"))
					&& actor.id == parse(form.get("aID"));
			out.writeShort(known ? newSession(actor) : -1);
		} else if ("Lobby".equals(mode)) {
			writeLobby(out);
		} else if ("Join".equals(mode)) {
			out.writeShort(join(session, form.get("aIID")));
		} else if ("Create".equals(mode)) {
			out.writeShort(create(session, parse(form.get("minActors")),
					parse(form.get("maxActors")), form.get("actors")));
		} else if ("Name".equals(mode)) {
			if (player != null) {
				player.name = form.get("name");
			}
			out.writeUTF(player == null ? "" : player.name);
		} else if ("StartAI".equals(mode)) {
			out.writeBoolean(player != null
					&& player.instance.players.size() >= player.instance.min);
		} else if ("QuitAI".equals(mode)) {
			if (player != null) {
				this.players.values().remove(player);
				player.instance.players.remove(player);
				if (player.instance.players.isEmpty()) {
					this.instances.remove(player.instance.id);
				}
			}
		} else if ("EndAI".equals(mode)) {
			if (player != null) {
				this.instances.remove(player.instance.id);
				this.players.values().removeIf(p -> p.instance == player.instance);
			}
		} else if ("Quit".equals(mode)) {
			this.sessions.remove(parse(form.get("sID")));
		} else {
			status = HttpURLConnection.HTTP_BAD_REQUEST;
		}
		final byte[] bytes = body.toByteArray();
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/* The actor ID of the username, registered on its first login; -1 for another password */
	private short firstLogin(final String username, final String password) {
		Actor actor = this.actors.get(username);
		if (actor == null) {
			actor = new Actor(++this.lastID, username, password);
			this.actors.put(username, actor);
		}
		return actor.password.equals(password) ? actor.id : -1;
	}

	private short newSession(final Actor actor) {
		this.sessions.put(++this.lastID, actor);
		return this.lastID;
	}

	/* Joins the given instance, or any with room when aIID is empty */
	private short join(final Actor actor, final String aIID) {
		Instance instance = null;
		if (aIID == null || aIID.isEmpty()) {
			for (final Instance each : this.instances.values()) {
				if (each.players.size() < each.max) {
					instance = each;
					break;
				}
			}
		} else {
			instance = this.instances.get(parse(aIID));
		}
		if (actor == null || instance == null || instance.players.size() >= instance.max) {
			return -1;
		}
		return addPlayer(actor, instance);
	}

	private short create(final Actor actor, final short min, final short max, final String invited) {
		if (actor == null) {
			return -1;
		}
		final Instance instance = new Instance(++this.lastID, min, max,
				invited == null || invited.isEmpty() ? null : invited);
		this.instances.put(instance.id, instance);
		return addPlayer(actor, instance);
	}

	private short addPlayer(final Actor actor, final Instance instance) {
		final Player player = new Player(actor, instance);
		instance.players.add(player);
		this.players.put(++this.lastID, player);
		return this.lastID;
	}

	/* The layout that LobbyMgrHttp.formLobbyDatas reads */
	private void writeLobby(final DataOutputStream out) throws IOException {
		out.writeShort(this.instances.size());
		for (final Instance instance : this.instances.values()) {
			out.writeShort(instance.id);
			out.writeShort(instance.min);
			out.writeShort(instance.players.size());
			out.writeShort(instance.max);
			for (final Player player : instance.players) {
				out.writeUTF(player.name);
				out.writeInt(player.actor.id);
			}
			out.writeShort(instance.invited == null ? 0 : 1);
			if (instance.invited != null) {
				out.writeUTF("actors");
				out.writeUTF(instance.invited);
			}
		}
	}

	private static Map<String, String> readForm(final InputStream in) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		final Map<String, String> form = new HashMap<String, String>();
		for (final String pair : bytes.toString("UTF-8").split("&")) {
			final String[] keyValue = pair.split("=", 2);
			form.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], "UTF-8"));
		}
		return form;
	}

	/* A number of the form; -1 when it is missing or not one */
	private static short parse(final String value) {
		try {
			return Short.parseShort(value);
		} catch (final NumberFormatException e) {
			return -1;
		}
	}
}
