/*
 * Gson fills the four fields by reflection; absent fields stay false and null, so a reply without
 * hasUpdate reads as no update.
 */
package com.dalvatra.lib.update.model;

import java.io.Serializable;

/**
 * The server's answer to the update check, read by Gson from its result.
 */
public final class UpdateModel implements Serializable {
  private boolean forceUpdate;
  private boolean hasUpdate;
  /**
   * The url of the new package.
   */
  private String path;
  private String updateLog;

  public boolean getForceUpdate() {
    return forceUpdate;
  }

  public boolean getHasUpdate() {
    return hasUpdate;
  }

  public String getPath() {
    return path;
  }

  public String getUpdateLog() {
    return updateLog;
  }
}
