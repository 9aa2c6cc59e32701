/*
 * String helpers that inherit every Apache Commons Lang StringUtils method unchanged.
 */
package com.veldevel.ocp.common.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
