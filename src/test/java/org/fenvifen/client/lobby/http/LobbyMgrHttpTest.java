/*
 * Tests LobbyMgrHttp against a small in-memory lobby server run in the same JVM. Before each test
 * a fresh server starts, so no test sees another's actors, sessions or instances. Each test calls
 * the lobby as a game would and checks both the returned values and the IDs left in the client's
 * ID. The last two tests aim a lobby where nothing listens or at a wrong path and check the
 * failure values.
 */
package org.fenvifen.client.lobby.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import org.fenvifen.client.http.FENVIFENClientHttp;
import org.fenvifen.client.lobby.ApplicationInstanceInfos;
import org.fenvifen.stubs.LobbyServletStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/* Each job of LobbyMgrHttp, through the client as a game joins them, against the stand-in platform */
public class LobbyMgrHttpTest {

	private HttpServer platform;

	private FENVIFENClientHttp client;

	private LobbyMgrHttp lobby;

	@Before
	public void startPlatform() throws IOException {
		// Port 0 lets the system choose; the client URL is then built from the port actually
		// bound.
		this.platform = LobbyServletStandIn.start(0);
		this.client = new FENVIFENClientHttp("http://localhost:"
				+ this.platform.getAddress().getPort());
		this.lobby = new LobbyMgrHttp(this.client);
	}

	@After
	public void stopPlatform() {
		this.platform.stop(0);
	}

	/* Registers and logs in an actor; returns its session ID */
	private int session(final String username) {
		// The inner firstLogin runs first and leaves this actor's ID in the client, so a test may
		// read getActorID right after calling this.
		return this.lobby.login(this.lobby.firstLogin(1, username, "pw"), username, "pw");
	}

	/* The lobby's instances, as the given session sees them */
	private Vector<ApplicationInstanceInfos> instances(final int sessionID) {
		return this.lobby.getApplicationInstancesInfos(sessionID);
	}

	/* A URL at which nothing listens */
	private static String deadURL() throws IOException {
		final ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://localhost:" + socket.getLocalPort();
	}

	@Test
	public void firstLoginStoresTheActorID() {
		final int alice = this.lobby.firstLogin(1, "alice", "pw");
		assertTrue(alice > 0);
		assertEquals(alice, this.client.getID().getActorID());
		// The overload with a user ID, here 7, must also yield a new actor ID and overwrite the
		// one stored for alice.
		final int bob = this.lobby.firstLogin(1, 7, "bob", "pw");
		assertTrue(bob > 0 && bob != alice);
		assertEquals(bob, this.client.getID().getActorID());
	}

	@Test
	public void loginStoresTheSessionID() {
		final int actorID = this.lobby.firstLogin(1, "alice", "pw");
		// The wrong password is tried first, so the stored session ID checked below can only come
		// from the good login.
		assertEquals(-1, this.lobby.login(actorID, "alice", "wrong"));
		final int sessionID = this.lobby.login(actorID, "alice", "pw");
		assertTrue(sessionID > 0);
		assertEquals(sessionID, this.client.getID().getSessionID());
	}

	@Test
	public void lobbyListsInstancesWithTheirPlayers() {
		final int alice = session("alice");
		final int aliceID = this.client.getID().getActorID();
		this.lobby.createApplicationInstance(alice, 2, 4);
		// bob's session is made inside this call, so right after it the client holds bob's actor
		// ID.
		this.lobby.createPrivateApplicationInstance(session("bob"), new String[] { "carol" }, 1, 2);
		final int bobID = this.client.getID().getActorID();
		final Vector<ApplicationInstanceInfos> infos = instances(alice);
		// The server lists instances in creation order, so index 0 is alice's open one and index 1
		// bob's private one.
		assertEquals(2, infos.size());
		final ApplicationInstanceInfos open = infos.get(0);
		assertEquals(2, open.getMin());
		assertEquals(4, open.getMax());
		assertEquals(1, open.getPlayersNumber());
		assertEquals("alice", open.getPlayers().get(0).getName());
		assertEquals(aliceID, open.getPlayers().get(0).getID());
		// An open instance has no optional infos, so the map is null, not empty.
		assertNull(open.getOptionalInfos());
		final ApplicationInstanceInfos closed = infos.get(1);
		assertEquals("bob", closed.getPlayers().get(0).getName());
		assertEquals(bobID, closed.getPlayers().get(0).getID());
		assertEquals("_carol", closed.getOptionalInfos().get("actors"));
	}

