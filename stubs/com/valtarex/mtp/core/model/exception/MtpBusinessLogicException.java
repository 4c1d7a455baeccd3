// Stand-in for the host platform's API: only the members that the plugin calls.
package com.valtarex.mtp.core.model.exception;

import java.util.Arrays;

/**
 * A business rule failure named by a message key; its message is the key followed by its
 * parameters.
 */
public class MtpBusinessLogicException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MtpBusinessLogicException(Throwable cause, String key, Object[] parameters) {
        super(parameters == null ? key : key + " " + Arrays.toString(parameters), cause);
    }
}
