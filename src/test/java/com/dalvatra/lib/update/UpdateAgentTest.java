/*
 * Checks how UpdateAgent acts on each reply of the update check, with a local MockWebServer
 * answering as the update server. setUp starts the server and gives its address to UpdateAgent
 * through the update.server.url system property. check() queues one reply, calls start and asserts
 * the request path and query. A forced update must open GlobalActivity, whose dialog downloads the
 * apk and starts its install. A plain update must start DownloadService without a notification. An
 * error must show its message as a toast, start nothing, and be followed by no second request.
 */
package com.dalvatra.lib.update;

import static com.dalvatra.lib.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.blankj.utilcode.util.FileIOUtils;
import com.dalvatra.lib.service.download.DownloadService;
import com.dalvatra.lib.update.view.GlobalActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * UpdateAgent checks for an update only at the first start() of a process. Each case therefore runs
 * in a Robolectric sandbox of its own (a fresh class loader, as a fresh process): the forced update
 * in the default one, where nothing else starts UpdateAgent, the others in one selected by naming in
 * instrumentedPackages a package they never load, which changes nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAgentTest {
  private final MockWebServer server = new MockWebServer();
  private Application app;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    server.start();
    System.setProperty("update.server.url", "http://" + server.getHostName() + ":" + server.getPort());
    app = RuntimeEnvironment.getApplication();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
    System.clearProperty("update.server.url");
    // System properties belong to the JVM, not to a sandbox, so the property set in the forced
    // case is cleared here before another case runs.
    System.clearProperty("robolectric.bindRealServices");
  }

  private void check(String body) throws Exception {
    server.enqueue(new MockResponse().setBody(body));
    UpdateAgent.start(activity, "app-1", true);
    // takeRequest gives null after 10 seconds without a request, and getRequestUrl then throws,
    // failing the case.
    HttpUrl url = server.takeRequest(10, TimeUnit.SECONDS).getRequestUrl();
    assertEquals("/configuration/checkUpdate", url.encodedPath());
    assertEquals("1", url.queryParameter("deviceType"));
    assertEquals("1", url.queryParameter("androidVersion"));
    assertEquals("app-1", url.queryParameter("appId"));
  }

  @Test
  public void forcedUpdateDialogDownloadsAndInstalls() throws Exception {
    // The apk path points back at the same server, so the download it leads to is served by the
    // second response queued below.
    check("{\"result\":{\"forceUpdate\":true,\"path\":\"" + server.url("/new.apk") + "\",\"updateLog\":\"fixes\"}}");
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent start = shadowOf(app).getNextStartedActivity();
    assertEquals(GlobalActivity.class.getName(), start.getComponent().getClassName());
    // Started activities are only recorded, so GlobalActivity is built by hand from the recorded
    // intent to show its dialog.
    Robolectric.buildActivity(GlobalActivity.class, start).setup();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("fixes", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());

    server.enqueue(new MockResponse().setBody("apk"));
    // Set only now, just before the confirm click, and cleared again in tearDown.
    System.setProperty("robolectric.bindRealServices", "true");
    dialog.findViewById(R.id.update_confirm).performClick();
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent install = shadowOf(app).getNextStartedActivity();
    // The install intent carries a content URI for the file downloaded into files/download, whose
    // text must be the served body.
    assertEquals("content://com.tellero.xiaodongzuo.cn.download/download/update_temp_download.apk",
        install.getData().toString());
    assertEquals("apk", FileIOUtils.readFile2String(new File(app.getFilesDir(), "download/update_temp_download.apk")));
  }

  @Test
  @Config(instrumentedPackages = "com.dalvatra.lib.media")
  public void plainUpdateDownloadsQuietly() throws Exception {
    check("{\"result\":{\"hasUpdate\":true,\"path\":\"" + server.url("/new.apk") + "\"}}");
    await(() -> shadowOf(app).peekNextStartedService() != null);
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(DownloadService.ACTION_DOWNLOAD, intent.getAction());
    // The default of true means a missing extra fails too, so the agent must have set the extra to
    // false.
    assertFalse(intent.getBooleanExtra(DownloadService.EXTRA_SHOW_NOTIFICATION, true));
    server.enqueue(new MockResponse().setBody("apk"));
    // The started service is only recorded, so it is run here by hand with the recorded intent.
    ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    // The service stopping itself marks the end of the download.
    await(() -> shadowOf(app).getNextStoppedService() != null);
    assertEquals("apk", FileIOUtils.readFile2String(intent.getStringExtra(DownloadService.EXTRA_FILE_PATH)));
    assertNull(shadowOf(controller.get()).getLastForegroundNotification());
  }

  @Test
  @Config(instrumentedPackages = "com.dalvatra.lib.service.music")
  public void errorShowsToastStartsNothingAndASecondStartOnlyLogs() throws Exception {
    // An error reply carries errorCode and errorMsg; the toast must show the errorMsg.
    check("{\"errorCode\":3,\"errorMsg\":\"unknown app\"}");
    await(() -> "unknown app".equals(ShadowToast.getTextOfLatestToast()));
    UpdateAgent.start(activity, "app-1", true);
    // No request may reach the server within 500 ms of the second start.
    assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    // Running the main looper's pending tasks first ensures anything the error path posted has run
    // before the test asserts that nothing started.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    assertNull(shadowOf(app).getNextStartedService());
  }
}
