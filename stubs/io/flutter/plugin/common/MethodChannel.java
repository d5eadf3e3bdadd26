// Stand-in for the Flutter engine's MethodChannel (no Dart VM: objects pass as they are, no codec).
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler { void onMethodCall(MethodCall call, Result result); }

    public interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // A handler that throws here passes the exception up to the invokeMethod caller, whereas
        // Flutter's channel catches it and replies with an error.
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
                handler.onMethodCall((MethodCall) message, new Result() {
                    public void success(Object result) { reply.reply(new Object[]{"success", result}); }
                    public void error(String code, String msg, Object details) {
                        reply.reply(new Object[]{"error", code, msg, details});
                    }
                    public void notImplemented() { reply.reply(new Object[]{"notImplemented"}); }
                }));
    }

    // In this stand-in the caller of invokeMethod plays the Dart side.
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), reply -> {
            if (callback == null) return;
            Object[] e = (Object[]) reply;
            if (e == null || "notImplemented".equals(e[0])) callback.notImplemented();
            else if ("success".equals(e[0])) callback.success(e[1]);
            else callback.error((String) e[1], (String) e[2], e[3]);
        });
    }
}
