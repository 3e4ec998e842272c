/*
 * Tests DownLoadResponse against a MockWebServer. A resumed download follows a redirect, sends a
 * Range header from the completed size, appends to the existing file, and reports start, progress
 * and success on the main thread. A non-append download replaces the file. An HTTP error ends in
 * failed, and a cancel right after start reports only cancel. The listener tags any event that
 * arrives off the main looper, so a wrong thread shows up as a mismatched string.
 */
package com.dalvatra.lib.net.response;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.MainLooper;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.NetClient;
import com.dalvatra.lib.net.callback.FileDownloadListener;
import com.dalvatra.lib.net.model.FileDownloadModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownLoadResponseTest {
    @Rule
    public MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();
    /**
     * setUp gives it the two bytes ab, so an appending download that resumes at 2 must end as
     * abcdef.
     */
    private File file;

    private final FileDownloadListener listener = new FileDownloadListener() {
        private void add(String event) {
            // On a plain background thread, Looper.myLooper is null, and that also counts as off
            // main.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? event : "off main: " + event);
        }
        public void onFileDownLoadStart() { add("start"); }
        public void onFileDownLoadCancel() { add("cancel"); }
        public void onFileDownLoadFailed(Throwable e) { add("failed"); }
        public void onProgress(long completed, long total, boolean done) { add(completed + "/" + total + " " + done); }
        public void onFileDownLoadSuccess(File file) { add("success " + file.getName()); }
        public boolean isAutoCacheFile() { return false; }
    };

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ILogger.init(app);
        Utils.init(app);
        NetClient.getInstance().init(NetClient.Builder.newBuilder().hostUrl(server.url("/").toString()));
        file = new File(app.getCacheDir(), "f");
        // Overwrites whatever an earlier test left in the file.
        Files.write(file.toPath(), "ab".getBytes());
    }

    private String download(String path, boolean append, long completed) throws Exception {
        FileDownloadModel model = new FileDownloadModel();
        // The Range header starts at this offset; here 2 matches the two bytes already in the
        // file.
        model.setCompletedSize(completed);
        // With append true, ab is kept and the new bytes go after it; with false, the file is
        // replaced.
        new DownLoadResponse(server.url(path).toString(), file, listener, append).startDownload(model);
        // Waits for a terminal event and returns the last event.
        MainLooper.await(() -> events.toString().matches(".*(success|failed).*"));
        return events.get(events.size() - 1);
    }

    @Test
    public void savesResumesAndReportsOnMainThread() throws Exception {
        // The client follows the 302 to /moved, and the 206 answers the redirected request.
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/moved"));
        server.enqueue(new MockResponse().setResponseCode(206).setBody("cdef"));
        assertEquals("success f", download("/file", true, 2));
        // Intermediate progress such as 2/4 false is stripped, because how many there are varies.
        // The final event must be 4/4 true: the total counts the 4 new bytes, not the 2 resumed
        // ones.
        assertEquals("[start, 4/4 true, success f]", events.toString().replaceAll(", \\d/4 false", ""));
        assertEquals("abcdef", new String(Files.readAllBytes(file.toPath())));
        // The first request and the redirected one both carry bytes=2-.
        assertEquals("bytes=2-", server.takeRequest().getHeader("Range"));
        assertEquals("bytes=2-", server.takeRequest().getHeader("Range"));

        events.clear();
        server.enqueue(new MockResponse().setBody("new"));
        // With append false and completed 0, the file is rewritten from scratch, so ab is gone.
        download("/file", false, 0);
        assertEquals("new", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void failureAndCancelAreReported() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("oops"));
        // A 500 is reported as failed, even though the server sent a body.
        assertEquals("failed", download("/file", false, 0));
        assertEquals("[start, failed]", events.toString());

        events.clear();
        server.enqueue(new MockResponse().setBody("new"));
        DownLoadResponse response = new DownLoadResponse(server.url("/file").toString(), file, listener);
        response.startDownload();
        response.cancelDownload();
        // Checked at once, without running the looper: cancel is already recorded, and start has
        // not been.
        assertEquals("[cancel]", events.toString());
    }
}
