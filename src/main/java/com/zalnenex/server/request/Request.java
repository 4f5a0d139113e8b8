package com.zalnenex.server.request;

import com.zalnenex.blox.BloxRequest;
import com.zalnenex.blox.BloxResponse;
import com.zalnenex.net.HttpInputStream;
import com.zalnenex.net.HttpOutputStream;
import com.zalnenex.net.ServletHttpInputStream;
import com.zalnenex.net.ServletHttpOutputStream;
import com.zalnenex.net.URLFactory;
import com.zalnenex.resource.ZalneNex;
import com.zalnenex.resource.Messages;
import com.zalnenex.server.Server;
import com.zalnenex.server.bloxcontext.BloxContextImpl;
import com.zalnenex.server.request.page.PageRequest;
import com.zalnenex.server.service.ServiceManager;
import com.zalnenex.server.session.Session;
import com.zalnenex.util.Message;
import com.zalnenex.util.MutableString;
import com.zalnenex.util.PropertyMap;
import com.zalnenex.util.ServerRuntimeException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**  
 * This class is an object that assists with servicing a request for the Server.  
 */
public class Request {

	/**
	 * These statics are shared by every instance and are filled by the first constructor through
	 * init().
	 */
	private static String nameRoot;
	private static Server server;
	private static RequestManager requestManager;
		
	private long started;
	private String name;
	private DecodedServletRequest request;
	private BloxResponse response;
	private WeakReference bloxContextRef;
	private PageRequest pageRequest;	
	private String applicationName;
	private ServletHttpInputStream httpInputStream;
	private ServletHttpOutputStream httpOutputStream;
	private String requestPath;
	private IRequestHandler prh;
	private String pageText;
	
	private boolean recycled = true;
	private WeakReference owner = null;

	/**  
	 * Do all the initialization.  
	 */
	private static void init() {
		// server is assigned after the service lookup. If the lookup throws, the next constructor
		// tries again.
		nameRoot = "Request-";
		try {
			requestManager = (RequestManager) ServiceManager.getService(ServiceManager.SVC_REQUESTMGR,null);
		} catch(Exception e) {
			throw new ServerRuntimeException(e);
		}
		server = Server.getServer();
	}

	/**
	 * Constructor for use by RequestPool, same as newInstance().
	 */
	protected Request() {
		if (server==null)
			init();

		// Get a unique name.
		name = nameRoot + this.hashCode();
		request = new DecodedServletRequest();
		
		// Created here, initialized for each request.
		httpInputStream = new ServletHttpInputStream(); 
		httpOutputStream = new ServletHttpOutputStream();
	}

	
	/**
	 * Free references to the recyclable objects.
	 * @return this request
	 */
	protected Request recycle() {
		// References to the previous request and response are dropped so a pooled instance does
		// not hold them. name, started and pageRequest are kept.
		recycled = true;
		request.initialize((BloxRequest)null);
		response = null;
		httpInputStream.initialize(null);
		httpOutputStream.initialize(null);
		prh = null;
		requestPath = null;
		applicationName = null;
		pageText = null;
		owner = null;
		bloxContextRef = null;
		return this;
	}
	
	protected boolean isOwnerThread() {
		// The thread is held weakly so a pooled Request does not keep a finished thread reachable.
		// This is true only on the thread that last called initialize.
		return owner != null && owner.get() == Thread.currentThread();
	}

	protected boolean isRecycled() {
		return recycled;
	}
	
	protected boolean canLiveWithoutSession(BloxRequest req) {
		// Locale.ENGLISH keeps the upper-casing free of locale-specific mappings. The suffix has
		// no dot, so "x.apng" also matches "PNG".
		String requestURI = req.getRequestURI().toUpperCase(Locale.ENGLISH);
		return requestURI.endsWith("GIF") || requestURI.endsWith("JPG") || requestURI.endsWith("CSS") || requestURI.endsWith("BMP") || requestURI.endsWith("PNG");
	}
 
	protected void initialize(BloxRequest req, BloxResponse res, long requestId) {
		recycled = false;
		owner = new WeakReference(Thread.currentThread());
		// For example, hash code 12345 and request id 7 give "Request-12345_7".
		name = new MutableString(nameRoot).append(this.hashCode()).append("_").append(requestId).toString();
		this.request.initialize(req);		
		this.response = res;
		// The input stream reads through the wrapper, so the wrapper must be initialized first.
		httpInputStream.initialize(this.request);
		httpOutputStream.initialize(this.response);
		
		try {
			prh = (IRequestHandler)this.request.getAttribute("aas.prh");
			// Get the start time.
			started = System.currentTimeMillis();
			
			BloxContextImpl ctx = (BloxContextImpl) getRequest().getBloxContext();
			// The context is held weakly, so getBloxContext may return null once it is collected.
			// getSession and getLocale would then throw.
			bloxContextRef = new WeakReference(ctx);
			Session session = ctx.getSession();
			assert session != null : "the following condition is not needed";
			// An error is written only for a request that has no session and is not an image or
			// CSS file.
			if (session!=null) return;
			
			if (!canLiveWithoutSession(req)) {
				returnError(-377);
			}
		} catch(Exception e) {
			// Failures here, including a wrong context type, are logged with code -130 and not
			// rethrown. The caller carries on.
			Message msg = new Message(6,getName(),-130,null,e);
			msg.send();
		}
	}


