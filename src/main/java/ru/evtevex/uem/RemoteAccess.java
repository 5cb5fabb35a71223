package ru.evtevex.uem;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** Remote session state. Nothing in the app starts a session, so none is supported. */
final class RemoteAccess {
    /** The active session id, empty when none. */
    static volatile String session = "";

    static JSONObject capability(Context context) throws JSONException {
        return new JSONObject().put("version", 1).put("supported", false);
    }

    static String current() { return session; }

    static void stop(Context context) { session = ""; }

    private RemoteAccess() {}
}
