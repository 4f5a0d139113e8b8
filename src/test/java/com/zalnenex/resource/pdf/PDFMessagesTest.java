/*
 * Checks how PDFMessages builds and logs numbered messages. Each number gets a severity prefix
 * from its range unless the caller turns it off. log prints to System.out, and once the remote
 * flag is set it also writes to the file given by setFile. System.out is swapped for a buffer
 * before each test. After each test it is restored, and the remote flag and file are cleared,
 * because PDFMessages keeps them as static state that every test shares.
 */
package com.zalnenex.resource.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnenex.printprocessor.NestedException;
import com.zalnenex.printprocessor.PrintProcessorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFMessagesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private PrintStream console;
  private ByteArrayOutputStream out = new ByteArrayOutputStream();

  @Before
  public void captureConsole() {
    console = System.out;
    // Autoflush is on so each logged line reaches the buffer at once.
    System.setOut(new PrintStream(out, true));
  }

  @After
  public void restore() {
    System.setOut(console);
    PDFMessages.setIsRemote(false);
    // Clearing the file keeps one test's log lines out of a file left over from another.
    PDFMessages.setFile(null);
  }

  @Test
  public void messagesArePrefixedByTheirRange() {
    // Only the tail is compared, leaving the text ahead of the bracket unchecked.
    assertTrue(PDFMessages.get(PDFMessages.NO_MESSAGE).endsWith(" [INFO 1010] No message was given."));
    assertTrue(PDFMessages.get(PDFMessages.PDF_UNAVAILABLE).endsWith(" [WARNING 6] PDF output is not available."));
    assertTrue(PDFMessages.get(PDFMessages.UNKNOWN_ACTION, new Object[] {"print"}).endsWith(" [ERROR -1] Unknown action print."));
    assertEquals("PDF Report Server", PDFMessages.get(PDFMessages.COPYRIGHT));
    assertEquals("Version 2.1", PDFMessages.get(PDFMessages.SERVER_VERSION, new Object[] {"2.1"}));
    assertEquals("The XML must not be null.", PDFMessages.get(Locale.GERMAN, PDFMessages.XML_NOT_NULL, false));
    // A key with no message gives a marker naming the key rather than failing; false turns the
    // prefix off.
    assertEquals("< Cannot find message for key : 4242 >", PDFMessages.get(4242, false));
    // The prefix still shows WARNING 4 though no text exists, so the range depends on the number
    // alone.
    assertTrue(PDFMessages.get(Locale.GERMAN, 4, true).endsWith(" [WARNING 4] < Cannot find message for key : 4 >"));
  }

  @Test
  public void localLogGoesThroughTheServerMessages() {
    PDFMessages.log(PDFMessages.CANNOT_DELETE_TEMP, new Object[] {null});
    // A null argument is formatted as the word null, and local logging uses the "[5] PDF Report
    // Server:" form instead of the severity prefix.
    assertEquals("[5] PDF Report Server: The temporary file null could not be deleted.", out.toString().trim());
  }

  @Test
  public void remoteLogGoesToTheConsoleAndTheFile() throws Exception {
    File file = folder.newFile("pdf.log");
    PDFMessages.setIsRemote(true);
    PDFMessages.log(PDFMessages.SHTDOWN);
    assertTrue(out.toString().contains(" [INFO 1002] The PDF report server is shutting down."));
    // Remote logging before setFile writes nothing to the newly made file.
    assertEquals(0, file.length());

    PDFMessages.setFile(file);
    PDFMessages.log(PDFMessages.NO_THEMES);
    // The log file is read back as UTF-8 bytes.
    String logged = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    assertTrue(logged, logged.trim().endsWith(" [ERROR -31] No themes were found."));
  }

  @Test
  public void nestedExceptionsAreLoggedToTheInnermost() {
    PrintProcessorException e = PDFMessages.getException(PDFMessages.COULD_NOT_GEN_REPORT, null,
        new NestedException("", new IOException("disk full")));
    assertEquals("The report could not be made.", e.getMessage());
    PDFMessages.log(e);
    String logged = out.toString();
    int outer = logged.indexOf("[EXCEPTION] com.zalnenex.printprocessor.PrintProcessorException: The report could not be made.");
    int nested = logged.indexOf("[EXCEPTION] com.zalnenex.printprocessor.NestedException: No message was given.");
    int inner = logged.indexOf("java.io.IOException: disk full");
    // The expected order is the outer exception, then the wrapper, whose empty message is shown as
    // the no-message text, then the innermost cause.
    assertTrue(logged, 0 <= outer && outer < nested && nested < inner);
    // No stack frame is printed before the innermost exception's line.
    assertTrue(logged, logged.indexOf("\tat ") > inner);
  }
}
