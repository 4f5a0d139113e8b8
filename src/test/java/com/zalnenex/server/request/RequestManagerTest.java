/*
 * Starts the web app in src/main/webapp on an embedded Jetty listening on a free loopback port,
 * then drives it over HTTP. The tests cover the Studio handler's page and files, not-found cases,
 * and a Probe servlet. For each call, Probe builds a Request or DecodedServletRequest and prints
 * what the tested methods return. One server is shared by all tests: it is started once before
 * them and stopped after. Some tests build StudioPage directly; the folder-escape test first
 * fetches a page so the server context is already in place.
 */
package com.zalnenex.server.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnenex.blox.BloxRequest;
import com.zalnenex.net.HttpInputStream;
import com.zalnenex.server.bloxcontext.HttpServletBloxRequest;
import com.zalnenex.server.bloxcontext.HttpServletBloxResponse;
import com.zalnenex.server.request.handlers.StudioPage;
import com.zalnenex.server.user.User;
import com.zalnenex.util.PropertyMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server as it runs: the web app in src/main/webapp on an embedded Jetty, and a probe servlet
 * that makes Requests the way RequestManager does, to try what handlers call on them.
 */
public class RequestManagerTest {

	private static Server jetty;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the first connector
		// after start.
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first class loading lets the web app and the probe share the test's classes and
		// their static state.
		webapp.setParentLoaderPriority(true);
		webapp.addServlet(new ServletHolder(new Probe()), "/probe/*");
		jetty.setHandler(webapp);
		jetty.start();
		base = "http://127.0.0.1:" + ((NetworkConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	/** Answers 'status content-type' then the body. */
	private static String get(String path) throws IOException {
		return fetch(path, null, null);
	}

	/**
	 * A non-null body is sent as ISO-8859-1 bytes with the given content type. The answer is the
	 * status, the content type and a newline, then the body decoded as UTF-8.
	 */
	private static String fetch(String path, String contentType, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("ISO-8859-1"));
			out.close();
		}
		// For status 400 and above, getInputStream throws, so the error stream is read instead; it
		// may be null, hence the check below.
		InputStream in = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		return c.getResponseCode() + " " + c.getContentType() + "\n" + bytes.toString("UTF-8");
	}

	@Test
	public void homePageHasItsVariablesResolved() throws Exception {
		String page = get("/ZalnenexAdmin/Studio");
		assertTrue(page, page.startsWith("200 text/html"));
		assertTrue(page.contains("<TITLE>Application Studio</TITLE>"));
		assertTrue(page.contains("height:120px"));
		assertTrue(page.contains("width:640px"));
		assertTrue(page.contains("width:600px; height:400px"));
		// No "<%=" left means every page variable marker was replaced.
		assertFalse(page.contains("<%="));
		// A trailing slash gives exactly the same answer as the bare path.
		assertEquals(page, get("/ZalnenexAdmin/Studio/"));
	}

	@Test
	public void studioFilesAreServedWithTheirType() throws Exception {
		String css = get("/ZalnenexAdmin/Studio/html/studio.css");
		assertTrue(css, css.startsWith("200 text/css\nbody {"));
		// render=pdf changes only the content type; the body is still the CSS.
		assertTrue(get("/ZalnenexAdmin/Studio/html/studio.css?render=pdf").startsWith("200 application/pdf\nbody {"));
	}

	@Test
	public void missingFilesAndUnknownHandlersAreNotFound() throws Exception {
		assertTrue(get("/ZalnenexAdmin/Studio/html/missing.js").startsWith("404"));
		// The html folder itself, an unknown handler name and the bare admin path all answer 404.
		assertTrue(get("/ZalnenexAdmin/Studio/html").startsWith("404"));
		assertTrue(get("/ZalnenexAdmin/Unknown/html/studio.css").startsWith("404"));
		assertTrue(get("/ZalnenexAdmin").startsWith("404"));
	}

