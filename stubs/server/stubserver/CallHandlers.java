// Stand-in for the OA server's socket.io endpoint (the app's node_server_web_root): relays the call signalling between the users' sockets.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * resetId {myId, myName} registers the socket as user myId and is answered by id (the socket's id). Then, to the
 * socket registered for the user named in the data: receiveCall {to, isVoiceCall, isFromComputer} goes on as
 * receiveCall {callerId, callerName, isVoiceCall, isFromComputer}; acceptcall and ejectcall {myId, callerId} go to
 * callerId, removecall {to, from} to to, both as they are; message {to, type, payload} goes on as
 * message {from, type, payload}. readyToStream {name} keeps the name the socket streams under.
 */
public class CallHandlers {
    private final SocketIOServer io;
    /** user id -> the socket it registered */
    private final Map<String, SocketIOClient> sockets = new ConcurrentHashMap<>();
    /** user id -> the name it registered */
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private int port;

    private CallHandlers(int port) {
        Configuration config = new Configuration();
        config.setPort(port);
        io = new SocketIOServer(config);
        io.addEventListener("resetId", Map.class, (client, data, ack) -> {
            String userId = String.valueOf(data.get("myId"));
            client.set("userId", userId);
            sockets.put(userId, client);
            if (data.get("myName") != null) {
                names.put(userId, String.valueOf(data.get("myName")));
            }
            client.sendEvent("id", client.getSessionId().toString());
        });
        io.addEventListener("receiveCall", Map.class, (client, data, ack) -> {
            String callerId = client.get("userId");
            Map<String, Object> call = new LinkedHashMap<>();
            call.put("callerId", callerId);
            call.put("callerName", names.getOrDefault(String.valueOf(callerId), ""));
            call.put("isVoiceCall", data.get("isVoiceCall"));
            call.put("isFromComputer", data.get("isFromComputer"));
            relay("receiveCall", data.get("to"), call);
        });
        io.addEventListener("acceptcall", Map.class, (client, data, ack) -> relay("acceptcall", data.get("callerId"), data));
        io.addEventListener("ejectcall", Map.class, (client, data, ack) -> relay("ejectcall", data.get("callerId"), data));
        io.addEventListener("removecall", Map.class, (client, data, ack) -> relay("removecall", data.get("to"), data));
        io.addEventListener("message", Map.class, (client, data, ack) -> {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("from", client.get("userId"));
            message.put("type", data.get("type"));
            message.put("payload", data.get("payload"));
            relay("message", data.get("to"), message);
        });
        io.addEventListener("readyToStream", Map.class, (client, data, ack) -> client.set("stream", data.get("name")));
        io.addDisconnectListener(client -> {
            if (client.get("userId") != null) {
                sockets.remove(client.<String>get("userId"), client);
            }
        });
    }

    /** Starts the endpoint on the port (0 = a free one). */
    public static CallHandlers start(int port) {
        CallHandlers calls = new CallHandlers(port);
        ChannelFuture bound = (ChannelFuture) calls.io.startAsync().syncUninterruptibly();
        calls.port = ((InetSocketAddress) bound.channel().localAddress()).getPort();
        return calls;
    }

    public int port() {
        return port;
    }

    public void stop() {
        io.stop();
    }

    private void relay(String event, Object toUserId, Object data) {
        SocketIOClient target = sockets.get(String.valueOf(toUserId));
        if (target != null) {
            target.sendEvent(event, data);
        }
    }
}
