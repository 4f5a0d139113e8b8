package com.zalnenex.server.request;

import com.zalnenex.blox.BloxContext;
import com.zalnenex.blox.BloxRequest;
import com.zalnenex.blox.BloxResponse;
import com.zalnenex.blox.BloxSession;
import com.zalnenex.server.Server;
import com.zalnenex.server.adapter.IWASAdapter;
import com.zalnenex.server.bloxcontext.HttpServletBloxRequest;
import com.zalnenex.util.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class 
 * 1. implements BloxRequest.
 * 2. wraps and replaces the HttpServletRequest.
 * 3. converts parameters from the source encoding to the target encoding when they differ.
 *    This conversion is only done when a parameter is requested, and the result is cached.
 * 
 */
public class DecodedServletRequest implements BloxRequest {
    
    /**
     * The wrapped request. initialize(null) sets it to null between uses, and every delegating
     * method then throws until the next initialize.
     */
    private BloxRequest request;
    
    // cache decoded parameters
    private Hashtable decodedParameters = new Hashtable();
    
    // ServerCharset, taken from the server configuration
    public static Charset serverEncoding;

    // Servlet encoding, supplied by the WAS adapter or ISO-8859-1 without one
    public static Charset servletEncoding;
    
    /**
     * Source encoding for this request. Once set, it stays fixed until the next initialize, even
     * if the wrapped request's character encoding changes later.
     */
    private Charset encoding;

    static {
        Server server = Server.getServer();
        // This runs once per class load. An unknown charset name from the server configuration
        // makes Charset.forName throw, so class initialization fails.
        serverEncoding = Charset.forName(server.getServerCharacterEncoding());
        IWASAdapter wasAdapter = server.getWASAdapter();
        servletEncoding = Charset.forName((wasAdapter != null) ? wasAdapter.getServletEncoding() : "8859_1");
    }
    
    /**
     * Initial the DecodedServletRequest
     * @param request
     */
    public void initialize(BloxRequest request) {
        // The cache and encoding are cleared so that a reused instance never returns values
        // decoded for an earlier request.
        this.request = request;
        decodedParameters.clear();
        encoding = null;
        return;
    }
    
    /**
     * Initial the DecodedServletRequest
     * @param request The HttpServletRequest to be wrapped. 
     */
    public void initialize(HttpServletRequest request) {
        initialize (new HttpServletBloxRequest(request));
        return;
    }
       
    /**
     * Set the servlet default encoding
     * @param charsetName
     *
     */
    public static void setServletEncoding (String charsetName){
    	// This is static and so affects every instance. It is used only for requests that report
    	// no character encoding.
    	servletEncoding = Charset.forName(charsetName);
    }
    
    public Map getParameterMap() {
    	return null;
    }
    
    /**
     * Helper method to decode one parameter and save it to decodedParameters
     * cannot be used for parameter name 
     * @param name
     * @return the decoded values, or null if the parameter is absent
     */
    private String[] decodeParameter(String name) {
    	// A cache hit returns the same array instance each time, so changes a caller makes to it
    	// are seen by later lookups.
    	String[] browserParams = (String[]) decodedParameters.get(name);
        if (browserParams != null) {
            // return decoded result. 
            return browserParams;
        }               
        
        String[] servletParams = request.getParameterValues(name);
        // Absent parameters are not cached, so every lookup for them goes back to the wrapped
        // request.
        if (servletParams == null) {
            return null;
        }
        
        Charset sourceEncoding = getSourceEncoding();
        Charset targetEncoding = getTargetEncoding();
        
        
        if (sourceEncoding.equals(targetEncoding)) {
            // no conversion needed
            decodedParameters.put(name, servletParams);
            return servletParams;
        }
        
        browserParams = new String[servletParams.length];
        try {
            for (int i = 0; i < servletParams.length; i++) {
                // The value is encoded back to bytes with the source charset, and those bytes are
                // decoded with the target charset. For example, the UTF-8 bytes C3 A9 read as
                // ISO-8859-1 give "Ã©"; re-encoding gives C3 A9, and decoding those as UTF-8 gives
                // "é". Charset.encode and decode replace unmappable input instead of throwing.
                browserParams[i] = targetEncoding.decode(sourceEncoding.encode(servletParams[i])).toString();
            }
        }
        catch (Exception e)
        {
            // if the conversion fails, use servlet result.
            new Message(5, "Request", e);
            // The undecoded values are cached too, so the same parameter is not decoded again.
            browserParams = servletParams;
        }
        
        // After the first entry is cached, setCharacterEncoding has no effect. All cached values
        // therefore share one source and target encoding.
        decodedParameters.put(name, browserParams);
        return browserParams;
    }
    

    /**
     * Retrieves what encoding set
     * @return the charset name
     */
    public static String getServletEncoding() {
        return servletEncoding.name();
    }
    
