/*
 * Holds the parsed reply. ApiClient sets data after construction: an AcquireResult for acquire
 * calls, otherwise a JSONObject or null.
 */
package org.dorderio.moonvpn.api;

public class ApiResponse {
  private final boolean success;
  private final String error;
  private final String message;
  Object data;

  ApiResponse(boolean success, String error, String message) {
    this.success = success;
    this.error = error;
    this.message = message;
  }

  public boolean isSuccess() {
    return success;
  }

  public Object getData() {
    return data;
  }

  /** Never null: "" when there is no error. */
  public String getError() {
    return error;
  }

  /**
   * Null when the reply has no message or a JSON null one.
   */
  public String getMessage() {
    return message;
  }
}
