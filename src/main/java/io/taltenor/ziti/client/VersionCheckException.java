package io.taltenor.ziti.client;

/**
 * The controller's version could not be read for a reason other than an error answer.
 */
public class VersionCheckException extends ZitiException {

    private static final long serialVersionUID = -3326317306215263542L;

    public VersionCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
