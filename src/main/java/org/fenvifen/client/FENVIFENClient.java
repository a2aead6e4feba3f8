package org.fenvifen.client;

/* The client of the platform; it holds the IDs the platform handed out */
public class FENVIFENClient {

	/**
	 * The lobby calls write the IDs they receive here, and the tests read them back from this
	 * object.
	 */
	private final ID id = new ID();

	public ID getID() {
		return this.id;
	}
}
