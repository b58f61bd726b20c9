/*
 * Covers the /Services/Sms endpoints against the Robolectric SMS provider: listing and grouping,
 * the thread HTML page, marking read, drafts, deleting, sending and the time fix. Each test starts
 * with one contact and three inbox messages dated from an hour ago, one second apart so that date
 * order is fixed: two from the contact's number and one from an unknown number. Sent messages are
 * checked by polling the provider until their type column reads 2, the sent type.
 */
package com.BrariVia.LazyDroidServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.BrariVia.LazyDroidServer.Helpers.ContactsHandler;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsTest extends AppTestCase {
    /**
     * Root SMS uri used to query across all folders; messages are inserted through the inbox uri.
     */
    static final Uri SMS = Uri.parse("content://sms");
    ContentResolver resolver;
    /**
     * One hour before the test starts, so no seeded message is dated in the future.
     */
    long base = System.currentTimeMillis() - 3600000;

    @Before
    public void inbox() throws Exception {
        resolver = phone.app.getContentResolver();
        new ContactsHandler(phone.app).addContact("Alice", "alice@example.com | com.google", "+15551230001", 2);
        receive("+15551230001", "first from alice", base, 0);
        receive("+15559990002", "from a stranger", base + 1000, 1);
        receive("+15551230001", "second from alice", base + 2000, 0);
    }

    /**
     * Inserts an inbox message and returns its new row id, parsed from the last path segment of
     * the returned uri; read is 0 for unread and 1 for read.
     */
    private long receive(String address, String body, long date, int read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", read);
        return Long.parseLong(resolver.insert(Uri.parse("content://sms/inbox"), values).getLastPathSegment());
    }

    /**
     * Returns the chosen column of the first row that matches the selection, or null when no row
     * matches.
     */
    private String column(String column, String where, String... args) {
        try (Cursor cursor = resolver.query(SMS, new String[] { column }, where, args, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Extracts the Custom array from a JSON response body.
     */
    private static JSONArray list(Response response) throws Exception {
        return new JSONObject(response.body()).getJSONArray("Custom");
    }

    @Test
    public void listsByThreadAndUnreadWithNames() throws Exception {
        startApp();
        // Grouping by thread_id yields one entry per conversation with its message count and a
        // name; the known number gets the contact name and the other number gets Unkown.
        JSONArray threads = list(get("/Services/Sms/QuerySms?type=inbox&group=thread_id&order=date%20DESC"));
        assertEquals(2, threads.length());
        for (int i = 0; i < 2; i++) {
            JSONObject thread = threads.getJSONObject(i);
            boolean alice = thread.getString("address").equals("+15551230001");
            assertEquals(alice ? "Alice" : "Unkown", thread.getString("name"));
            assertEquals(alice ? "2" : "1", thread.getString("count"));
        }

        // unread=true selects the two messages with read 0; ordered by date, the older one comes
        // first.
        JSONArray unread = list(get("/Services/Sms/QuerySms?unread=true&order=date"));
        assertEquals(2, unread.length());
        assertEquals("first from alice", unread.getJSONObject(0).getString("body"));

        // Offset 2 skips two of the three inbox messages and leaves one.
        assertEquals(1, list(get("/Services/Sms/QuerySms?type=inbox&limit=1&offset=2&order=date")).length());
        // A bare date value in where must narrow the result to a single message.
        assertEquals(1, list(get("/Services/Sms/QuerySms?where=" + (base + 1500))).length());
    }

    @Test
    public void threadPageOldestFirstWithReplyForm() throws Exception {
        // A contact name and a sender address that both contain an ampersand are added to check
        // the escaping on the thread page.
        new ContactsHandler(phone.app).addContact("Tom & Jerry", "tom@example.com | com.google", "+15559990002", 2);
        receive("AT&T", "your bill", base + 3000, 1);
        startApp();
        // Thread ids are assigned on insert, so they are read back from the provider.
        String thread = column("thread_id", "address = ?", "+15551230001");
        Response page = get("/Services/Sms/BuildThreadHtml?threadid=conversations&id=" + thread);
        String html = page.body();
        assertTrue(page.headers.get("Content-Type").startsWith("text/html"));
        // The page lists only messages of the requested thread, oldest first.
        assertTrue(html.indexOf("first from alice") < html.indexOf("second from alice"));
        assertTrue(html.indexOf("first from alice") > 0);
        assertTrue(!html.contains("stranger"));
        // The reply form carries the thread's number in a hidden phone-number field, next to a
        // textarea.
        assertTrue(html.contains("id=\"phone-number\" type=\"hidden\" name=\"phone-number\" value=\"+15551230001\""));
        assertTrue(html.contains("<textarea"));

        String named = get("/Services/Sms/BuildThreadHtml?threadid=conversations&id=" + column("thread_id", "address = ?", "+15559990002")).body();
        // The contact's name is HTML-escaped in each message heading.
        assertTrue(named, named.contains("<br><b>Tom &amp; Jerry  :</b>"));
        String sender = get("/Services/Sms/BuildThreadHtml?threadid=conversations&id=" + column("thread_id", "address = ?", "AT&T")).body();
        // A sender address with an ampersand is escaped inside the hidden field's value.
        assertTrue(sender, sender.contains("name=\"phone-number\" value=\"AT&amp;T\""));
    }

    @Test
    public void markReadSaveDraftAndDelete() throws Exception {
        startApp();
        String id = column("_id", "body = ?", "first from alice");
        String thread = column("thread_id", "_id = ?", id);
        // MarkReaded must set read to 1 on that row.
        assertTrue(new JSONObject(get("/Services/Sms/MarkReaded?id=" + id).body()).getBoolean("success"));
        assertEquals("1", column("read", "_id = ?", id));

        get("/Services/Sms/SaveDraft?threadid=" + thread + "&body=draft+one");
        get("/Services/Sms/SaveDraft?threadid=" + thread + "&body=draft+two");
        // Two SaveDraft calls on one thread leave a single draft holding the later text, so each
        // save replaces the previous draft; the + in the query decodes to a space.
        try (Cursor drafts = resolver.query(Uri.parse("content://sms/draft"), new String[] { "body" }, "thread_id = ?", new String[] { thread }, null)) {
            assertEquals(1, drafts.getCount());
            drafts.moveToFirst();
            assertEquals("draft two", drafts.getString(0));
        }

        // Deleting by folder and id removes the row, so the lookup returns null.
        assertTrue(new JSONObject(get("/Services/Sms/DeleteMessage?folder=inbox&id=" + id).body()).getBoolean("success"));
        assertEquals(null, column("_id", "_id = ?", id));
    }

    @Test
    public void sendGoesThroughTheOutboxToSent() throws Exception {
        startApp();
        // The form body is URL-encoded, so %2B decodes to the + of the number.
        Response sent = request("POST", "/Services/Sms/Send", "phone-number=%2B15551230001&message-text=hello+there".getBytes());
        assertTrue(new JSONObject(sent.body()).getBoolean("success"));
        // Sending finishes asynchronously, so the test waits until the message's type reads 2; it
        // must join the existing thread of that number.
        assertTrue(phone.runUntil(() -> "2".equals(column("type", "body = ?", "hello there")), 10000));
        assertEquals(column("thread_id", "body = ?", "first from alice"), column("thread_id", "body = ?", "hello there"));
        assertEquals("+15551230001", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());

        // An empty text is still sent, as one empty part, and stored with an empty body.
        request("POST", "/Services/Sms/Send", "phone-number=%2B15559990002&message-text=".getBytes());
        assertTrue(phone.runUntil(() -> "2".equals(column("type", "address = ? AND body = ''", "+15559990002")), 10000));
        assertEquals(Arrays.asList(""), shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
    }

    @Test
    public void longMessageToTwoNumbersReachesSentForBoth() throws Exception {
        startApp();
        String text = "x".repeat(200);
        // Comma-separated numbers get the same text each; 200 characters do not fit in one SMS
        // part, so the send is split into two parts, and the server must still answer afterwards.
        request("POST", "/Services/Sms/Send", ("phone-number=%2B15551230001,%2B15559990002&message-text=" + text).getBytes());
        assertTrue(phone.runUntil(() -> "2".equals(column("type", "address = ? AND body = ?", "+15551230001", text))
                && "2".equals(column("type", "address = ? AND body = ?", "+15559990002", text)), 10000));
        assertEquals(2, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size());
        assertEquals(200, get("/Services/Config/GetEpoch").code);
    }

    @Test
    public void timeFixRewritesAMessageFromTheFuture() throws Exception {
        // With useSmsTimeFix saved, a message dated an hour ahead is rewritten to a date within a
        // minute of now, while the seeded message dated base keeps its date.
        phone.app.getSharedPreferences("Settings", 0).edit().putBoolean("useSmsTimeFix", true).commit();
        startApp();
        long now = System.currentTimeMillis();
        long id = receive("+15559990002", "from the future", now + 3600000, 0);
        phone.run();
        long date = Long.parseLong(column("date", "_id = ?", String.valueOf(id)));
        assertTrue(date >= now && date < now + 60000);
        assertNotNull(column("_id", "date = ?", String.valueOf(base)));
    }
}