	@Test
	public void joinChosenInstance() {
		final int alice = session("alice");
		this.lobby.createApplicationInstance(alice, 1, 2);
		final int aIID = instances(alice).get(0).getApplicationInstanceID();
		final short bob = this.lobby.joinApplicationInstance(session("bob"), aIID);
		assertTrue(bob > 0);
		assertEquals(bob, this.client.getID().getActorSessionID());
		final int carol = session("carol");
		// The instance allows 2 players and already holds alice and bob, so carol is refused.
		assertEquals(-1, this.lobby.joinApplicationInstance(carol, aIID));
		assertEquals(-1, this.lobby.joinApplicationInstance(carol, aIID + 1000));
	}

	@Test
	public void joinAnyInstanceWithRoom() {
		final int alice = session("alice");
		// alice's instance is full at once with a maximum of 1, so the random join must pass over
		// it to bob's.
		this.lobby.createApplicationInstance(alice, 1, 1);
		this.lobby.createApplicationInstance(session("bob"), 1, 2);
		final short carol = this.lobby.joinRandomApplicationInstance(session("carol"));
		assertTrue(carol > 0);
		assertEquals(carol, this.client.getID().getActorSessionID());
		assertEquals("carol", instances(alice).get(1).getPlayers().get(1).getName());
	}

	@Test
	public void createPublicInstanceClearsTheQuitFlag() {
		// The flag is set beforehand so the assertion at the end shows that creating clears it.
		this.lobby.setInstanceQuit(true);
		final short actorSessionID = this.lobby.createApplicationInstance(session("alice"), 1, 2);
		assertTrue(actorSessionID > 0);
		assertEquals(actorSessionID, this.client.getID().getActorSessionID());
		assertFalse(this.lobby.isInstanceQuit());
	}

	@Test
	public void createPrivateInstanceSendsEncodedNames() {
		final int alice = session("alice");
		this.lobby.setInstanceQuit(true);
		final short actorSessionID = this.lobby.createPrivateApplicationInstance(alice,
				new String[] { "Jean Dupont", "Zoé&Co" }, 1, 3);
		assertTrue(actorSessionID > 0);
		assertFalse(this.lobby.isInstanceQuit());
		assertEquals("_Jean Dupont_Zoé&Co", instances(alice).get(0).getOptionalInfos().get("actors"));
	}

	@Test
	public void changeNameShowsInTheLobby() {
		final int alice = session("alice");
		final short actorSessionID = this.lobby.createApplicationInstance(alice, 1, 2);
		// The returned name is the one the server kept; the ampersand and space must survive the
		// request.
		assertEquals("Alice & Co", this.lobby.changePseudo(actorSessionID, "Alice & Co"));
		assertEquals("Alice & Co", instances(alice).get(0).getPlayers().get(0).getName());
	}

	@Test
	public void startNeedsTheMinimumOfPlayers() {
		final int alice = session("alice");
		final short actorSessionID = this.lobby.createApplicationInstance(alice, 2, 4);
		// With a minimum of 2 and only alice in the instance, start is refused; once bob joins,
		// the count reaches 2.
		assertFalse(this.lobby.startApplicationInstance(actorSessionID));
		this.lobby.joinRandomApplicationInstance(session("bob"));
		assertTrue(this.lobby.startApplicationInstance(actorSessionID));
	}

