/*
 * Client side of a lobby protocol spoken over HTTP POST to one servlet. Each public operation
 * builds a form body prefixed by createContent with "from=2&mode=<type>", opens a new connection
 * into the shared connection field, writes the body and, on status 200, reads a binary answer
 * through DataInputStream (shorts, modified UTF strings, a boolean). Identifiers read back are
 * stored in the client's ID object, and the parameters chain: login takes the actor ID that
 * firstLogin returns, the lobby, join and create calls take the session ID, and the name, start
 * and quit calls take the actor session ID. The instanceQuit flag is raised by the three quit or
 * end requests and cleared by the two create requests.
 */
package org.fenvifen.client.lobby.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.fenvifen.client.FENVIFENClient;
import org.fenvifen.client.http.FENVIFENClientHttp;
import org.fenvifen.client.lobby.ApplicationInstanceInfos;
import org.fenvifen.client.lobby.LobbyMgr;
import org.fenvifen.client.tools.ConnectionTools;

public class LobbyMgrHttp implements LobbyMgr {

	/* The user id sent on the first login when none is given */
	private static final int ALLOWED_USER_ID = 0;

	/* The servlet path for the lobby manager */
	private static final String APPLICATION_MANAGEMENT_SERVLET_PATH = "/Servlet";

	/**
	 * Client servlet URL with the servlet path appended, built in the constructor and again by
	 * refreshURL; left null when that concatenation is not a valid URL.
	 */
	private URL applicationInstanceManagementServletURL;

	/* Main servlet connection which manages the Application instances on HTTP
	 * server */
	private HttpURLConnection applicationInstanceManagementConnection;

	/* FENVIFEN Client */
	private final FENVIFENClientHttp fenviFenClient;

	/* Has the application instance been quit or not ? */
	private boolean instanceQuit;

	public LobbyMgrHttp(final FENVIFENClientHttp fenviFenClient) {
		this.fenviFenClient = fenviFenClient;
		this.instanceQuit = false;
		// Must follow the assignment of fenviFenClient, because the URL is built from that
		// client's servlet URL.
		this.applicationInstanceManagementServletURL = this
				.initApplicationInstanceManagementServletURL();
	}

	private URL initApplicationInstanceManagementServletURL() {
		URL url = null;
		try {
			// The path is appended as plain text, so a base URL ending in a slash gives a double
			// slash before Servlet.
			url = new URL(fenviFenClient.getFENVIFENServletUrl()
					+ APPLICATION_MANAGEMENT_SERVLET_PATH);
		} catch (MalformedURLException e) {
			// The failure is only printed; null is returned and stored, so later requests fail
			// when they try to open a connection.
			e.printStackTrace();
		}
		return url;
	}

	public FENVIFENClient getFENVIFENClient() {
		return fenviFenClient;
	}

	/* Has the application instance been quit or not ? */
	public boolean isInstanceQuit() {
		return instanceQuit;
	}

	public void setInstanceQuit(final boolean instanceQuit) {
		this.instanceQuit = instanceQuit;
	}

	/**
	 * Requests use the cached URL, so this must be called after the client's servlet URL changes
	 * for the change to take effect.
	 */
	public void refreshURL() {
		applicationInstanceManagementServletURL = this
				.initApplicationInstanceManagementServletURL();
	}

