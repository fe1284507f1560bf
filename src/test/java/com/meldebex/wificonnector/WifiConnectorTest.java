/*
 * Runs the WifiConnector plugin's actions under Robolectric through a real Cordova PluginManager
 * built from plugin.xml, with a mocked CordovaWebView that captures every reply. exec dispatches
 * by service name and callback id, and assertAnswer checks what reached the web view for that id.
 * Permission prompts are answered through answerPermission, and the Wi-Fi outcome is driven by
 * firing the callbacks that the plugin registered on the shared ShadowConnectivityManager.
 */
package com.meldebex.wificonnector;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.net.*;
import android.net.wifi.*;
import android.util.Xml;
import java.io.FileReader;
import org.apache.cordova.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every step of a test, so callbacks registered by an exec call can later be fired
     * by hand.
     */
    private final ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Permission requests go to the activity's shadow, and their results come back through this
     * object.
     */
    private final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    private PluginManager plugins;

    @Before
    public void loadFromPluginXml() throws Exception {
        var xml = Xml.newPullParser();
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        plugins = new PluginManager(webView, cordova, parser.getPluginEntries());
    }

    private void exec(String callbackId, String action, String args) {
        plugins.exec("WifiConnector", action, callbackId, args);
    }

    private void assertAnswer(String callbackId, String expected) {
        // The reply is rendered as the status enum name plus the JSON message, so status OK with
        // message "1" must equal OK "1"; verify also requires exactly one such reply for the id.
        verify(webView).sendPluginResult(
                argThat(result -> expected.equals(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage())),
                eq(callbackId));
    }

    private void answerPermission(int grant) throws Exception {
        var request = shadowOf(activity).getLastRequestedPermission();
        // Answers only the most recent request, with one grant value, so it assumes a single
        // permission was asked.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[] {grant});
    }

    @Test
    public void isConnectedToSSID() {
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(new WifiInfo.Builder().setSsid("Lab".getBytes()).build());
        exec("same", "isConnectedToSSID", "[\"Lab\"]");
        exec("other", "isConnectedToSSID", "[\"Guest\"]");
        // Without the argument, reading the SSID fails and the reply is a JSON error.
        exec("none", "isConnectedToSSID", "[]");
        assertAnswer("same", "OK \"1\"");
        assertAnswer("other", "OK \"0\"");
        assertAnswer("none", "JSON_EXCEPTION \"JSON error\"");
    }

    @Test
    public void connectSSIDAnswersWhyNetworkIsUnavailable() {
        // Granted up front, so connectSSID registers its callback without a prompt.
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        exec("connect", "connectSSID", "[\"Lab\"]");
        // The first registered callback belongs to this connectSSID call.
        connectivity.getNetworkCallbacks().iterator().next().onUnavailable();
        assertAnswer("connect", "ERROR \"Could not connect to Lab\"");
    }

    @Test
    public void connectSSIDAsksForPermission() throws Exception {
        exec("denied", "connectSSID", "[\"Lab\"]");
        answerPermission(PERMISSION_DENIED);
        assertAnswer("denied", "ERROR 20");
        // A denied request must never reach requestNetwork.
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());

        exec("granted", "connectSSID", "[\"Lab\"]");
        exec("check", "isConnectedToSSID", "[\"Lab\"]");
        answerPermission(PERMISSION_GRANTED);
        Network network = ShadowNetwork.newInstance(5);
        connectivity.getNetworkCallbacks().iterator().next().onAvailable(network);
        assertAnswer("granted", "OK \"Ok\"");
        // Only checkBoundNetworkConnectivity reports a network, and only once onAvailable has
        // bound the process to it, so binding must be enabled.
        assertEquals(true, connectivity.getReportedNetworkConnectivity().get(network));
    }

    @Test
    public void unknownActionIsInvalid() {
        exec("scan", "scan", "[]");
        assertAnswer("scan", "INVALID_ACTION \"Invalid action\"");
    }
}
