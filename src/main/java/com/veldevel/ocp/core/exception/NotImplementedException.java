package com.veldevel.ocp.core.exception;

public class NotImplementedException extends RuntimeException {
}
