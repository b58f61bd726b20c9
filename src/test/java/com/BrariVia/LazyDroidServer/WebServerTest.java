/*
 * Sends HTTP requests to the running server and checks the web client, config and sessions, the
 * file manager, uploads, range previews, demo-mode refusals, the clipboard, the personal web
 * server, unknown paths, basic authentication and settings persistence. Before each test a fresh
 * temporary folder under /sdcard is created and the app is started; after the test the folder is
 * deleted, so file tests never see each other's files. Requests go through get and request, whose
 * Response gives the status code, headers, raw bytes and the body as text.
 */
package com.BrariVia.LazyDroidServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest extends AppTestCase {
    File dir;

    @Before
    public void folder() throws Exception {
        // createTempDirectory adds a random suffix to the prefix, so every test gets its own
        // folder.
        dir = Files.createTempDirectory(new File("/sdcard").toPath(), "lazydroid-test").toFile();
        startApp();
    }

    @After
    public void removeFolder() throws Exception {
        // Paths are deleted in reverse sorted order so children go before their parent folders,
        // because a folder that still has entries is not removed.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Fails with the body as the message unless the status is 200, then parses the body as a JSON
     * object.
     */
    private static JSONObject json(Response response) throws Exception {
        assertEquals(response.body(), 200, response.code);
        return new JSONObject(response.body());
    }

    /**
     * URL-encodes a value for a query string, turning slashes into %2F and spaces into +.
     */
    private static String q(String text) throws Exception {
        return java.net.URLEncoder.encode(text, "UTF-8");
    }

    @Test
    public void webClientIndexAndCompressedScript() throws Exception {
        Response index = get("/");
        assertEquals(200, index.code);
        assertTrue(index.body().contains("lazydroid.min.js"));
        Response script = get("/lazydroid.min.js");
        // The minified script is served gzip-compressed; it is inflated here to look for a service
        // path that the client calls.
        assertEquals("gzip", script.headers.get("Content-Encoding"));
        String js = new String(new GZIPInputStream(new java.io.ByteArrayInputStream(script.bytes)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(js.contains("/Services/Config/Get"));

        // A folder under localAddress is served through its index.html even when requested without
        // a trailing slash.
        File docs = new File(AppSettings.localAddress, "docs");
        docs.mkdirs();
        Files.write(new File(docs, "index.html").toPath(), "<p>docs</p>".getBytes());
        assertEquals("<p>docs</p>", get("/docs").body());
    }

    @Test
    public void configAndSessionCookieThatOutlivesARestart() throws Exception {
        Response first = get("/Services/Config/Get");
        JSONObject config = json(first).getJSONObject("Custom");
        // Config reports version 1.0 and demo mode; the first response sets a session cookie, and
        // only the name=value part before the first semicolon is kept.
        assertEquals("1.0", config.getString("AppVersion"));
        assertTrue(config.getBoolean("DemoVersion"));
        String cookie = first.headers.get("Set-Cookie").split(";")[0];
        assertTrue(json(get("/Services/Config/GetEpoch")).getJSONObject("Custom").getLong("Epoch") > 0);

        // After the service restarts, the old cookie must be accepted without a new Set-Cookie, so
        // sessions outlive the restart.
        phone.service.destroy();
        phone.service = null;
        phone.app.startService(new android.content.Intent(phone.app, ServerService.class));
        assertTrue(phone.runUntil(() -> ServerService.running && phone.service != null, 10000));
        Response again = get("/Services/Config/Get", "Cookie: " + cookie);
        assertEquals(200, again.code);
        assertEquals(null, again.headers.get("Set-Cookie"));
    }

    @Test
    public void fileManagerJobs() throws Exception {
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
        JSONArray list = json(get("/Services/FileManager/List?path=" + q(dir.getPath()))).getJSONArray("Custom");
        // The listing holds the file plus a .. entry for the parent, with the file first.
        assertEquals(2, list.length());
        assertEquals("a.txt", list.getJSONObject(0).getString("Name"));
        assertEquals("..", list.getJSONObject(1).getString("Name"));

        assertTrue(json(get("/Services/FileManager/CreateDirectory?path=" + q(dir + "/sub"))).getBoolean("success"));
        // Tree returns a bare JSON array of child folders, each with a text field.
        JSONArray tree = new JSONArray(get("/Services/FileManager/Tree?node=" + q(dir.getPath())).body());
        assertEquals("sub", tree.getJSONObject(0).getString("text"));

        Response file = get("/Services/FileManager/GetFile?path=" + q(dir + "/a.txt"));
        assertEquals("hello", file.body());
        // GetFile sends the raw content as a download named after the file.
        assertEquals("attachment; filename=a.txt", file.headers.get("Content-Disposition"));

        assertTrue(json(get("/Services/FileManager/Move?path1=" + q(dir + "/a.txt") + "&path2=" + q(dir + "/sub/b.txt"))).getBoolean("success"));
        assertTrue(new File(dir, "sub/b.txt").exists());
        // Moving a file that is already gone reports success false.
        assertFalse(json(get("/Services/FileManager/Move?path1=" + q(dir + "/a.txt") + "&path2=" + q(dir + "/c.txt"))).getBoolean("success"));

        // A file that is not an APK gives success false from GetApkImage.
        assertFalse(json(get("/Services/FileManager/GetApkImage?path=" + q(dir + "/sub/b.txt"))).getBoolean("success"));

        // Deleting a folder removes it together with its contents.
        assertTrue(json(get("/Services/FileManager/Delete?path=" + q(dir + "/sub"))).getBoolean("success"));
        assertFalse(new File(dir, "sub").exists());
    }

    @Test
    public void multipartUploadLandsInItsUploadPath() throws Exception {
        // The upload-path field comes first, followed by two file parts; each file is written into
        // the folder named by upload-path under its own filename. ISO-8859-1 keeps every character
        // to one byte.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"upload-path\"\r\n\r\n" + dir.getPath()
                + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "uploaded bytes\r\n--XyZ\r\nContent-Disposition: form-data; name=\"second\"; filename=\"two.txt\"\r\n\r\n"
                + "second file\r\n--XyZ--\r\n";
        Response response = request("POST", "/Services/FileManager/Upload", body.getBytes(StandardCharsets.ISO_8859_1),
                "Content-Type: multipart/form-data; boundary=XyZ");
        assertTrue(response.body(), new JSONObject(response.body()).getBoolean("success"));
        assertEquals("uploaded bytes", new String(Files.readAllBytes(new File(dir, "up.txt").toPath())));
        assertEquals("second file", new String(Files.readAllBytes(new File(dir, "two.txt").toPath())));

        // Pointing upload-path at a folder that does not exist must fail.
        Response missing = request("POST", "/Services/FileManager/Upload", body.replace(dir.getPath(), dir + "/missing").getBytes(StandardCharsets.ISO_8859_1),
                "Content-Type: multipart/form-data; boundary=XyZ");
        assertFalse(missing.body(), new JSONObject(missing.body()).getBoolean("success"));
    }

    @Test
    public void previewRangesIncludeTheirLastByte() throws Exception {
        // Byte i holds i mod 256, so any wrong offset changes the compared bytes.
        byte[] content = new byte[300];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        Files.write(new File(dir, "data.bin").toPath(), content);
        String path = "/Services/FileManager/GetPreview?path=" + q(dir + "/data.bin");

        // Ranges include their last byte: bytes=0-99 returns 100 bytes with status 206 and
        // Content-Range 0-99/300.
        Response closed = get(path, "Range: bytes=0-99");
        assertEquals(206, closed.code);
        assertArrayEquals(Arrays.copyOfRange(content, 0, 100), closed.bytes);
        assertEquals("bytes 0-99/300", closed.headers.get("Content-Range"));

        // An open range from 250 runs to the last byte, 299 of 300.
        Response open = get(path, "Range: bytes=250-");
        assertArrayEquals(Arrays.copyOfRange(content, 250, 300), open.bytes);
        assertEquals("bytes 250-299/300", open.headers.get("Content-Range"));

        // A suffix range of 50 means the last 50 bytes, 250 to 299.
        Response suffix = get(path, "Range: bytes=-50");
        assertArrayEquals(Arrays.copyOfRange(content, 250, 300), suffix.bytes);
        assertEquals("bytes 250-299/300", suffix.headers.get("Content-Range"));

        // Without a Range header the whole file is returned.
        assertArrayEquals(content, get(path).bytes);
    }

    @Test
    public void demoVersionRefusesSaveFileAndMount() throws Exception {
        // In demo mode SaveFile must not create the file and must answer with the demo message;
        // Mount returns the same message in a 200 reply.
        String demo = phone.app.getString(R.string.demo_version_message);
        JSONObject save = new JSONObject(request("POST", "/Services/FileManager/SaveFile",
                ("path=" + q(dir + "/new.txt") + "&file=text").getBytes()).body());
        assertFalse(save.getBoolean("success"));
        assertEquals(demo, save.getJSONObject("Error").getString("Message"));
        assertFalse(new File(dir, "new.txt").exists());
        assertEquals(demo, json(get("/Services/FileManager/Mount?path=/system")).getJSONObject("Error").getString("Message"));
    }

    @Test
    public void clipboardSetGetHasText() throws Exception {
        // Set stores the decoded form text; HasText then reports success and Get returns the text
        // under value.
        assertTrue(json(request("POST", "/Services/Clipboard/Set", "text=copied+text".getBytes())).getBoolean("success"));
        assertTrue(json(get("/Services/Clipboard/HasText")).getBoolean("success"));
        assertEquals("copied text", json(get("/Services/Clipboard/Get")).getJSONArray("Custom").getJSONObject(0).getString("value"));
    }

    @Test
    public void personalWebServer() throws Exception {
        // Points the personal server's base folder at the temporary folder.
        AppSettings.externalBasePath = dir.getPath();
        new File(dir, "site").mkdirs();
        Files.write(new File(dir, "site/index.html").toPath(), "<p>site</p>".getBytes());
        Files.write(new File(dir, "page.txt").toPath(), "plain page".getBytes());

        assertEquals("plain page", get("/Services/Personal/page.txt").body());
        assertEquals("<p>site</p>", get("/Services/Personal/site/").body());
        // A folder path without a trailing slash redirects with 302 to the slashed form, where
        // index.html is served.
        Response redirect = get("/Services/Personal/site");
        assertEquals(302, redirect.code);
        assertEquals("/Services/Personal/site/", redirect.headers.get("Location"));

        new File(dir, "files").mkdirs();
        Files.write(new File(dir, "files/listed.txt").toPath(), "x".getBytes());
        // With file listing on, a folder without index.html lists links to its files plus a Parent
        // Directory link, which the base folder leaves out; with listing off, the same folder
        // gives 404.
        AppSettings.showFilesListInPersonalWebServer = true;
        Response listing = get("/Services/Personal/files/");
        assertTrue(listing.body(), listing.body().contains("href=\"/Services/Personal/files/listed.txt\""));
        assertTrue(listing.body().contains("href=\"/Services/Personal/\">Parent Directory"));
        Response base = get("/Services/Personal/");
        assertTrue(base.body(), base.body().contains("href=\"/Services/Personal/page.txt\"") && !base.body().contains("Parent Directory"));
        AppSettings.showFilesListInPersonalWebServer = false;
        assertEquals(404, get("/Services/Personal/files/").code);

        assertEquals(404, get("/Services/Personal/missing.txt").code);
        // A ../ path that steps out of the base folder into a folder with a similar name must give
        // 404.
        assertEquals(404, get("/Services/Personal/../" + dir.getName() + "x/secret").code);
    }

    @Test
    public void unknownPathGetsNotFoundPage() throws Exception {
        // The 404 page names the requested path.
        Response response = get("/no/such/page");
        assertEquals(404, response.code);
        assertTrue(response.body().contains("The requested URL /no/such/page was not found"));
    }

    @Test
    public void usernameAsksForCredentials() throws Exception {
        // With a username set, requests without credentials or with a wrong password get 401 with
        // a Basic challenge; the correct pair logs in, and the cookie it returns then
        // authenticates later requests on its own.
        AppSettings.username = "user";
        AppSettings.password = "secret";
        Response refused = get("/Services/Config/Get");
        assertEquals(401, refused.code);
        assertTrue(refused.headers.get("WWW-Authenticate").startsWith("Basic"));
        assertEquals(401, get("/Services/Config/Get", "Authorization: Basic " + Base64.getEncoder().encodeToString("user:wrong".getBytes())).code);

        Response allowed = get("/Services/Config/Get", "Authorization: Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes()));
        assertTrue(json(allowed).getJSONObject("Custom").getBoolean("LoggedIn"));
        String cookie = allowed.headers.get("Set-Cookie").split(";")[0];
        assertEquals(200, get("/Services/Config/GetEpoch", "Cookie: " + cookie).code);
    }

    @Test
    public void licenseCheckAnswersJson() throws Exception {
        // License/Check answers success, while the app stays in demo mode.
        assertTrue(json(get("/Services/License/Check")).getBoolean("success"));
        assertTrue(AppSettings.rootDisabled);
    }

    @Test
    public void personalBaseFolderSettingOutlivesARestart() {
        // saveSettings followed by loadSettings must restore the saved base folder over the
        // changed in-memory value and leave a stored version set.
        AppSettings.externalBasePath = dir.getPath();
        AppSettings.saveSettings(phone.app);
        AppSettings.externalBasePath = "/sdcard/";
        AppSettings.loadSettings(phone.app);
        assertEquals(dir.getPath(), AppSettings.externalBasePath);
        assertNotEquals("", AppSettings.storedVersion);
    }
}
