package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Getter;

@Getter
public class NotImplementedException extends RuntimeException {

    private final ErrorCodes errorCode;

    private final Object[] args;

    public NotImplementedException() {
        this(ErrorCodes.NOT_IMPLEMENTED);
    }

    public NotImplementedException(ErrorCodes errorCode, Object... args) {
        super(errorCode.getMessage(args));
        this.errorCode = errorCode;
        this.args = args;
    }
}