    /**
     * Set the source encoding of this request, as long as no parameter has been decoded yet.
     * 
     * @param enc
     */
    public void setCharacterEncoding(String enc) throws UnsupportedEncodingException{

    	// if parameter is not retrieved before
        if (!decodedParameters.isEmpty())
        {
            return;
        }
        // An unknown name makes Charset.forName throw UnsupportedCharsetException, which is
        // unchecked, rather than the declared exception.
        encoding = Charset.forName(enc);
    	
    }
    
    /**
     * Helper method to retrieve the encoding the parameters arrive in.
     * 1. If encoding is set by setCharacterEncoding, that is the current encoding
     * 2. If getCharacterEncoding returns one value, use it.
     * 3. Otherwise use the servlet encoding.
     *
     */
    public Charset getSourceEncoding() {
    	
    	if (encoding != null){
        	return encoding;
        }
        String srcEnc = request.getCharacterEncoding();
        if (srcEnc != null){
        	
        	// This is cached on first use, so later changes to the wrapped request's encoding are
        	// not seen.
        	try {
        		encoding = Charset.forName(srcEnc);
        		return encoding;
        	} catch (IllegalArgumentException e) {
        		// an unknown or illegal name is read as the servlet encoding
        	}
        }
        // This is not cached, so a later setServletEncoding call still applies to this request.
        return servletEncoding;
    }    
    
    /**
     * Helper method to retrieve the encoding the parameters are decoded to.
     * 1. If the AAS_CHARSET parameter is set, use it.
     * 2. Otherwise use the server encoding.
     *
     */
    public Charset getTargetEncoding() {
        // AAS_CHARSET is read from the wrapped request, so it is never converted itself and does
        // not go back through decodeParameter. It is read again on every call.
        String charset = request.getParameter("AAS_CHARSET");
        if (charset != null) {
            try {
                return Charset.forName(charset);
            } catch (IllegalArgumentException e) {
                // an unknown or illegal name decodes to the server encoding
            }
        }
        return serverEncoding;
    }

    
    // wrap
    
    public StringBuffer getRequestURL() {
        return new StringBuffer(request.getRequestURI());
    }

    public String getParameter(String name) {
        String[] result = getParameterValues(name);
        // Only the first value is returned, already decoded.
        return (result != null) ? result[0] : null;
    }

    public String[] getParameterValues(String name) {
        return decodeParameter(name);
    }

    public Object getAttribute(String attr) {
        return request.getAttribute(attr);
    }

    public BloxResponse getBloxResponse() {
        return request.getBloxResponse();
    }

    public BloxContext getBloxContext() {
        return request.getBloxContext();
    }

    // no change
    
    public int getContentLength(){
        return request.getContentLength();
    }

    public String getContextPath(){
        return request.getContextPath();
    }

    public long getDateHeader(String s){
        return request.getDateHeader(s);
    }

    public String getHeader(String s){
        return request.getHeader(s);
    }

    public Enumeration getHeaderNames(){
        return request.getHeaderNames();
    }

    public Enumeration getHeaders(String s){
    	return request.getHeaders(s);
    }

    public InputStream getInputStream() throws IOException{
        return request.getInputStream();
    }

    public int getIntHeader(String s){
        return request.getIntHeader(s);
    }

    public Enumeration getParameterNames(){
        // Names come back unconverted. They match cache and lookup keys only as they stand.
        return request.getParameterNames();
    }


    public String getPathInfo(){
        return request.getPathInfo();
    }

    public String getQueryString(){
        return request.getQueryString();
    }

    public String getRequestURI(){
        return request.getRequestURI();
    }

    public String getServletPath(){
        return request.getServletPath();
    }

    public BloxSession getBloxSession(){
        return request.getBloxSession();
    }

    public boolean isUserInRole(String role){
        return request.isUserInRole(role);
    }

    public void removeAttribute(String s){
        request.removeAttribute(s);
    }

    public void setAttribute(String s, Object obj){
        request.setAttribute(s,obj);
    }
    public String getCharacterEncoding(){
        return request.getCharacterEncoding();
    }
    public Enumeration getLocales(){
        return request.getLocales();
    }
    public Locale getLocale(){
        return request.getLocale();
    }
    public String getSessionId(){
        return request.getSessionId();
    }
    public String getMethod(){
        return request.getMethod();
    }
    public String getRemoteUser(){
        return request.getRemoteUser();
    }
    public String getScheme(){
        return request.getScheme();
    }
    public String getServerName(){
        return request.getServerName();
    }
    public int getServerPort(){
    	return request.getServerPort();
    }
    public String getRemoteAddr(){
        return request.getRemoteAddr();
    }
    public String getPrincipalUsername(){
        return request.getPrincipalUsername();
    }
    public Enumeration getAttributeNames(){
        return request.getAttributeNames();
    }
    public String getContentType(){
        return request.getContentType();
    }
    public BufferedReader getReader() throws IOException{
        return request.getReader();
    }
 
}
