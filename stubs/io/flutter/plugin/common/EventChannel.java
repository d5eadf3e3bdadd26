// Stand-in for the Flutter engine's EventChannel (no Dart VM: objects pass as they are, no codec).
package io.flutter.plugin.common;

public class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);
        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                // Each listen here just hands a new sink to the handler; Flutter's channel first
                // cancels an active stream and drops events sent through an old or ended sink.
                handler.onListen(call.arguments, new EventSink() {
                    public void success(Object event) { messenger.sendToDart(name, new Object[]{"success", event}); }
                    public void error(String code, String msg, Object details) {
                        messenger.sendToDart(name, new Object[]{"error", code, msg, details});
                    }
                    public void endOfStream() { messenger.sendToDart(name, new Object[]{"end"}); }
                });
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            }
            reply.reply(null);
        });
    }

    // Dart side: the caller plays the Dart listener.
    public void listen(Object arguments, EventSink listener) {
        messenger.setDartHandler(name, (message, reply) -> {
            Object[] e = (Object[]) message;
            if ("success".equals(e[0])) listener.success(e[1]);
            else if ("error".equals(e[0])) listener.error((String) e[1], (String) e[2], e[3]);
            else listener.endOfStream();
        });
        messenger.send(name, new MethodCall("listen", arguments), null);
    }

    public void cancel(Object arguments) {
        messenger.send(name, new MethodCall("cancel", arguments), null);
        messenger.setDartHandler(name, null);
    }
}
