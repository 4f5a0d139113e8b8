package com.zalnenex.printprocessor;

/**
 * An exception that carries the exception it was raised for as its cause.
 */
public class NestedException extends Exception {

  public NestedException(String message) {
    super(message);
  }

  public NestedException(String message, Exception nested) {
    super(message, nested);
  }
}
