package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Getter;

@Getter
public class NotFoundException extends RuntimeException {

    private final ErrorCodes errorCode;

    private final Object[] args;

    public NotFoundException(ErrorCodes errorCode, Object... args) {
        super(errorCode.getMessage(args));
        this.errorCode = errorCode;
        this.args = args;
    }
}