	@Test
	public void studioLinkIsForAdministratorsOnly() {
		StudioPage studio = new StudioPage();
		assertEquals("<A TARGET=Studio HREF=\"/ZalnenexAdmin/Studio\">APPLICATION STUDIO</A>",
				studio.getStudioLink(new User("admin", true)));
		// A non-administrator and a null user both get an empty string.
		assertEquals("", studio.getStudioLink(new User("guest", false)));
		assertEquals("", studio.getStudioLink(null));
	}

	@Test
	public void studioServesNothingOutsideItsFolder() throws Exception {
		get("/ZalnenexAdmin/Studio"); // the server is started and its context handed in
		// This Request's input stream names a path that climbs out of the Studio folder to
		// web.xml, and its body is empty because read returns -1.
		Request request = new Request() {
			public HttpInputStream getHttpInputStream() {
				return new HttpInputStream() {
					public String getFileName() {
						return "Studio/../../WEB-INF/web.xml";
					}
					public int read() {
						return -1;
					}
				};
			}
		};
		// handleRequest must answer null rather than serve the file.
		assertNull(new StudioPage().handleRequest(request));
	}

	@Test
	public void unknownPageVariablesStayAsTheyStand() {
		StudioPage studio = new StudioPage();
		// PublishWidth resolves even with a null request.
		assertEquals("640", studio.resolvePageVariable(null, "PublishWidth"));
		// Unknown i18n keys and unknown names give null, which leaves the marker as written.
		assertNull(studio.resolvePageVariable(null, "i18n.NO_SUCH_KEY"));
		assertNull(studio.resolvePageVariable(null, "unknown"));
	}

	@Test
	public void requestServesItsHandlers() throws Exception {
		// Only x_a and x_b carry the prefix; y does not.
		String answer = get("/probe/Studio/html/studio.css?x_a=1&x_b=2&y=3");
		assertTrue(answer, answer.startsWith("200 "));
		// "2 1 2" means y was left out and the prefix was stripped, so a and b give 1 and 2.
		assertTrue(answer, answer.contains("params=2 1 2\n"));
		assertTrue(answer, answer.contains("mime=text/css\n"));
		assertTrue(answer, answer.contains("app=probe\n"));
		assertTrue(answer, answer.contains("summary=user null, 0 s "));
		assertTrue(answer, answer.contains(", pending\n"));
		// After recycle, the request prints as "Request-" followed by more text.
		assertTrue(answer, answer.contains("\nrecycled=Request-"));
		// Backslashes become slashes so a Windows path compares too; the request path is the
		// canonical web app folder.
		assertTrue(answer, answer.replace('\\', '/').contains("path=" + new java.io.File("src/main/webapp").getCanonicalPath()));
	}

	@Test
	public void errorsAreAnInternalServerErrorPage() throws Exception {
		String byCode = get("/probe/error?code=-6049");
		// The error code is turned into its text inside a fixed HTML page with status 500 and a
		// UTF-8 content type.
		assertEquals("500 text/html;charset=utf-8\n<H1>Zalnenex Analysis Server Error</H1>\nThe server ran out of memory.\n", byCode);
		String byException = get("/probe/error?exception=true");
		assertTrue(byException, byException.startsWith("500 "));
		// The doubled space is where the request's empty name goes.
		assertTrue(byException, byException.contains("The request for  failed with java.io.IOException."));
		String afterStream = get("/probe/error?stream=true");
		// With the output stream already taken, the servlet writer can no longer be used, yet
		// writeError still writes the page. Its content type has no charset, but é still arrives
		// as UTF-8 bytes.
		assertEquals("500 text/html\n<H1>Zalnenex Analysis Server Error</H1>\ncaf\u00e9\n", afterStream);
	}

