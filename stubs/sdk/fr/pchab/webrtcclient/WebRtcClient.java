// Stand-in for the customised WebRTC client of the AndroidRTC sample (no published artifact). Its signalling really goes through the app's socket.io client (ToolHelper.getSocketClient); its media (camera, microphone, peer connection, renderer) is a device that is not here, so the streams it reports carry no tracks.
package fr.pchab.webrtcclient;

import android.app.Activity;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * One call with remoteId (number when this side calls, callerIdChat when it answers). It emits resetId {myId}
 * (the server answers id), receiveCall {to, isVoiceCall, isFromComputer} (rings the callee), removecall {to, from},
 * readyToStream {name} and message {to, type, payload}; it listens to id, acceptcall / ejectcall {myId, callerId},
 * removecall {from, to} and message {from, type, payload}. Message types: init (answered by an offer), offer
 * (answered by an answer), answer, chat, stopvideo, changecamera.
 */
public class WebRtcClient {

	/** Call events the client reports to its screen. */
	public interface RtcListener {
		void onCallReady(String callId);

		void onStatusChanged(String newStatus);

		void onLocalStream(MediaStream localStream);

		void onAddRemoteStream(MediaStream remoteStream, int endPoint);

		void onRemoveRemoteStream(int endPoint);

		void onAcceptCall(String remoteId);

		void onReject();

		void onStopVideo(boolean isStop);

		void onChangeCamera(int cameraIndex);

		void receiveMessage(String id, String name, String msg);
	}

	public MediaStream localMS;
	private final RtcListener mListener;
	private final PeerConnectionParameters pcParams;
	private final String remoteId;
	private final Socket client;
	/** Connected remote ids; the index is the end point. */
	private final List<String> peers = new ArrayList<String>();

	public WebRtcClient(Activity activity, boolean isFromComputer, PeerConnectionParameters params, String myId,
			String number, String callerIdChat) {
		mListener = (RtcListener) activity;
		pcParams = params;
		remoteId = number != null ? number : callerIdChat;
		client = ToolHelper.getSocketClient(activity);
		client.on("id", onId);
		client.on("acceptcall", onAcceptCall);
		client.on("ejectcall", onEjectCall);
		client.on("removecall", onRemoveCall);
		client.on("message", onMessage);
		client.connect();
		client.emit("resetId", json("myId", myId));
	}

	private static JSONObject json(Object... keyValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				object.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}

	private final Emitter.Listener onId = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			mListener.onCallReady((String) args[0]);
		}
	};

	private final Emitter.Listener onAcceptCall = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			if (remoteId.equals(((JSONObject) args[0]).optString("myId")))
				mListener.onAcceptCall(remoteId);
		}
	};

	private final Emitter.Listener onEjectCall = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			if (remoteId.equals(((JSONObject) args[0]).optString("myId")))
				mListener.onReject();
		}
	};

	private final Emitter.Listener onRemoveCall = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			if (!remoteId.equals(((JSONObject) args[0]).optString("from")))
				return;
			int endPoint = peers.indexOf(remoteId);
			if (endPoint >= 0) {
				peers.remove(endPoint);
				mListener.onRemoveRemoteStream(endPoint);
			}
			mListener.onReject();
		}
	};

	private final Emitter.Listener onMessage = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			JSONObject data = (JSONObject) args[0];
			String from = data.optString("from");
			JSONObject payload = data.optJSONObject("payload");
			if (!remoteId.equals(from))
				return;
			String type = data.optString("type");
			if (type.equals("init") || type.equals("offer")) {
				client.emit("message", json("to", from, "type", type.equals("init") ? "offer" : "answer", "payload",
						json("type", type.equals("init") ? "offer" : "answer", "sdp", description())));
			}
			if (type.equals("offer") || type.equals("answer")) {
				if (!peers.contains(from)) {
					peers.add(from);
					mListener.onAddRemoteStream(new MediaStream(0), peers.indexOf(from));
				}
				mListener.onStatusChanged("CONNECTED");
			} else if (type.equals("chat")) {
				mListener.receiveMessage(payload.optString("user_id"), payload.optString("user_name"),
						payload.optString("msg"));
			} else if (type.equals("stopvideo")) {
				mListener.onStopVideo(payload.optBoolean("isStop"));
			} else if (type.equals("changecamera")) {
				mListener.onChangeCamera(payload.optInt("cameraindex"));
			}
		}
	};

	/** The media this side sends: audio, and video in a video call. */
	private String description() {
		return pcParams.videoCallEnabled ? "m=audio\r\nm=video\r\n" : "m=audio\r\n";
	}

	/** Rings to: the server hands the call on as receiveCall. */
	public void startClient(String to, String type, JSONObject payload) throws JSONException {
		client.emit("receiveCall", json("to", to, "isVoiceCall", !pcParams.videoCallEnabled, "isFromComputer", false));
	}

	public void sendMessage(String to, String type, JSONObject payload) throws JSONException {
		client.emit("message", json("to", to, "type", type, "payload", payload));
	}

	public void transmitChat(JSONObject message) {
		client.emit("message", json("to", message.optString("to"), "type", "chat", "payload", message));
	}

	public void stopVideo(JSONObject message) {
		client.emit("message", json("to", message.optString("to"), "type", "stopvideo", "payload", message));
	}

	public void changeCamera(JSONObject message) {
		client.emit("message", json("to", message.optString("to"), "type", "changecamera", "payload", message));
	}

	public void removeCall(JSONObject message) {
		client.emit("removecall", message);
	}

	/** Opens the local media: no camera or microphone here, so the stream has no tracks. */
	public void setCamera() {
		localMS = new MediaStream(0);
		mListener.onLocalStream(localMS);
	}

	/** Starts the local media if not yet open and tells the server this side streams as name. */
	public void start(String name) {
		if (localMS == null)
			setCamera();
		client.emit("readyToStream", json("name", name));
	}

	/** The cameras are a device that is not here: stopping and resuming them changes nothing. */
	public void stopVideo() {
	}

	public void stopFrontVideo() {
	}

	public void onResume() {
	}

	public void onFrontResume() {
	}

	public void onDestroy() {
		client.off("id", onId);
		client.off("acceptcall", onAcceptCall);
		client.off("ejectcall", onEjectCall);
		client.off("removecall", onRemoveCall);
		client.off("message", onMessage);
	}
}