	public void handlePageRequest() {
		// The PageRequest is created once and kept across recycles.
		if (pageRequest==null) {
			pageRequest = new PageRequest(this);
		}
		try {
			pageRequest.handleRequest();
		} catch(OutOfMemoryError e) {
			Message msg = new Message(6,getName(),-6049,null);
			msg.send();
		} catch(StackOverflowError e) {
			Message msg = new Message(6,getName(),-6050,null);
			msg.send();
		} catch(Exception e) {
			Message msg = new Message(6,getName(),-130,null,e);
			msg.send();			
		}
	}

	public String toString() {
		if (name==null) {return "";}
		return name + ": " + getSummary();
	}

	public String getMIMEType() {

		// An included file's path takes precedence over the request path.
		String path = (String)request.getAttribute("aas.prf_filepath"); 
		if (path==null) {
			path = getRequestPath();
		}
		return getMIMEType(path);
	}
	
	/**
	 * Get the mime type of the file with the given path.
	 */
	public String getMIMEType(String path) {
	    // if the render is specified as a parameter in the request, use this as the extension for mime type looking up.
	    String docType = request.getParameter("render");
	    // The render value is used as an extension; for example, render=pdf looks up ".pdf". The
	    // file path is used when that lookup gives nothing.
	    if (docType != null){
	        String mimetype =    Server.getServer().getMIMEType("."+docType);
	        if (mimetype != null){
	            return mimetype;
	        }
	    }
		String result = Server.getServer().getMIMEType(path);
		if (result==null) {result="application/octet-stream";}
		return result;
	}
	
	public String getSummary() {
		if ((bloxContextRef == null) || (getSession() == null) || (started == 0))
			return "";
		String userName = getSession().getPrimaryName();
		// For example, 2500 ms gives seconds 2 and milliseconds 500.
		long ms = System.currentTimeMillis() - started;
		Long seconds = new Long(ms/1000);
		Long milliseconds= new Long(ms%1000);		
		// requestPath stays null until getRequestPath is first called, so the summary shows
		// PENDING until then.
		String pending = requestPath==null?ZalneNex.getDefaultString("PENDING"):requestPath;
		return ZalneNex.getDefaultString("REQUESTSUMMARY",new Object[] {userName,seconds,milliseconds,pending});
	}
	
	/** 
	 * Set the text of the page at the end of request processing.
	 */
	public void setPageText(String pageText) {
		this.pageText = pageText;
	}

	/** 
	 * Get the text of the page at the end of request processing.
	 */
	public String getPageText() {
		return pageText;
	}

	/**
	 * Get parameters from this request that begin with the specified prefix.
	 * The property keys have the prefix stripped off.
	 */
	public PropertyMap getParametersWithPrefix(String prefix) {
		PropertyMap pm = new PropertyMap();
		Enumeration names = request.getParameterNames();
		// For example, prefix "x_" and name "x_a" give key "a". Only the first, decoded value of
		// each parameter is kept.
		int index = prefix.length();
		while(names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (name.startsWith(prefix)) {
				pm.put(name.substring(index),request.getParameter(name));
			}
		}
		return pm;
	}
	
	// This name is "Request-(hash code)", followed by "_(request id)" once initialized
	public String getName() {return name;}
	
	// The System.currentTimeMillis() value from the start of the request.
	public long getStartTime() {return started;}
	
	// The session associated with this request, if any.
	public Session getSession() {return getBloxContext().getSession();}
	
	/**
	 * This throws when called before initialize or after recycle, because bloxContextRef is null
	 * then.
	 */
	public BloxContextImpl getBloxContext() {return (BloxContextImpl)bloxContextRef.get();}
	
	public BloxRequest getRequest() {return request;}
	
	public BloxResponse getResponse() {return response;}
	
	public Locale getLocale() {return getBloxContext().getLocale();}
	
	public String getRequestEncoding() {
		String enc = request.getCharacterEncoding();
		if (enc==null) {
			return Server.getServer().getServerCharacterEncoding();
		} else {
			return enc;
		}
	}

	public HttpInputStream getHttpInputStream() {
		return httpInputStream;
	}
	
	public HttpOutputStream getHttpOutputStream() {
		return httpOutputStream;
	}
	