	public int firstLogin(final int applicationID, final String username,
			final String password) {
		// For applicationID 3, username "a b" and password "x&y" this gives
		// "uid=0&appID=3&username=a+b&password=x%26y", which createContent prefixes with
		// "from=2&mode=FirstLogin&".
		final String formData = "uid=" + ALLOWED_USER_ID + "&appID="
				+ applicationID + "&username=" + encode(username) + "&password="
				+ encode(password);
		// Stays -1 whenever no actor ID could be read.
		int actorID = -1;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		DataInputStream applicationInstanceManagementInputStream = null;
		final byte[] content = createContent("FirstLogin", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			applicationInstanceManagementInputStream = this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			if (applicationInstanceManagementInputStream != null) {
				// readShort takes two big-endian bytes, so the actor ID lies in -32768..32767 once
				// widened to int; the client ID is updated only after a successful read.
				actorID = applicationInstanceManagementInputStream.readShort();
				this.fenviFenClient.getID().setActorID(actorID);
			} else {
				System.out
						.println("Exception occured on the first login, cannot read response from fenviFen Platform. Make sure it is properly launched.");
			}
		} catch (final Throwable t) {
			System.err.println("Exception occured on the first login: "
					+ t.getMessage());
			return actorID;
		} finally {
			ConnectionTools.closeDataInputStream(applicationInstanceManagementInputStream);
			// Closes the connection held in the field, which is the one this call opened, since
			// each request reassigns it.
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}
		return actorID;
	}

	/**
	 * Same request and answer handling as the three-argument overload, except that uid carries the
	 * given userID.
	 */
	public int firstLogin(final int applicationID, final int userID,
			final String username, final String password) {
		final String formData = "uid=" + userID + "&appID=" + applicationID
				+ "&username=" + encode(username) + "&password=" + encode(password);
		int actorID = -1;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		DataInputStream applicationInstanceManagementInputStream = null;
		final byte[] content = createContent("FirstLogin", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			applicationInstanceManagementInputStream = this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			if (applicationInstanceManagementInputStream != null) {
				actorID = applicationInstanceManagementInputStream.readShort();
				this.fenviFenClient.getID().setActorID(actorID);
			} else {
				System.out
						.println("Exception occured on the first login, cannot read response from fenviFen Platform. Make sure it is properly launched.");
			}
		} catch (final Throwable t) {
			System.err.println("Exception occured on the first login: "
					+ t.getMessage());
			return actorID;
		} finally {
			ConnectionTools.closeDataInputStream(applicationInstanceManagementInputStream);
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}
		return actorID;

	}

	public int login(final int actorID, final String username,
			final String password) {
		// The actor ID is normally the value returned by firstLogin; the answer is one short, the
		// session ID.
		final String formData = "aID=" + actorID + "&username=" + encode(username)
				+ "&password=" + encode(password);
		int sessionID = -1;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		DataInputStream applicationInstanceManagementInputStream = null;
		final byte[] content = createContent("Login", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			applicationInstanceManagementInputStream = this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			sessionID = applicationInstanceManagementInputStream.readShort();
			this.fenviFenClient.getID().setSessionID(sessionID);
		} catch (final Throwable t) {
			System.err
					.println("Login procedure failed: " + t.getMessage());
			return sessionID;
		} finally {
			ConnectionTools.closeDataInputStream(applicationInstanceManagementInputStream);
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}
		return sessionID;
	}

	public Vector<ApplicationInstanceInfos> getApplicationInstancesInfos(
			final int sessionID) {
		// The session ID obtained from login; the answer is parsed by formLobbyDatas.
		final String formData = "sID=" + sessionID;
		Vector<ApplicationInstanceInfos> applicationInstancesInfos = null;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		DataInputStream applicationInstanceManagementInputStream = null;
		final byte[] content = createContent("Lobby", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			applicationInstanceManagementInputStream = this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			// A non-200 answer gives a null stream, so the result stays null.
			if (applicationInstanceManagementInputStream == null) {
				return applicationInstancesInfos;
			}
			// Returns null on an I/O error or an error answer, and an empty vector when the server
			// reports no instances.
			applicationInstancesInfos = this
					.formLobbyDatas(applicationInstanceManagementInputStream);
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			ConnectionTools.closeDataInputStream(applicationInstanceManagementInputStream);
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}

		return applicationInstancesInfos;
	}

