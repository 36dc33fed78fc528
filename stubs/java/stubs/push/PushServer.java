// Stand-in for the push server that the push SDK (com.elvevan.android.push_lite) talks to, which
// can't be had here. It listens on 127.0.0.1 only, in the process that starts it (a test, the
// app's start), and does the server's work on the routes the SDK calls: it registers devices,
// queues messages per device and records their received and read marks. send() queues a message
// and returns the push data that the push service (FCM, HMS) would deliver; the host delivers it.
// The SDK finds it through the manifest meta-data com.pushserver.android.serverUrl (url()).
package stubs.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushServer {
    private static final int PAGE_SIZE = 20;

    /** A registered installation. */
    public static final class Device {
        public final String uid;
        public final String address = UUID.randomUUID().toString();
        public volatile String pushAddress;
        public volatile String libVersion;
        public volatile int newMessages;
        public final List<Message> messages = new ArrayList<>();
        /** Messages the device sent to the inbox: their "content". */
        public final List<String> inbox = new ArrayList<>();

        Device(String uid) {
            this.uid = uid;
        }
    }

    /** A message queued for a device, with the marks the SDK sent for it. */
    public static final class Message {
        public final String id;
        public final Map<String, String> push;
        /** The push reached the device (pushReceived), through the push client pushLib. */
        public volatile boolean pushReceived;
        public volatile String pushLib;
        /** The device synced it (received). */
        public volatile boolean received;
        public volatile boolean read;

        Message(String id, Map<String, String> push) {
            this.id = id;
            this.push = push;
        }
    }

    private final HttpServer server;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Message> messages = new HashMap<>();
    private int lastId;

    /** Port 0 takes any free one. */
    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/service/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The device registered with this installation id, or null. */
    public synchronized Device device(String uid) {
        for (Device device : devices.values()) {
            if (device.uid.equals(uid)) return device;
        }
        return null;
    }

    public synchronized Message message(String id) {
        return messages.get(id);
    }

    /**
     * Queues a message for the device with this address and returns the push data to deliver:
     * the SDK draws it as a notification (forceDrawNotification) opening deepLink when tapped.
     */
    public synchronized Map<String, String> send(String deviceAddress, String title, String alert, String deepLink) {
        Device device = devices.get(deviceAddress);
        if (device == null) throw new IllegalArgumentException("No device " + deviceAddress);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("serverMessageId", String.valueOf(++lastId));
        push.put("title", title);
        push.put("alert", alert);
        if (deepLink != null) push.put("deeplink", deepLink);
        push.put("forceDrawNotification", "true");
        push.put("newMessagesAvailable", String.valueOf(++device.newMessages));
        Message message = new Message(push.get("serverMessageId"), push);
        device.messages.add(message);
        messages.put(message.id, message);
        return push;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath(), new JSONObject(body)).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws JSONException {
        if (path.equals("/service/device/register")) return register(request);
        JSONObject address = request.optJSONObject("deviceAddress");
        Device device = address == null ? null : devices.get(address.optString("deviceAddress"));
        if (device == null) {
            return new JSONObject().put("systemError", new JSONObject().put("errorCode", "DEVICE_NOT_FOUND"));
        }
        switch (path) {
            case "/service/messages/sync":
                return sync(device, request);
            case "/service/messages/received":
            case "/service/messages/read":
                return mark(device, request.getJSONArray("messageIds"), path.endsWith("read"));
            case "/service/messages/pushReceived":
                JSONArray ids = request.getJSONArray("serverMessageId");
                for (int i = 0; i < ids.length(); i++) {
                    Message message = find(device, ids.getString(i));
                    if (message != null) {
                        message.pushReceived = true;
                        message.pushLib = request.optString("lib", null);
                    }
                }
                return new JSONObject();
            case "/service/inbox/send":
                device.inbox.add(request.optString("content"));
                return new JSONObject().put("messageId", "inbox-" + device.inbox.size())
                        .put("sentAt", new JSONObject().put("millis", System.currentTimeMillis()));
            case "/service/messages/resetNewMessageCounter":
                device.newMessages = 0;
                return new JSONObject();
            default:
                throw new IllegalArgumentException("No route " + path);
        }
    }

    /** A known installation id keeps its device and address; its push address is updated. */
    private JSONObject register(JSONObject request) throws JSONException {
        String uid = request.optString("deviceUid", "");
        if (uid.isEmpty()) return new JSONObject().put("serviceError", "deviceUid is required");
        Device device = device(uid);
        if (device == null) {
            device = new Device(uid);
            devices.put(device.address, device);
        }
        device.pushAddress = request.optString("pushAddress", null);
        device.libVersion = request.optString("libVersion", null);
        return new JSONObject().put("deviceAddress", new JSONObject().put("deviceAddress", device.address));
    }

    /** The sync token is the count of the device's messages already synced. */
    private JSONObject sync(Device device, JSONObject request) throws JSONException {
        String token = request.optString("syncToken", "0");
        int from = Math.min(Integer.parseInt(token), device.messages.size());
        int to = Math.min(from + PAGE_SIZE, device.messages.size());
        JSONArray pushMessages = new JSONArray();
        JSONArray read = new JSONArray();
        for (Message message : device.messages.subList(from, to)) {
            pushMessages.put(new JSONObject(message.push).put("messageId", message.id));
            if (message.read) read.put(message.id);
        }
        return new JSONObject().put("pushMessages", pushMessages).put("readMessageIds", read)
                .put("needYetAnotherRequest", to < device.messages.size())
                .put("nextSyncToken", String.valueOf(to));
    }

    /** Ids come as "serverId:id"; the answer lists those of the device's messages. */
    private JSONObject mark(Device device, JSONArray ids, boolean read) throws JSONException {
        JSONArray marked = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Message message = find(device, ids.getString(i));
            if (message == null) continue;
            if (read) message.read = true; else message.received = true;
            marked.put(ids.getString(i));
        }
        return new JSONObject().put("messageIds", marked);
    }

    private Message find(Device device, String id) {
        Message message = messages.get(id.substring(id.lastIndexOf(':') + 1));
        return message != null && device.messages.contains(message) ? message : null;
    }
}
