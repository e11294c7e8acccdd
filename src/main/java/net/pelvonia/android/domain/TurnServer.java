package net.pelvonia.android.domain;

/**
 * 用于WebRTC的ICE（STUN/TURN）服务器，由ToolHelper.getIceServer从服务器获取
 */
public class TurnServer {
	public String url;
	public String userName;
	public String credential;
}
