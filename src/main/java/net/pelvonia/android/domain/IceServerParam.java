/*
 * Keeps one process-wide list of TurnServer entries. The list is created empty on the first call
 * and then returned as the same shared, mutable list to every caller.
 */
package net.pelvonia.android.domain;

import java.util.ArrayList;
import java.util.List;

public class IceServerParam {
	private static List<TurnServer> _turnServers;
	
	public static List<TurnServer> KmebTurnServers(){
		if(_turnServers == null){
			_turnServers = new ArrayList<TurnServer>();
		}
		return _turnServers;
	}
}
