/*
 * Tests the NostrSigner plugin through MainActivity's bridge against SignerApp, which registers a
 * nostrsigner: handler and one provider per operation under "<package>.<OPERATION>". call posts a
 * method and returns one data field, or the error message on failure. canned serves a fixed cursor
 * from Canned so tests can check which reply columns the plugin reads. getPublicKey catches the
 * intent the plugin starts for a result and feeds back a chosen answer. The activity field is
 * built again for each test instance, so every test starts with fresh bridge state.
 */
package ee.telraren.telraren;

import static ee.telraren.telraren.MainActivityTest.await;
import static ee.telraren.telraren.MainActivityTest.reply;
import static ee.telraren.telraren.MainActivityTest.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.function.UnaryOperator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import signer.SignerApp;

@RunWith(RobolectricTestRunner.class)
public class NostrSignerPluginTest {
    private static final String SIGNER = "org.example.signer";
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** A provider that answers with the cursor that the test gives it. */
    public static class Canned extends SignerApp {
        /**
         * Static and shared: canned sets it just before each call, and query returns it whatever
         * URI or projection is asked for.
         */
        static MatrixCursor next;

        @Override
        public Cursor query(Uri uri, String[] in, String selection, String[] args, String order) { return next; }
    }

    /** The reply's value of name, or else its error message. */
    private static String result(JSONObject reply, String name) throws Exception {
        // Success and failure both come back as a string, so error codes such as "not-approved"
        // compare like ordinary values.
        return reply.getBoolean("success") ? reply.getJSONObject("data").getString(name)
                : reply.getJSONObject("error").getString("message");
    }

    private String call(String method, String name, String... options) throws Exception {
        return result(reply(activity, send(activity, method, options)), name);
    }

    private String canned(String method, String name, String[] columns, String... row) throws Exception {
        // The lookahead puts "_" before each capital: "signEvent" becomes "SIGN_EVENT" and
        // "nip04Decrypt" becomes "NIP04_DECRYPT". This gives the authority "canned.SIGN_EVENT"
        // that packageName "canned" below points at.
        Robolectric.setupContentProvider(Canned.class, "canned." + method.replaceAll("(?=[A-Z])", "_").toUpperCase());
        Canned.next = new MatrixCursor(columns);
        Canned.next.addRow(row);
        return call(method, name, "packageName", "canned");
    }

    /** Starts getPublicKey and answers the intent that it starts as the signer would. */
    private JSONObject getPublicKey(UnaryOperator<Intent> signer) throws Exception {
        String id = send(activity, "getPublicKey");
        ShadowActivity shadow = shadowOf(activity);
        // The plugin starts the intent off the test thread, so wait until a started activity
        // appears before taking it.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // A signer function that returns null yields RESULT_OK with no data.
        shadow.receiveResult(request, Activity.RESULT_OK, signer.apply(request));
        return reply(activity, id);
    }

    @Test
    public void isInstalledOnceASignerHandlesNostrsigner() throws Exception {
        SignerApp.install(activity, SIGNER);
        assertEquals("true", call("isInstalled", "installed"));
    }

    @Test
    public void getPublicKeyAsksTheSignerAndReadsItsAnswer() throws Exception {
        JSONObject key = getPublicKey(request -> {
            assertEquals("nostrsigner:", request.getDataString());
            // The request asks for NIP-44 and NIP-04 encryption and decryption, and for signing
            // only kind 30078 events.
            assertEquals("[{\"type\":\"nip44_encrypt\"},{\"type\":\"nip44_decrypt\"},{\"type\":\"nip04_encrypt\"},"
                    + "{\"type\":\"nip04_decrypt\"},{\"type\":\"sign_event\",\"kind\":30078}]",
                    request.getStringExtra("permissions"));
            return SignerApp.answer(request, SIGNER);
        });
        assertEquals(SignerApp.key(SIGNER), result(key, "pubkey"));
        assertEquals(SIGNER, result(key, "package"));
        // With no data the reply's error message is "cancelled"; with an empty intent and no
        // result extra it is "no-pubkey".
        assertEquals("cancelled", result(getPublicKey(request -> null), "pubkey"));
        assertEquals("no-pubkey", result(getPublicKey(request -> new Intent()), "pubkey"));
        key = getPublicKey(request -> SignerApp.answer(request, SIGNER).putExtra("package", ""));
        // An empty package extra falls back to a fixed default signer package.
        assertEquals("com.greenart7c3.nostrsigner", result(key, "package"));
    }

    @Test
    public void signEventReturnsTheSignedEvent() throws Exception {
        SignerApp.install(activity, SIGNER);
        String unsigned = "{\"kind\":1,\"created_at\":1,\"tags\":[],\"content\":\"hi\"}";
        JSONObject signed = new JSONObject(call("signEvent", "event", "eventJson", unsigned, "packageName", SIGNER));
        // SignerApp adds its own key as pubkey along with id and sig, and keeps the content as
        // given.
        assertEquals(SignerApp.key(SIGNER), signed.getString("pubkey"));
        assertEquals("hi", signed.getString("content"));
        // A rejected column in the answer makes the call fail with not-approved.
        assertEquals("not-approved", canned("signEvent", "event", new String[] {"rejected", "event"}, "", "{}"));
        // A non-object event falls back to result; with neither an object, the call is refused.
        String[] columns = {"event", "result"};
        assertEquals("{\"kind\":1}", canned("signEvent", "event", columns, "abc", "{\"kind\":1}"));
        assertEquals("not-approved", canned("signEvent", "event", columns, "abc", "def"));
    }

    @Test
    public void decryptGivesBackWhatEncryptGave() throws Exception {
        SignerApp.install(activity, SIGNER);
        for (String nip : new String[] {"nip44", "nip04"}) {
            // SignerApp's XOR pad is derived from the NIP prefix and the peer key, so decrypting
            // gives back the plaintext only with the same NIP and pubkey.
            String cipher = call(nip + "Encrypt", "result", "plaintext", "Tere!", "pubkey", "peer", "packageName", SIGNER);
            assertEquals("Tere!", call(nip + "Decrypt", "result", "ciphertext", cipher, "pubkey", "peer", "packageName", SIGNER));
        }
        // No provider is registered under "missing", and the call is refused.
        assertEquals("not-approved", call("nip44Encrypt", "result", "plaintext", "Tere!", "packageName", "missing"));
        // currentUser "other" is not SignerApp's key, so its provider answers with a rejected
        // column.
        assertEquals("not-approved", call("nip04Decrypt", "result", "currentUser", "other", "packageName", SIGNER));
        // Without result, signature comes before column 0.
        assertEquals("b", canned("nip04Decrypt", "result", new String[] {"sig", "signature"}, "a", "b"));
        assertEquals("a", canned("nip04Decrypt", "result", new String[] {"sig"}, "a"));
    }
}
