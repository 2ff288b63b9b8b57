/*
 * Inherits every Apache Commons Lang string helper under a local name.
 */
package com.veldevel.ocp.common.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
