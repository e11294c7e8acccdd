// Stand-in for the WebRTC signalling client of the AndroidRTC sample (no published artifact); members are added with the call screens.
package fr.pchab.webrtcclient;

public class WebRtcClient {

	/** Call events the client reports to its screen. */
	public interface RtcListener {
	}
}
