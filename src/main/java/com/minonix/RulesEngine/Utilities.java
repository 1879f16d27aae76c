/*
 * Resolves the local host name to all its IP addresses, returning null if either lookup fails.
 */
package com.minonix.RulesEngine;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utilities {

	public static InetAddress[] getIpAddress(){
		InetAddress addrs[] = null;
		String serverHostname = null;

		try {
			serverHostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e1) {
			return addrs;
		}

		try {
			// Resolving the name again yields every listed address, not only getLocalHost's single
			// one.
			addrs = InetAddress.getAllByName(serverHostname);
		} catch (UnknownHostException e) {
			return addrs;
		}

		return addrs;
	}
	
}
