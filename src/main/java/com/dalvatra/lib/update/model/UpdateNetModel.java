/*
 * Holds the single UpdateModel that a network response carries in its result field.
 */
package com.dalvatra.lib.update.model;

public final class UpdateNetModel {
  private UpdateModel result;

  public UpdateModel getResult() {
    return result;
  }

  public void setResult(UpdateModel result) {
    this.result = result;
  }

}