	/* Forms the lobby from the information received from server */
	private Vector<ApplicationInstanceInfos> formLobbyDatas(
			final DataInputStream dis) throws IOException {
		final Vector<ApplicationInstanceInfos> appInstancesInfos = new Vector<ApplicationInstanceInfos>();
		// The answer is a short instance count followed by that many records, each read in order
		// as short aIID, short min, short player count, short max, the players, then a short count
		// of UTF key and value pairs; the count is decremented to zero.
		short aIIDs = dis.readShort();
		while (aIIDs != 0) {
			final short aIID = dis.readShort();
			final short min = dis.readShort();
			// Used as a countdown for the player loop; the count handed to getInstance is
			// playerList.size(), which equals the value read once the loop ends.
			short playersNumber = dis.readShort();
			final short max = dis.readShort();
			final Vector<ApplicationInstanceInfos.Player> playerList = new Vector<ApplicationInstanceInfos.Player>();
			while (playersNumber != 0) {
				final ApplicationInstanceInfos.Player player = ApplicationInstanceInfos.Player
						.getInstance(dis.readUTF(), dis.readInt());
				playerList.add(player);
				playersNumber--;
			}
			/* Optional infos */
			final short optionalInfosSize = dis.readShort();
			// Stays null when the server sends a count of zero, so consumers get null rather than
			// an empty map.
			Map<String, String> optionalInfos = null;
			if (optionalInfosSize != 0) {
				optionalInfos = new HashMap<String, String>();
				for (int i = 0; i < optionalInfosSize; i++) {
					final String key = dis.readUTF();
					final String value = dis.readUTF();
					optionalInfos.put(key, value);
				}
			}
			// Arguments go in the order aIID, min, max, count, players, options, which is not the
			// order in which min, players and max were read.
			final ApplicationInstanceInfos appInfos = ApplicationInstanceInfos
					.getInstance(aIID, min, max,
							playerList.size(), playerList, optionalInfos);
			appInstancesInfos.addElement(appInfos);
			aIIDs--;
		}
		return appInstancesInfos;
	}

	public short joinApplicationInstance(final int sessionID,
			final int applicationInstanceID) {
		final String formData = "sID=" + sessionID + "&aIID="
				+ applicationInstanceID;
		// -1 is the value returned whenever no actor session ID was read.
		short actorSessionID = -1;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		DataInputStream applicationInstanceManagementInputStream = null;
		final byte[] content = createContent("Join", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			applicationInstanceManagementInputStream = this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			if (applicationInstanceManagementInputStream == null) {
				return actorSessionID;
			}
			// Returns -1 on an I/O error or an error answer; the client ID is updated only when a
			// value was read.
			actorSessionID = applicationInstanceManagementInputStream
					.readShort();
			// Stored only after readShort succeeded; on any earlier return the client ID keeps its
			// previous value.
			this.fenviFenClient.getID().setActorSessionID(actorSessionID);
		} catch (final IOException e) {
			e.printStackTrace();
			return actorSessionID;
		} finally {
			ConnectionTools.closeDataInputStream(applicationInstanceManagementInputStream);
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}
		return actorSessionID;
	}

	public short joinRandomApplicationInstance(final int sessionID) {
		// Leaves the aIID value empty and otherwise sends the same Join request as
		// joinApplicationInstance, with the same one-short answer.
		final String formData = "sID=" + sessionID + "&aIID=";
		short actorSessionID = -1;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		DataInputStream applicationInstanceManagementInputStream = null;
		final byte[] content = createContent("Join", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			applicationInstanceManagementInputStream = this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			if (applicationInstanceManagementInputStream == null) {
				return actorSessionID;
			}
			actorSessionID = applicationInstanceManagementInputStream
					.readShort();
			this.fenviFenClient.getID().setActorSessionID(actorSessionID);
		} catch (final IOException e) {
			e.printStackTrace();
			return actorSessionID;
		} finally {
			ConnectionTools.closeDataInputStream(applicationInstanceManagementInputStream);
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}
		return actorSessionID;
	}

