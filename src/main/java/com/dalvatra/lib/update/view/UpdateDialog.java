/*
 * Shows an update's change log with one button that first downloads and then installs the new
 * package. On the first click the dialog registers itself as the file listener for the model's
 * path and asks DownloadService to fetch the file. If it is not yet bound, it binds to the
 * service; if it is already bound, it hands the intent to the service through parseIntent.
 * Listener callbacks swap the button for a progress bar and back. On success the dialog unbinds,
 * stops the service and opens the installer. updateModel must be called before show(), because
 * onCreate reads the log through initView.
 */
package com.dalvatra.lib.update.view;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.IntentUtils;
import com.dalvatra.lib.net.callback.FileDownloadListener;
import com.dalvatra.lib.service.download.DownloadService;
import com.dalvatra.lib.update.R;
import com.dalvatra.lib.update.UpdateAgent;
import com.dalvatra.lib.update.UpdateConstant;
import com.dalvatra.lib.update.model.UpdateModel;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class UpdateDialog extends Dialog implements ServiceConnection, FileDownloadListener {
  private TextView updateContent;
  private Button updateButton;
  private TextView downloadHint;
  private ProgressBar downloadProgress;
  private UpdateModel updateModel;
  /**
   * Non-null once a download has been requested. The success path and detach use it to decide
   * whether to unbind and stop the service.
   */
  private Intent intent;
  /**
   * Set asynchronously by onServiceConnected, so it stays null until the binding completes. It is
   * cleared again if the service disconnects.
   */
  private DownloadService service;
  /**
   * Together with downloadFile, this flag turns a click into a reinstall of the file already
   * downloaded instead of a new download.
   */
  private boolean downloadSuccess;
  private File downloadFile;

  public UpdateDialog(@NonNull Context context) {
    super(context, R.style.UpdateDialog);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_update_old);
    if (getWindow() != null) {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      getWindow().setAttributes(lp);
    }
    initView();
    // With cancelling disabled, neither back nor a touch outside the dialog closes it.
    setCancelable(false);
  }

  private void initView() {
    updateContent = findViewById(R.id.update_content);
    updateButton = findViewById(R.id.update_confirm);
    downloadHint = findViewById(R.id.in_download);
    downloadProgress = findViewById(R.id.download_progress);
    updateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button is disabled at once so that repeated taps do not request another download.
        // The cancel, failure and install paths each enable it again.
        updateButton.setEnabled(false);
        if (downloadSuccess && downloadFile != null) {
          startInstall(downloadFile);
        } else {
          startDownload();
        }
      }
    });
    updateContent.setText(updateModel.getUpdateLog());
  }

  private void inDownload(boolean isDownload) {
    if (isDownload) {
      updateButton.setVisibility(View.GONE);
      downloadProgress.setVisibility(View.VISIBLE);
      downloadHint.setVisibility(View.VISIBLE);
    } else {
      updateButton.setVisibility(View.VISIBLE);
      downloadProgress.setVisibility(View.GONE);
      downloadHint.setVisibility(View.GONE);
    }
  }

  void updateModel(UpdateModel updateModel) {
    this.updateModel = updateModel;
  }

  private void startDownload() {
    // Clearing the flag makes a retry after a failure or cancel start a fresh download instead of
    // installing.
    downloadSuccess = false;
    intent = UpdateAgent.getDownloadIntent(updateModel);
    // The listener is registered under the model's path before the service gets the intent, so
    // this dialog is in place before the request is handed over.
    DownloadService.setListeners(updateModel.getPath(), this);
    // The first download binds with auto-create. Later retries reuse the bound service and pass it
    // the new intent directly.
    if (service == null) {
      getContext().bindService(intent, this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else {
      service.parseIntent(intent);
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // The cast only works for the in-process binder that DownloadService returns.
    DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
    this.service = binder.getService();
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    service = null;
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Until a download succeeds the binding is kept for a retry, so it ends with the dialog. The
    // intent is forgotten, so a late success does not unbind again.
    if (intent != null && !downloadSuccess) {
      getContext().unbindService(this);
      intent = null;
    }
  }

  @Override
  public boolean isAutoCacheFile() {
    return false;
  }

  @Override
  public void onFileDownLoadStart() {
    inDownload(true);
  }

  @Override
  public void onFileDownLoadCancel() {
    inDownload(false);
    updateButton.setText(R.string.download_cancel);
    updateButton.setEnabled(true);
  }

  @Override
  public void onFileDownLoadFailed(Throwable e) {
    inDownload(false);
    updateButton.setText(R.string.download_failed);
    updateButton.setEnabled(true);
  }

  @Override
  public void onFileDownLoadSuccess(File file) {
    // The flag is set before unbinding so that onDetachedFromWindow does not unbind a second time.
    downloadSuccess = true;
    downloadFile = file;
    inDownload(false);
    updateButton.setText(R.string.download_success);
    if (intent != null) {
      getContext().unbindService(this);
      getContext().stopService(intent);
    }
    startInstall(file);
  }

  @Override
  public void onProgress(long current, long total, boolean isDone) {
    // The maximum is reset only when total changes. Both values are cast to int for the bar.
    if (downloadProgress.getMax() != total) {
      downloadProgress.setMax((int) total);
    }
    // Shows the progress views if they are hidden, so progress appears even when it arrives while
    // the button is showing.
    if (downloadProgress.getVisibility() != View.VISIBLE) {
      inDownload(true);
    }
    downloadProgress.setProgress((int) current);
    // On completion the bar is pinned to total; for example, 990 of 1000 becomes 1000 of 1000.
    if (isDone) {
      downloadProgress.setProgress((int) total);
    }
  }

  private void startInstall(File file) {
    // The FileProvider authority is "<packageName>.download". It must match the provider declared
    // for this app.
    Intent intent = IntentUtils.getInstallAppIntent(FileProvider.getUriForFile(getContext(), String.format(UpdateConstant.AUTHORITIES_FORMAT, getContext().getPackageName()), file));
    getContext().startActivity(intent);
    // Re-enables the button one second later on the main thread, so the user can open the
    // installer again if they leave it. Errors from the timer are ignored.
    Observable
      .timer(1000, TimeUnit.MILLISECONDS, Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Action1<Long>() {
        @Override
        public void call(Long aLong) {
          updateButton.setEnabled(true);
        }
      }, new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {

        }
      });
  }
}
