package com.cymevia.ibcbetplus;

import java.io.IOException;

import stubs.messenger.MessengerServer;

/**
 * The one stand-in Messenger API server of a test run.
 */
public class StandInServer {
	private static MessengerServer server;

	/**
	 * Started on the first call and then shared, never stopped, by every later caller.
	 */
	public static synchronized MessengerServer get() throws IOException {
		if (server == null) {
			server = MessengerServer.start();
		}
		return server;
	}
}