	public short createApplicationInstance(final int sessionID,
			final int minActors, final int maxActors) {
		final String formData = "sID=" + sessionID + "&minActors=" + minActors
				+ "&maxActors=" + maxActors + "&actors=";
		short actorSessionID = -1;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		DataInputStream applicationInstanceManagementInputStream = null;
		final byte[] content = createContent("Create", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			applicationInstanceManagementInputStream = this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			if (applicationInstanceManagementInputStream == null) {
				return actorSessionID;
			}
			actorSessionID = applicationInstanceManagementInputStream
					.readShort();
			this.fenviFenClient.getID().setActorSessionID(actorSessionID);
			// Clears the flag so isInstanceQuit reports false once a new instance has been created
			// after a quit.
			if (this.instanceQuit) {
				this.instanceQuit = false;
			}
			// Returns the value read back from the client ID rather than the local copy; the
			// finally block still closes the stream and connection.
			return this.fenviFenClient.getID().getActorSessionID();
		} catch (final IOException e) {
			e.printStackTrace();
			return actorSessionID;
		} finally {
			ConnectionTools.closeDataInputStream(applicationInstanceManagementInputStream);
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}
	}

	public short createPrivateApplicationInstance(final int sessionID,
			final String[] actors, final int minActors, final int maxActors) {
		// Each actor name is encoded and prefixed with an underscore, so ["a", "b c"] becomes
		// "_a_b+c".
		String actorsHttp = "";
		for (int i = 0; i < actors.length; i++) {
			actorsHttp += "_" + encode(actors[i]);
		}
		final String formData = "sID=" + sessionID + "&minActors=" + minActors
				+ "&maxActors=" + maxActors + "&actors=" + actorsHttp;
		short actorSessionID = -1;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		DataInputStream applicationInstanceManagementInputStream = null;
		final byte[] content = createContent("Create", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			applicationInstanceManagementInputStream = this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			actorSessionID = applicationInstanceManagementInputStream
					.readShort();
			this.fenviFenClient.getID().setActorSessionID(actorSessionID);
			if (this.instanceQuit) {
				this.instanceQuit = false;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return actorSessionID;
		} finally {
			ConnectionTools.closeDataInputStream(applicationInstanceManagementInputStream);
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}
		return actorSessionID;
	}

	public String changePseudo(final short actorSessionID, final String pseudo) {
		// The requested name is URL-encoded; the answer is one UTF string.
		final String formData = "aSID=" + actorSessionID + "&name=" + encode(pseudo);
		String newPseudo = null;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		DataInputStream applicationInstanceManagementInputStream = null;
		final byte[] content = createContent("Name", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			applicationInstanceManagementInputStream = this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			if (applicationInstanceManagementInputStream == null) {
				return newPseudo;
			}
			// Returns the name as sent back by the server, which may differ from the one
			// requested; it is null on an I/O error or an error answer.
			newPseudo = applicationInstanceManagementInputStream.readUTF();
		} catch (final IOException e) {
			e.printStackTrace();
			return newPseudo;
		} finally {
			ConnectionTools.closeDataInputStream(applicationInstanceManagementInputStream);
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}
		return newPseudo;

	}

	/* Starts the Application Instance */
	public boolean startApplicationInstance(final short actorSessionID) {
		final String formData = "aSID=" + actorSessionID;
		boolean isCreated = false;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		DataInputStream applicationInstanceManagementInputStream = null;
		final byte[] content = createContent("StartAI", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			applicationInstanceManagementInputStream = this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			if (applicationInstanceManagementInputStream == null) {
				return isCreated;
			}
			// False is returned on an I/O error, on an error answer and when the server answers
			// false.
			isCreated = applicationInstanceManagementInputStream.readBoolean();
		} catch (final IOException e) {
			e.printStackTrace();
			return isCreated;
		} finally {
			ConnectionTools.closeDataInputStream(applicationInstanceManagementInputStream);
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}
		return isCreated;
	}

	/* Sends a quit request for Application instance */
	public void quitApplicationInstance(final short actorSessionID) {
		// Only the status code is checked here; no answer body is read.
		final String formData = "aSID=" + actorSessionID;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		final byte[] content = createContent("QuitAI", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			// Raised as soon as the request helper returns, whatever the status code, because a
			// non-200 answer only prints a message there.
			this.instanceQuit = true;
			System.out.println("Application instance quit");
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			// Only the connection needs closing, since no input stream was opened in this method.
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}
	}

	/* Sends a end request for Permanent Application instance */
	public void endPermanentApplicationInstance(final short actorSessionID) {
		final String formData = "aSID=" + actorSessionID;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		final byte[] content = createContent("EndAI", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			// Raises the same flag as quitApplicationInstance, so callers cannot tell an ended
			// instance from a quit one through isInstanceQuit.
			this.instanceQuit = true;
			System.out.println("Permanent Application Instance ended");
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}
	}

	/* Tells the FENVIFEN Platform to quit */
	public void quitPlatform(final int sessionID) {
		final String formData = "sID=" + sessionID;
		DataOutputStream applicationInstanceManagementOutputStream = null;
		final byte[] content = createContent("Quit", formData);
		try {
			applicationInstanceManagementOutputStream = this
					.initApplicationInstanceManagementConnection(content);
			this
					.applicationInstanceManagementServletRequest(
							applicationInstanceManagementOutputStream, content);
			// Quitting the platform also raises instanceQuit.
			this.instanceQuit = true;
			System.out.println("fenviFen Platform quit");
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			ConnectionTools.closeConnection(applicationInstanceManagementConnection);
		}

	}

	/* Connects to the lobby servlet URL and creates the output stream */
	private synchronized DataOutputStream initApplicationInstanceManagementConnection(
			final byte[] content) throws IOException {
		// A new connection is opened for every request and overwrites the field, so the finally
		// blocks close the most recent one; the method is synchronized on this object.
		this.applicationInstanceManagementConnection = (HttpURLConnection) this.applicationInstanceManagementServletURL
				.openConnection();
		// setDoOutput must be true before getOutputStream can be used to send the POST body.
		this.applicationInstanceManagementConnection.setDoOutput(true);
		this.applicationInstanceManagementConnection.setDoInput(true);
		this.applicationInstanceManagementConnection.setRequestMethod("POST");
		this.applicationInstanceManagementConnection.setRequestProperty(
				"Content-Type", "application/x-www-form-urlencoded");
		this.applicationInstanceManagementConnection.setRequestProperty(
				"Accept", "application/octet-stream");
		// getOutputStream connects to the server; the body is written later by
		// applicationInstanceManagementServletRequest.
		return new DataOutputStream(this.applicationInstanceManagementConnection
				.getOutputStream());
	}

	/* Sends a content to the servlet and returns the response */
	private DataInputStream applicationInstanceManagementServletRequest(
			final DataOutputStream applicationInstanceManagementOutputStream,
			final byte[] content) throws IOException {
		DataInputStream dis = null;
		// Write and status check happen under the connection's lock; getResponseCode completes the
		// request and reads the status line.
		synchronized (this.applicationInstanceManagementConnection) {
			applicationInstanceManagementOutputStream.write(content);
			// Only status 200 yields a stream; for any other code null is returned and every
			// caller has to handle it.
			if (this.applicationInstanceManagementConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				dis = new DataInputStream(
						this.applicationInstanceManagementConnection
								.getInputStream());
			} else {
				System.err.println("Invalid response from fenviFen, code = "
						+ this.applicationInstanceManagementConnection
								.getResponseCode());
			}
		}
		return dis;
	}

	/* Prepares the content for the request, depending on the type of request */
	private static byte[] createContent(final String requestType,
			String formData) {
		// For requestType "Join" and formData "sID=5&aIID=7" the body is
		// "from=2&mode=Join&sID=5&aIID=7"; getBytes uses the platform default charset.
		formData = "from=2&mode=" + requestType + "&" + formData;
		return formData.getBytes();
	}

	/* URL-encodes a user supplied form value; null is kept as is */
	private static String encode(final String value) {
		if (value == null) {
			return null;
		}
		try {
			// Spaces become "+" and characters such as "&" and "=" become percent escapes, so
			// "a&b" is sent as "a%26b" and cannot split a form field.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback to the raw
			// value is not reached in practice.
			return value;
		}
	}
}
