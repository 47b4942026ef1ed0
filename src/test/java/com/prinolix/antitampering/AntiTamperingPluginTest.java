/*
 * Runs the plugin's "verify" action under Robolectric as Cordova would, with AssetsIntegrity's
 * digest map swapped, through reflection, for two test entries that are put back after each test.
 * verify() zips the given files under assets/www/ and adds the zip to the activity's assets. It
 * then catches the answer from the plugin's worker thread in a future. Digests are keyed by the
 * Base64 of the path below www/ and hold lowercase hex SHA-256.
 */
package com.prinolix.antitampering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drives the plugin as Cordova's PluginManager does, against the test's own www/ files. */
@RunWith(RobolectricTestRunner.class)
public class AntiTamperingPluginTest {

    // The SHA-256 of "abc" has bytes below 0x10, so a lost zero pad fails the check.
    private static final String SCRIPT = "js/abc.js";
    private static final String PAGE = "page.html";
    private static final String PAGE_CONTENT = "<html><body>test</body></html>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, String> shipped = new HashMap<>();
    private Map<String, String> hashes;
    private AppCompatActivity activity;
    private AntiTamperingPlugin plugin;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Reaches through the unmodifiable wrapper to its backing map, the JDK's field "m", since
        // the wrapper itself rejects writes.
        Field field = AssetsIntegrity.class.getDeclaredField("assetsHashes");
        field.setAccessible(true);
        Object unmodifiable = field.get(null);
        Field inner = unmodifiable.getClass().getDeclaredField("m");
        inner.setAccessible(true);
        hashes = (Map<String, String>) inner.get(unmodifiable);
        // JUnit makes a new instance per test, so shipped starts empty each time and holds only
        // the real digests for the @After restore.
        shipped.putAll(hashes);
        // Clearing leaves only the two test entries expected, so the real assets' digests cannot
        // fail these tests.
        hashes.clear();
        hashes.put(encode(SCRIPT), sha256("abc"));
        hashes.put(encode(PAGE), sha256(PAGE_CONTENT));

        activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        plugin = new AntiTamperingPlugin();
        // CordovaInterfaceImpl supplies the thread pool and Context that execute uses; the WebView
        // and preferences are not needed.
        plugin.privateInitialize("AntiTampering", new CordovaInterfaceImpl(activity), null, null);
    }

    @After
    public void restoreShippedDigests() {
        // Restores the real digests so state changed in this static map does not reach other test
        // classes.
        hashes.clear();
        hashes.putAll(shipped);
    }

    @Test
    public void intactFilesAnswerTheirCount() throws Exception {
        PluginResult result = verify(SCRIPT, "abc", PAGE, PAGE_CONTENT);

        // getStatus returns the ordinal, not the enum.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // Two entries in the map and two bundled files give a count of 2.
        assertEquals(2, new JSONObject(result.getMessage()).getInt("count"));
    }

    @Test
    public void changedFileIsReportedAsTampered() throws Exception {
        PluginResult result = verify(SCRIPT, "abd", PAGE, PAGE_CONTENT);

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Content of " + SCRIPT + " has been tampered", result.getStrMessage());
    }

    @Test
    public void missingFileFailsWithItsPath() throws Exception {
        // Only the script is bundled, so PAGE's digest has no file to match.
        PluginResult result = verify(SCRIPT, "abc");

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The message is passed as the assertion text so a failure shows what was actually
        // reported.
        assertTrue(result.getStrMessage(), result.getStrMessage().contains("www/" + PAGE));
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        assertFalse(plugin.execute("other", new JSONArray(), new CallbackContext("1", null)));
    }

    /** Bundles the given name/content pairs under assets/www/, then runs "verify". */
    private PluginResult verify(String... namesAndContents) throws Exception {
        File apk = folder.newFile("assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Arguments go in name, content pairs; an odd count would index past the end.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/www/" + namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The zip's assets/ entries become readable through the same AssetManager the plugin gets
        // from its Context.
        activity.getAssets().addAssetPath(apk.getAbsolutePath());

        final CompletableFuture<PluginResult> answer = new CompletableFuture<>();
        // execute returns true as soon as the work is queued; the result comes later from the pool
        // thread.
        assertTrue(plugin.execute("verify", new JSONArray(), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                answer.complete(pluginResult);
            }
        }));
        // A hung check fails the test with a TimeoutException after 30 seconds instead of
        // blocking.
        return answer.get(30, TimeUnit.SECONDS);
    }

    private static String encode(String name) {
        return Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps the leading zero, so bytes below 0x10 still give two digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