	/**  
	 * Return the real path of the file that this request is asking for.  
	 * @return the real path of the requested file
	 */
	public String getRequestPath() {
		if (requestPath==null) {
			// Inside an include, the included servlet path replaces the outer one.
			String servletPath = (String) request.getAttribute("javax.servlet.include.servlet_path");

			if (servletPath == null) {
				servletPath = request.getServletPath();
			}
			
			ServletContext ctx = requestManager.getServletContext(request);
			// The path is computed once and kept until recycle.
			requestPath = ctx.getRealPath("/") + servletPath;
		}
		return requestPath;
	}
	
	/**
	 * Return the IRequestHandler in charge of handling this request.
	 */
	public IRequestHandler getRequestHandler(){
		return prh;
	}
	
	/**  
	 * Return the application this request is in.  
	 */
	public String getApplicationName() {
		if (applicationName==null) {
			applicationName = Server.getServer().getApplicationName(request);
		}
		return applicationName;
	}
	
	// Retrieve the error message and write it to the httpResponse.
	public void returnError(Exception e) throws IOException {
		// An unresolved path is shown as empty and is not computed here.
		String path = (requestPath != null) ? requestPath : "";
		String errMessage = Messages.getLocalizedMessage(request.getBloxContext().getLocales(), -199, new Object[] { e.getClass().getName(), path });
		Message msg = new Message(6,getName(),-199, new Object[] { e.getClass().getName(), path }, e);
		msg.send();
		writeError(errMessage);
	}	
	
	// Retrieve the error message and write it to the httpResponse.
	public void returnError(int code) throws IOException {
		String errMessage = Messages.getLocalizedMessage(request.getBloxContext().getLocales(), code);
		Message msg = new Message(6,getName(),code);
		msg.send();
		writeError(errMessage);	}
	
	// Return an error message and set status to HTTP 500 (internal server error).
	public void writeError(String msg) throws IOException {
		CharArrayWriter writer = new CharArrayWriter();
		writer.write("<H1>Zalnenex Analysis Server Error</H1>\n");
		writer.write(msg);
		writer.write("\n");
		returnStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, writer);
	}
	
	public void returnForbiddenResponse() throws IOException {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	public void returnNotFoundResponse() throws IOException {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	public void returnUnauthorizedResponse() throws IOException {
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	public void returnFileMoved(URLFactory newLocation) throws IOException {
		response.setHeader("Location",newLocation.toExternalForm());
		response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
	}
	
	// Return the specified status code to the browser along with the output written to the writer
	public void returnStatus(int status) throws IOException {
		response.setStatus(status);
	}
	public void returnStatus(int status, CharArrayWriter writer) throws IOException {
		// The status goes first: writing the whole content length commits the response.
		response.setStatus(status);
		response.setContentType("text/html");
		Writer out = getResponseWriter();
		// Without a writer or a stream the failure is already logged, and nothing can be written.
		if (out == null) {return;}
		// The length is that of the bytes the writer makes, not of the characters.
		String enc = (out instanceof OutputStreamWriter) ? ((OutputStreamWriter)out).getEncoding() : response.getCharacterEncoding();
		response.setContentLength(writer.toString().getBytes(enc).length);
		writer.writeTo(out);
		out.flush();
	}
	
	// Return the appropriate Writer for returning output.
	// DO NOT call both getOutputStream and getWriter methods to retrieve the same object.
	public Writer getResponseWriter() {
		try {
			// Under the servlet API, getWriter throws if getOutputStream was already used. In that
			// case the stream is wrapped using the request encoding.
			return response.getWriter();
		} catch(Exception e1) {
			// fall back to the output stream
			try {
				OutputStream os = response.getOutputStream();
				String enc = getRequestEncoding();
				return new OutputStreamWriter(os,enc);
			} catch (Exception e2) {
				// e1 is logged, and the method returns null when neither a writer nor a stream can
				// be obtained.
				Message msg = new Message(2,getName(),-131,null,e1);
				msg.send();
				return null;
			}
		}
	}

	public RequestManager getRequestManager() {
		return requestManager;
	}
	
	/**
	 * Print out all request headers after a request 
	 * has been obtained from the request pool.
	 */
	public void printRequestHeaders() {
		System.out.println(getName());

		Enumeration names = request.getHeaderNames();

		while(names.hasMoreElements()) {
			String name = (String)names.nextElement();
			System.out.println("Header: "+name+"="+request.getHeader(name));
		}		
	}
	
	/**
	 * Print out all request parameters after a request 
	 * has been obtained from the request pool.
	 */
	public void printRequestParameters() {

		Enumeration names = request.getParameterNames();

		while (names.hasMoreElements()) 
		{
			String name = (String)names.nextElement();
			String[] values = request.getParameterValues(name);
			StringBuffer value = new StringBuffer("[");
			String sep = "";
			for (int i = 0; i < values.length; i++) 
			{
				value.append(sep).append(values[i]);
				sep = ",";
			}
			System.out.println("Parameter: "+name+"="+value.append("]").toString());
		} 
	}
}
