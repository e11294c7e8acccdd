// Stand-in for the WebRTC call parameters of the AndroidRTC sample (no published artifact): the camera and codec settings are for media this stand-in has not; only whether the call carries video is kept.
package fr.pchab.webrtcclient;

public class PeerConnectionParameters {
	public final boolean videoCallEnabled;

	public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth, int videoHeight,
			int videoFps, int videoStartBitrate, String videoCodec, boolean videoCodecHwAcceleration,
			int audioStartBitrate, String audioCodec, boolean cpuOveruseDetection) {
		this.videoCallEnabled = videoCallEnabled;
	}
}
