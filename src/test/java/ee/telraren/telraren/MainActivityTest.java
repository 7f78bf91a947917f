/*
 * Robolectric tests that drive MainActivity's Capacitor bridge the way the web layer does. send
 * posts a JSON message with a fresh callback id to the WebView's androidBridge interface, and
 * reply waits for the matching answer and parses it. await pumps the main looper while it polls
 * for that answer. The static counter calls gives each message a distinct id.
 * NostrSignerPluginTest reuses all three helpers, always calling send before reply with the id it
 * returned.
 */
package ee.telraren.telraren;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by every test in the run and only ever incremented, so ids go "1", "2", … and never
     * repeat; a stale script from an earlier call cannot match a later id.
     */
    private static int calls;

    @Test
    public void startsBridgeWithNostrSigner() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No signer has been installed in this test, so the reply's data.installed is false.
        assertFalse(reply(activity, send(activity, "isInstalled")).getJSONObject("data").getBoolean("installed"));
    }

    /** Posts a call to NostrSigner as the web layer does, with options as name, value pairs. */
    static String send(MainActivity activity, String method, String... options) throws Exception {
        JSONObject args = new JSONObject();
        // Options are read as pairs, so an odd count throws ArrayIndexOutOfBoundsException;
        // ("packageName", "x") becomes {"packageName":"x"}.
        for (int i = 0; i < options.length; i += 2) args.put(options[i], options[i + 1]);
        String id = String.valueOf(++calls);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "NostrSigner");
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(message.put("methodName", method).put("options", args).toString());
        return id;
    }

    /** The reply to that call, as it reaches window.Capacitor.fromNative. */
    static JSONObject reply(MainActivity activity, String callbackId) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // The closing quote is part of the match, so id "1" does not match a reply for "12".
        String id = "\"callbackId\":\"" + callbackId + "\"";
        await(() -> String.valueOf(webView.getLastEvaluatedJavascript()).contains(id));
        String js = webView.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.Capacitor.fromNative(") && js.contains(id));
        // Drops the "window.Capacitor.fromNative(" prefix and the final ")", leaving the reply
        // object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    /** Plugin methods run on Capacitor's thread and post their replies to the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 100 rounds of 20 ms (about 2 s) without failing; the caller's own
        // assertion then reports the missing reply.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
