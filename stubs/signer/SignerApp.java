/*
 * Stand-in for the external Nostr signer app, with no real Nostr cryptography: its key is the
 * SHA-256 of its package, encryption XORs the text with a hash of the NIP and the peer key, and a
 * signature is a hash. install() makes nostrsigner: resolve to it and serves its provider under
 * <package>.<OPERATION>; answer() is its activity's result for a get_public_key request.
 */
package signer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

public class SignerApp extends ContentProvider {
    public static void install(Context context, String pkg) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = pkg;
        handler.activityInfo.name = pkg + ".MainActivity";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, handler);
        for (String op : new String[] {"SIGN_EVENT", "NIP44_ENCRYPT", "NIP44_DECRYPT", "NIP04_ENCRYPT", "NIP04_DECRYPT"}) {
            Robolectric.setupContentProvider(SignerApp.class, pkg + "." + op);
        }
    }

    public static Intent answer(Intent request, String pkg) {
        if (!"get_public_key".equals(request.getStringExtra("type"))) return null;
        return new Intent().putExtra("result", key(pkg)).putExtra("package", pkg);
    }

    /** The key of the signer in package pkg; like every hash here, the hex SHA-256 of a text. */
    public static String key(String pkg) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(pkg.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The projection carries the input, the peer pubkey and the current user. */
    @Override
    public Cursor query(Uri uri, String[] in, String selection, String[] args, String order) {
        String pkg = uri.getAuthority().replaceFirst("\\.[A-Z0-9_]+$", "");
        String op = uri.getAuthority().substring(pkg.length() + 1), key = key(pkg);
        String column = op.equals("SIGN_EVENT") ? "event" : "result", value;
        try {
            if (!in[2].isEmpty() && !in[2].equals(key)) {
                column = "rejected";
                value = "1";
            } else if (column.equals("event")) {
                JSONObject event = new JSONObject(in[0]).put("pubkey", key);
                String id = key(new JSONArray().put(0).put(key).put(event.get("created_at")).put(event.get("kind"))
                        .put(event.get("tags")).put(event.get("content")).toString());
                value = event.put("id", id).put("sig", key(key + id)).toString();
            } else {
                boolean encrypt = op.endsWith("_ENCRYPT");
                byte[] pad = key(op.substring(0, 5) + in[1]).getBytes(UTF_8);
                byte[] text = encrypt ? in[0].getBytes(UTF_8) : Base64.getDecoder().decode(in[0]);
                for (int i = 0; i < text.length; i++) text[i] ^= pad[i % pad.length];
                value = encrypt ? Base64.getEncoder().encodeToString(text) : new String(text, UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        MatrixCursor out = new MatrixCursor(new String[] {column});
        out.addRow(new Object[] {value});
        return out;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
