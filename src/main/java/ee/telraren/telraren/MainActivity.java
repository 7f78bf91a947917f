/*
 * Starts the app as a Capacitor bridge activity and makes the native NostrSigner plugin available
 * to its web layer.
 */
package ee.telraren.telraren;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the NostrSigner plugin before super.onCreate builds the bridge.
        registerPlugin(NostrSignerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
