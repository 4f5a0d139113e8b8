package com.zalnenex.printprocessor;

/**
 * A failure of the PDF report server.
 */
public class PrintProcessorException extends NestedException {

  public PrintProcessorException(String message) {
    super(message);
  }

  public PrintProcessorException(String message, Exception e) {
    super(message, e);
  }
}
