/*
 * Tests DownloadService end to end inside Robolectric with a MockWebServer. A download started by
 * intent saves the file and calls a listener registered for its URL, or broadcasts when there is
 * none. It shows a foreground progress notification. It resumes from a stored record with a Range
 * header, restarts when the record disagrees with the file, and resumes after a failure once
 * connectivity returns. Each failed download gets a resume button that restarts its own URL. Every
 * wait drains the main looper through MainLooper.await, because results arrive there.
 */
package com.dalvatra.lib.service.download;

import static com.dalvatra.lib.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ProgressBar;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.NetClient;
import com.dalvatra.lib.net.callback.FileDownloadListener;
import com.dalvatra.lib.service.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
  /**
   * Started in setUp and shut down in tearDown, so each test has its own server and port.
   */
  private final MockWebServer server = new MockWebServer();
  private final List<String> heard = new ArrayList<>();
  private Application app;
  private File file;

  private final FileDownloadListener listener = new FileDownloadListener() {
    public void onFileDownLoadStart() { heard.add("start"); }
    public void onFileDownLoadCancel() { heard.add("cancel"); }
    public void onFileDownLoadFailed(Throwable e) { heard.add("failed"); }
    public void onProgress(long done, long total, boolean end) { heard.add(done + "/" + total); }
    public void onFileDownLoadSuccess(File f) { heard.add("success"); }
    public boolean isAutoCacheFile() { return false; }
  };

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Utils.init(app);
    ILogger.init(app);
    server.start();
    NetClient.getInstance().init(NetClient.Builder.newBuilder().hostUrl(server.url("/").toString()));
    // Each test downloads into this path; the resume-button test also uses a second path with 2
    // appended.
    file = new File(app.getFilesDir(), "download/app.apk");
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  /**
   * Builds the start intent, then drives onCreate and onStartCommand with flags 0 and start id 1.
   */
  private ServiceController<DownloadService> start(String url, boolean showNotification) {
    Intent intent = DownloadService.getDownloadIntent(app, server.url(url).toString(), file.getPath());
    if (!showNotification) {
      // With no extra, the notification is shown; only an explicit false turns it off.
      intent.putExtra(DownloadService.EXTRA_SHOW_NOTIFICATION, false);
    }
    return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
  }

  /** The stored record, as the service writes it. */
  private void record(String url, String partial, long completed) {
    FileIOUtils.writeFileFromString(file, partial);
    DownloadModel model = new DownloadModel();
    // The record is keyed by the MD5 hex of the full URL, so the service finds it for that URL.
    model.setSaveKey(EncryptUtils.encryptMD5ToString(server.url(url).toString()));
    model.setFilePath(file.getPath());
    // 10 matches the length of every test body.
    model.setContentSize(10);
    // When the file agrees, this is the offset that the Range header starts from.
    model.setCompletedSize(completed);
    model.saveModel();
  }

  private Notification shown(int id) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  @Test
  public void downloadSavesFileTellsListenerAndShowsProgressInForeground() throws Exception {
    server.enqueue(new MockResponse().setBody("0123456789"));
    // A listener registered for the URL before start is called, and no broadcast is sent.
    DownloadService.setListeners(server.url("/a").toString(), listener);
    DownloadService service = start("/a", true).get();
    await(() -> heard.contains("success"));
    assertEquals("0123456789", FileIOUtils.readFile2String(file));
    // Progress comes once here, as 10/10.
    assertEquals("[start, 10/10, success]", heard.toString());
    int id = shadowOf(service).getLastForegroundNotificationId();
    assertEquals(R.layout.notification_download, shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
    Notification progress = shown(id);
    await(() -> shown(id) != progress); // the worker shows success a second later
    // Inflating the RemoteViews reads the bar the notification showed, at 100 when 10 of 10 bytes
    // are done.
    ProgressBar bar = progress.contentView.apply(app, null).findViewById(R.id.download_progressbar);
    assertEquals(100, bar.getProgress());
  }

  @Test
  public void withoutListenerBroadcastsAndAFinishedFileNeedsNoRequest() throws Exception {
    server.enqueue(new MockResponse().setBody("0123456789"));
    // /b has no listener, so start and success arrive as broadcasts.
    ServiceController<DownloadService> controller = start("/b", false);
    await(() -> shadowOf(app).getBroadcastIntents().size() == 2);
    // A second start of the same URL, with start id 2, finds the file complete and broadcasts
    // success without a request, as the request count of 1 confirms.
    controller.startCommand(0, 2);
    await(() -> shadowOf(app).getBroadcastIntents().size() == 3);
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    assertEquals(DownloadService.ACTION_DOWNLOAD_START, sent.get(0).getAction());
    assertEquals(DownloadService.ACTION_DOWNLOAD_SUCCESS, sent.get(1).getAction());
    assertEquals(DownloadService.ACTION_DOWNLOAD_SUCCESS, sent.get(2).getAction());
    // The URL extra tells which download a broadcast belongs to.
    assertEquals(server.url("/b").toString(), sent.get(2).getStringExtra(DownloadService.EXTRA_FILE_URL));
    assertEquals(1, server.getRequestCount());
  }

  @Test
  public void storedRecordResumesWithRangeAndADisagreeingOneRestarts() throws Exception {
    // Answered in order: the 206 serves the /c resume, and the full body serves the /d restart.
    server.enqueue(new MockResponse().setResponseCode(206).setBody("456789"));
    server.enqueue(new MockResponse().setBody("abcdefghij"));
    // Four bytes on disk agree with completed 4, so the request asks for bytes=4- and the file is
    // appended.
    record("/c", "0123", 4);
    DownloadService.setListeners(server.url("/c").toString(), listener);
    start("/c", false);
    await(() -> heard.contains("success"));
    assertEquals("bytes=4-", server.takeRequest().getHeader("Range"));
    assertEquals("0123456789", FileIOUtils.readFile2String(file));
    // Completed 8 disagrees with the four bytes on disk, so the service starts over with bytes=0-
    // and replaces the file.
    record("/d", "0123", 8);
    DownloadService.setListeners(server.url("/d").toString(), listener);
    start("/d", false);
    // A second success in the list marks the /d download as done.
    await(() -> heard.lastIndexOf("success") > heard.indexOf("success"));
    assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
    assertEquals("abcdefghij", FileIOUtils.readFile2String(file));
  }

  @Test
  public void failureKeepsWorkerAndRegainedNetworkResumesIt() throws Exception {
    // The connection drops during the body; the later bytes=5- shows that five bytes were kept.
    server.enqueue(new MockResponse().setBody("0123456789")
        .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
    server.enqueue(new MockResponse().setResponseCode(206).setBody("56789"));
    DownloadService.setListeners(server.url("/e").toString(), listener);
    ServiceController<DownloadService> controller = start("/e", false);
    await(() -> heard.contains("failed"));
    // The connectivity broadcast makes the service start itself again, and that started intent is
    // fed back into the same controller.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    await(() -> heard.contains("success"));
    // Skips the first recorded request, the one that failed.
    server.takeRequest();
    assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));
    assertEquals("0123456789", FileIOUtils.readFile2String(file));
  }

  @Test
  public void resumeButtonOfANotificationRestartsItsOwnDownload() throws Exception {
    // Both downloads fail with 500.
    server.enqueue(new MockResponse().setResponseCode(500));
    server.enqueue(new MockResponse().setResponseCode(500));
    ServiceController<DownloadService> controller = start("/f", true);
    // A second download, to another URL and file, runs in the same service.
    controller.withIntent(DownloadService.getDownloadIntent(app, server.url("/g").toString(), file.getPath() + "2")).startCommand(0, 2);
    // Waits for two broadcasts per download.
    await(() -> shadowOf(app).getBroadcastIntents().size() == 4);
    // A second after failing each worker shows its resume button; the service numbers them from 11.
    Notification first = shown(11);
    Notification second = shown(12);
    // Waits until both notifications have been replaced.
    await(() -> shown(11) != first && shown(12) != second);
    // Clicking the first notification's resume button fires its pending intent, which starts the
    // service again.
    shown(11).contentView.apply(app, null).findViewById(R.id.download_resume).performClick();
    Intent resume = shadowOf(app).getNextStartedService();
    // The restart carries /f, the first download's URL, not /g.
    assertEquals(server.url("/f").toString(), resume.getStringExtra(DownloadService.EXTRA_FILE_URL));
  }
}
