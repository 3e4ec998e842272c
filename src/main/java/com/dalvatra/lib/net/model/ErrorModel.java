/*
 * An error a response carries, as a code and a message.
 */
package com.dalvatra.lib.net.model;

public interface ErrorModel {
    int getErrorCode();

    String getErrorMsg();
}
