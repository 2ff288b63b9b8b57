/*
 * Unchecked error for a missing record, with its message built from an ErrorCodes entry.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class NotFoundException extends RuntimeException {

    public NotFoundException(ErrorCodes errorCode, Object... args) {
        super(errorCode.getMessage(args));
    }
}
