// Stand-in for the Flutter engine's BinaryMessenger (no Dart VM: messages pass as objects, no codec).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    public interface MessageHandler { void onMessage(Object message, Reply reply); }

    public interface Reply { void reply(Object reply); }

    private final Map<String, MessageHandler> platform = new HashMap<>();
    private final Map<String, MessageHandler> dart = new HashMap<>();

    private static void put(Map<String, MessageHandler> map, String channel, MessageHandler handler) {
        if (handler == null) map.remove(channel); else map.put(channel, handler);
    }

    public void setMessageHandler(String channel, MessageHandler handler) { put(platform, channel, handler); }

    public void setDartHandler(String channel, MessageHandler handler) { put(dart, channel, handler); }

    // Dart side -> platform handler; with no handler the reply gets null.
    public void send(String channel, Object message, Reply reply) {
        Reply r = reply != null ? reply : x -> { };
        MessageHandler h = platform.get(channel);
        // The handler runs at once on the sender's thread, inside send, whereas Flutter delivers
        // channel messages asynchronously.
        if (h == null) r.reply(null); else h.onMessage(message, r);
    }

    // Platform -> Dart handler; dropped if none.
    public void sendToDart(String channel, Object message) {
        MessageHandler h = dart.get(channel);
        if (h != null) h.onMessage(message, x -> { });
    }
}
