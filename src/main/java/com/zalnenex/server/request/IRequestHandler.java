package com.zalnenex.server.request;

import com.zalnenex.server.user.User;
import com.zalnenex.util.NotAvailableException;

import java.io.IOException;

/**
 * Request takes the handler for each request from the request attribute "aas.prh".
 */
public interface IRequestHandler {

	public String getPrefix();
	public String getPrefixName();
	public String getPrefixDescription();
	public boolean isAuthorized(User user);
		
	public String getImage();
		
	public boolean isRawRequestHandler();
		
	/**  
	 * Given a context specific string, provide a page variable value.  
	 * @param request
	 * @param name
	 * @return the page variable value
	 */
	public String resolvePageVariable(Request request,String name);
		
	/**
	 * Handle the given request.  Responsible to write (provide a response) or return the generated text back to the request.
	 * @param request
	 * @return the generated text
	 * @throws IOException
	 * @throws NotAvailableException
	 */
	public String handleRequest(Request request) throws IOException,NotAvailableException;
}
