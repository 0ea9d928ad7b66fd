/*
 * Unchecked exception for Ziti client errors, with constructors mirroring RuntimeException so it
 * needs no throws clause.
 */
package io.taltenor.ziti.client;

public class ZitiException extends RuntimeException {

  private static final long serialVersionUID = 5879817502341117576L;

  public ZitiException() {
    super();
  }

  public ZitiException(String message) {
    super(message);
  }

  public ZitiException(String message, Throwable cause) {
    super(message, cause);
  }

  public ZitiException(Throwable cause) {
    super(cause);
  }

  /**
   * Protected so only subclasses can turn off suppression or stack trace capture.
   */
  protected ZitiException(
      String message,
      Throwable cause,
      boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
