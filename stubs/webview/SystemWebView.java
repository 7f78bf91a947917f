/*
 * Stand-in for the device's system WebView, which Robolectric lacks (not app code): its
 * ServiceWorkerController, and the current WebView package that Capacitor checks right after it.
 */
package webview;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ServiceWorkerController.class)
public class SystemWebView {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
