/*
 * Shows the update dialog inside its own activity, so that a context that is not an activity can
 * still prompt for an update. getStartIntent puts the UpdateModel into the intent as a
 * serializable extra under "update_model". onCreate reads that extra back and, when it is present,
 * opens an UpdateDialog on this activity.
 */
package com.dalvatra.lib.update.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.dalvatra.lib.update.model.UpdateModel;

public final class GlobalActivity extends Activity {
  public static Intent getStartIntent(Context context, UpdateModel updateModel) {
    Intent intent = new Intent(context, GlobalActivity.class);
    intent.putExtra("update_model", updateModel);
    // NEW_TASK is required when startActivity is called from an application or service context
    // rather than from an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UpdateModel updateModel = (UpdateModel) getIntent().getSerializableExtra("update_model");
    if (updateModel != null) {
      showDialog(updateModel);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  private void showDialog(UpdateModel updateModel) {
    UpdateDialog updateDialog = new UpdateDialog(this);
    updateDialog.updateModel(updateModel);
    updateDialog.show();
  }
}