	@Test
	public void parametersAreDecodedFromTheirEncoding() throws Exception {
		String e = "\u00e9";
		// Query parameters are decoded as UTF-8 when nothing else is said.
		assertEquals("200 text/plain;charset=utf-8\n" + e, get("/probe/echo?name=%C3%A9"));
		String form = "name=%C3%A9&AAS_CHARSET=UTF-8";
		// The AAS_CHARSET form field overrides the charset in the content type.
		assertEquals("200 text/plain;charset=utf-8\n" + e,
				fetch("/probe/echo", "application/x-www-form-urlencoded; charset=ISO-8859-1", form));
		// Decoded as ISO-8859-1, the two bytes of é become the two characters Ã and ©.
		assertEquals("200 text/plain;charset=utf-8\n\u00c3\u00a9",
				fetch("/probe/echo", "application/x-www-form-urlencoded; charset=ISO-8859-1", "name=%C3%A9&AAS_CHARSET=ISO-8859-1"));
		// An unknown charset name falls back to UTF-8 rather than failing.
		assertEquals("200 text/plain;charset=utf-8\n" + e, get("/probe/echo?name=%C3%A9&AAS_CHARSET=unknown"));
		// An unknown charset in the content type also falls back to UTF-8.
		assertEquals("200 text/plain;charset=utf-8\n" + e, fetch("/probe/echo?name=%C3%A9", "text/plain; charset=unknown", ""));
	}

	@Test
	public void encodingIsFixedOnceAParameterIsRead() throws Exception {
		// Once any parameter has been read, setCharacterEncoding no longer changes the decoding.
		assertEquals("200 text/plain;charset=utf-8\n\u00e9", get("/probe/late?name=%C3%A9"));
		// Set before any read, the encoding does take effect, and the test expects a replacement
		// character.
		assertEquals("200 text/plain;charset=utf-8\n\ufffd", get("/probe/early?name=%C3%A9"));
	}

	/**
	 * /echo, /late and /early test DecodedServletRequest decoding; /error tests the error pages;
	 * any other path prints Request's answers one per line.
	 */
	public static class Probe extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			String what = req.getPathInfo();
			HttpServletBloxResponse response = new HttpServletBloxResponse(res);
			BloxRequest bloxRequest = new HttpServletBloxRequest(req, response);
			if (what.equals("/echo") || what.equals("/late") || what.equals("/early")) {
				DecodedServletRequest decoded = new DecodedServletRequest();
				decoded.initialize(bloxRequest);
				if (what.equals("/early")) {
					decoded.setCharacterEncoding("ISO-8859-1");
				} else if (what.equals("/late")) {
					// Reading "other", which is absent, already fixes the encoding before "name"
					// is read.
					decoded.getParameter("other");
					decoded.getParameter("name");
					decoded.setCharacterEncoding("ISO-8859-1");
				}
				res.setContentType("text/plain; charset=UTF-8");
				res.getWriter().print(decoded.getParameter("name"));
				return;
			}
			Request request = new Request();
			request.initialize(bloxRequest, response, 1);
			if (what.equals("/error")) {
				if (req.getParameter("stream") != null) {
					// Taking the output stream first means the servlet writer cannot be used
					// afterwards, a case writeError must handle.
					res.getOutputStream();
					request.writeError("caf\u00e9");
				} else if (req.getParameter("code") != null) {
					request.returnError(Integer.parseInt(req.getParameter("code")));
				} else {
					request.returnError(new IOException("probe"));
				}
				return;
			}
			PropertyMap params = request.getParametersWithPrefix("x_");
			PrintWriter out = res.getWriter();
			// Probe prints 2 when y is missing from the prefixed map and 3 when it is there.
			out.print("params=" + (params.get("y") == null ? 2 : 3) + " " + params.get("a") + " " + params.get("b") + "\n");
			out.print("mime=" + request.getMIMEType(what) + "\n");
			out.print("app=" + request.getApplicationName() + "\n");
			out.print("summary=" + request.getSummary() + "\n");
			out.print("path=" + request.getRequestPath() + "\n");
			// recycle runs before the request is printed, so the output shows the state after
			// reuse.
			request.recycle();
			out.print("recycled=" + request + "\n");
		}
	}
}
