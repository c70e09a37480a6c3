/*
 * Unchecked exception used to wrap URI-building and request failures, with an optional cause.
 */
package com.quanetro;

public class CustomException extends RuntimeException {
  public CustomException(String msg, Throwable e) {
    super(msg, e);
  }

  public CustomException(String errorMessage) {
    super(errorMessage);
  }
}
