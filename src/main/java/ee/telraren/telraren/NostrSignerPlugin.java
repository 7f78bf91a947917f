/*
 * Connects the Capacitor web layer to an external Nostr signer app in two ways. Detection and the
 * public-key request use a nostrsigner: VIEW intent. The signer activity answers the key request
 * later, and Capacitor routes that answer to pubkeyResult, which settles the saved call. Signing
 * and the NIP-44/NIP-04 operations query a content provider synchronously instead. op and sign
 * build the provider URI from the package and operation name, and readResult or readSignedEvent
 * turn the first cursor row into a string or a refusal.
 */
package ee.telraren.telraren;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NostrSigner — native Android bridge to an external Nostr signer app.
 *
 *  - isInstalled: checks whether a nostrsigner: handler resolves.
 *  - getPublicKey: fires a nostrsigner: VIEW intent with type=get_public_key
 *    and the requested permissions; the pubkey comes back as an activity result.
 *  - signEvent / nip44* / nip04*: query the signer's ContentProviders and
 *    return the result read from the cursor.
 */
@CapacitorPlugin(name = "NostrSigner")
public class NostrSignerPlugin extends Plugin {

    /**
     * Fallback signer package, used as the authority prefix when a call omits packageName and
     * reported by pubkeyResult when the signer names no package.
     */
    private static final String DEFAULT_PKG = "com.greenart7c3.nostrsigner";

    /**
     * isInstalled — detect whether a nostrsigner: handler resolves on this
     * device. Resolves immediately with the result.
     */
    @PluginMethod
    public void isInstalled(PluginCall call) {
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:"));
        // A non-empty match list for the scheme is the whole test; nothing is launched here.
        boolean installed = !getContext().getPackageManager().queryIntentActivities(probe, 0).isEmpty();
        JSObject out = new JSObject();
        out.put("installed", installed);
        call.resolve(out);
    }

    /**
     * getPublicKey — fire the nostrsigner: VIEW intent and return the
     * pubkey + signer package. The permissions extra is a JSON array of the
     * operations requested from the signer.
     */
    @PluginMethod
    public void getPublicKey(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:"));
        intent.putExtra("type", "get_public_key");
        // NIP-44 / NIP-04 encrypt + decrypt, and sign_event for kind 30078.
        JSONArray perms = new JSONArray();
        // JSONObject.put declares a checked JSONException, hence the try; sign_event is requested
        // for one event kind only.
        try {
            perms.put(new JSONObject().put("type", "nip44_encrypt"));
            perms.put(new JSONObject().put("type", "nip44_decrypt"));
            perms.put(new JSONObject().put("type", "nip04_encrypt"));
            perms.put(new JSONObject().put("type", "nip04_decrypt"));
            perms.put(new JSONObject().put("type", "sign_event").put("kind", 30078));
        } catch (Exception ignored) {}
        // The whole array travels as a single string extra.
        intent.putExtra("permissions", perms.toString());
        // The result is delivered to pubkeyResult.
        startActivityForResult(call, intent, "pubkeyResult");
    }