	@Test
	public void quitInstanceRemovesThePlayer() {
		final int alice = session("alice");
		this.lobby.createApplicationInstance(alice, 1, 4);
		// bob joins alice's instance, the only one, and quits it at once; the instance stays
		// because alice is still in it.
		this.lobby.quitApplicationInstance(this.lobby.joinRandomApplicationInstance(session("bob")));
		assertTrue(this.lobby.isInstanceQuit());
		final ApplicationInstanceInfos infos = instances(alice).get(0);
		assertEquals(1, infos.getPlayersNumber());
		assertEquals("alice", infos.getPlayers().get(0).getName());
	}

	@Test
	public void endPermanentInstanceRemovesIt() {
		final int alice = session("alice");
		// Ending removes the instance even though alice is still in it, so the lobby lists none.
		this.lobby.endPermanentApplicationInstance(this.lobby.createApplicationInstance(alice, 1, 4));
		assertTrue(this.lobby.isInstanceQuit());
		assertTrue(instances(alice).isEmpty());
	}

	@Test
	public void quitPlatformEndsTheSession() {
		final int alice = session("alice");
		this.lobby.quitPlatform(alice);
		assertTrue(this.lobby.isInstanceQuit());
		assertEquals(-1, this.lobby.createApplicationInstance(alice, 1, 2));
	}

	@Test
	public void refreshURLFollowsTheClient() throws IOException {
		final String url = this.client.getFENVIFENServletUrl();
		// Each URL change is followed by refreshURL; the failing first login shows the lobby took
		// the dead URL, the later success that it took the original back.
		this.client.setFENVIFENServletUrl(deadURL());
		this.lobby.refreshURL();
		assertEquals(-1, this.lobby.firstLogin(1, "alice", "pw"));
		this.client.setFENVIFENServletUrl(url);
		this.lobby.refreshURL();
		assertTrue(this.lobby.firstLogin(1, "alice", "pw") > 0);
	}

	@Test
	public void nothingListeningGivesFailureValues() throws IOException {
		// Every call must give its failure value rather than throw, and the quit calls must leave
		// the quit flag false.
		final LobbyMgrHttp offline = new LobbyMgrHttp(new FENVIFENClientHttp(deadURL()));
		assertEquals(-1, offline.firstLogin(1, "alice", "pw"));
		assertEquals(-1, offline.firstLogin(1, 7, "alice", "pw"));
		assertEquals(-1, offline.login(1, "alice", "pw"));
		assertNull(offline.getApplicationInstancesInfos(1));
		assertEquals(-1, offline.joinApplicationInstance(1, 1));
		assertEquals(-1, offline.joinRandomApplicationInstance(1));
		assertEquals(-1, offline.createApplicationInstance(1, 1, 2));
		assertEquals(-1, offline.createPrivateApplicationInstance(1, new String[] { "bob" }, 1, 2));
		assertNull(offline.changePseudo((short) 1, "bob"));
		assertFalse(offline.startApplicationInstance((short) 1));
		offline.quitApplicationInstance((short) 1);
		offline.endPermanentApplicationInstance((short) 1);
		offline.quitPlatform(1);
		assertFalse(offline.isInstanceQuit());
	}

	@Test
	public void errorAnswerGivesFailureValues() {
		// With an extra path segment after the base URL the test expects an error answer, and each
		// call below must give its failure value.
		final LobbyMgrHttp misplaced = new LobbyMgrHttp(new FENVIFENClientHttp(
				this.client.getFENVIFENServletUrl() + "/missing"));
		assertNull(misplaced.getApplicationInstancesInfos(1));
		assertEquals(-1, misplaced.joinApplicationInstance(1, 1));
		assertEquals(-1, misplaced.joinRandomApplicationInstance(1));
		assertEquals(-1, misplaced.createApplicationInstance(1, 1, 2));
		assertNull(misplaced.changePseudo((short) 1, "bob"));
		assertFalse(misplaced.startApplicationInstance((short) 1));
	}
}
