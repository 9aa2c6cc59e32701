/*
 * An unchecked exception that carries no message or cause of its own.
 */
package com.veldevel.ocp.core.exception;

public class NotImplementedException extends RuntimeException {
}