    /**
     * @param call the PluginCall passed from startActivityForResult
     */
    @ActivityCallback
    private void pubkeyResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve or reject.
        if (call == null) return;
        Intent data = result.getData();
        // The result code is never checked; only missing data counts as cancellation.
        if (data == null) { call.reject("cancelled"); return; }
        // The key is looked up in three extras in order, result, signature, then pubkey, and the
        // first non-null one wins, even if it is empty.
        String pubkey = data.getStringExtra("result");
        if (pubkey == null) pubkey = data.getStringExtra("signature");
        if (pubkey == null) pubkey = data.getStringExtra("pubkey");
        if (pubkey == null) { call.reject("no-pubkey"); return; }
        String pkg = data.getStringExtra("package");
        // Unlike the key, an empty package is treated the same as a missing one.
        if (pkg == null || pkg.isEmpty()) pkg = DEFAULT_PKG;
        JSObject out = new JSObject();
        out.put("pubkey", pubkey);
        out.put("package", pkg);
        call.resolve(out);
    }

    // ── Content-provider operations ──────────────────────────────────────
    // The signer returns the result on the provider cursor. For signing,
    // prefer an "event" column, else "result"; for the other operations,
    // "result", else "signature", else column 0.

    @PluginMethod
    public void signEvent(PluginCall call) {
        // Projection: event JSON, empty, current user.
        String[] projection = {call.getString("eventJson"), "", call.getString("currentUser", "")};
        // Routed through sign rather than op because the reply must be a JSON event object, not
        // just any string.
        sign(call, "SIGN_EVENT", call.getString("packageName", DEFAULT_PKG), projection);
    }

    @PluginMethod
    public void nip44Encrypt(PluginCall call) {
        // The array becomes the query projection, so the inputs reach the signer as column names.
        // Only the first slot can be null; missing optional values become empty strings.
        String[] projection = {call.getString("plaintext"), call.getString("pubkey", ""), call.getString("currentUser", "")};
        op(call, "NIP44_ENCRYPT", call.getString("packageName", DEFAULT_PKG), projection);
    }

    @PluginMethod
    public void nip44Decrypt(PluginCall call) {
        // Decrypt differs from encrypt only in the input key and the operation name.
        String[] projection = {call.getString("ciphertext"), call.getString("pubkey", ""), call.getString("currentUser", "")};
        op(call, "NIP44_DECRYPT", call.getString("packageName", DEFAULT_PKG), projection);
    }

    @PluginMethod
    public void nip04Encrypt(PluginCall call) {
        String[] projection = {call.getString("plaintext"), call.getString("pubkey", ""), call.getString("currentUser", "")};
        op(call, "NIP04_ENCRYPT", call.getString("packageName", DEFAULT_PKG), projection);
    }

    @PluginMethod
    public void nip04Decrypt(PluginCall call) {
        String[] projection = {call.getString("ciphertext"), call.getString("pubkey", ""), call.getString("currentUser", "")};
        op(call, "NIP04_DECRYPT", call.getString("packageName", DEFAULT_PKG), projection);
    }

    /**
     * Resolves { result } with the string that readResult extracts. Any exception thrown while
     * parsing or querying rejects the call with its message.
     */
    private void op(PluginCall call, String operation, String pkg, String[] projection) {
        try {
            Uri uri = Uri.parse("content://" + pkg + "." + operation);
            // Selection, selection arguments and sort order are null. A null cursor means no
            // provider answered for that authority.
            Cursor cur = getContext().getContentResolver().query(uri, projection, null, null, null);
            // A missing result or a "rejected" column yields not-approved.
            String result = readResult(cur);
            // Closed only after the value has been read out.
            if (cur != null) cur.close();
            if (result == null) { call.reject("not-approved"); return; }
            JSObject out = new JSObject();
            out.put("result", result);
            call.resolve(out);
        } catch (Exception e) {
            // A message-less exception still rejects with text.
            call.reject(e.getMessage() == null ? "op-failed" : e.getMessage());
        }
    }

    /**
     * Reads only the first row. Any non-null value in a rejected column, even an empty one, counts
     * as a refusal.
     */
    private String readResult(Cursor c) {
        if (c == null || !c.moveToFirst()) return null;
        int rejected = c.getColumnIndex("rejected");
        if (rejected != -1 && c.getString(rejected) != null) return null;
        // Column order is result, then signature, then column 0. A cursor whose only column is
        // "sig" yields that column's value.
        int col = c.getColumnIndex("result");
        if (col == -1) col = c.getColumnIndex("signature");
        if (col == -1) col = c.getColumnCount() > 0 ? 0 : -1;
        // col is -1 only when the cursor has no columns.
        return col == -1 ? null : c.getString(col);
    }

    /**
     * Mirrors op, but resolves { event } and falls back to "sign-failed".
     */
    private void sign(PluginCall call, String operation, String pkg, String[] projection) {
        try {
            Uri uri = Uri.parse("content://" + pkg + "." + operation);
            Cursor cur = getContext().getContentResolver().query(uri, projection, null, null, null);
            String event = readSignedEvent(cur);
            if (cur != null) cur.close();
            if (event == null) { call.reject("not-approved"); return; }
            JSObject out = new JSObject();
            out.put("event", event);
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage() == null ? "sign-failed" : e.getMessage());
        }
    }

    private String readSignedEvent(Cursor c) {
        if (c == null || !c.moveToFirst()) return null;
        int rejected = c.getColumnIndex("rejected");
        if (rejected != -1 && c.getString(rejected) != null) return null;
        int event = c.getColumnIndex("event");
        String cand = event != -1 ? c.getString(event) : null;
        // Falls back to result when event is absent, null or not object-shaped. Example: event
        // "abc" with result "{...}" returns the result value; if neither starts with "{", the call
        // is rejected as not-approved.
        if (cand == null || !cand.trim().startsWith("{")) {
            int result = c.getColumnIndex("result");
            cand = result != -1 ? c.getString(result) : null;
        }
        return (cand != null && cand.trim().startsWith("{")) ? cand : null;
    }

}
