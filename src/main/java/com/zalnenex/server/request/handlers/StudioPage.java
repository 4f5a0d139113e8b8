/*
 * Maps request paths under the Studio prefix to real files in the ApplicationStudio web directory
 * and returns null for any path whose canonical form falls outside that directory. It also
 * supplies page variable values from string resources and builds an administrator-only link to the
 * Studio.
 */
package com.zalnenex.server.request.handlers;

import com.zalnenex.net.URLFactory;
import com.zalnenex.resource.ZalneNex;
import com.zalnenex.server.Server;
import com.zalnenex.server.request.IRequestHandler;
import com.zalnenex.server.request.Request;
import com.zalnenex.server.user.User;
import com.zalnenex.util.Message;
import com.zalnenex.util.NotAvailableException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * 
 * <P>*** INTERNAL ONLY ***.</P>
 *
 * <P>This class, based on the IRequestHandler interface, is used to run the Application Studio
 * on the Web.
 */
public class StudioPage implements IRequestHandler
{
	private static final String ROOT = "Studio";
	private static final String HOME_PAGE = "html/studio.html";
	public static final String I18N_PREFIX = "i18n.";
	public static final String VAR_INTROHEIGHT = "introheight";
	public static final String VAR_PUBLISHWIDTH = "publishwidth";
	public static final String VAR_EMAILVIEWHEIGHT = "emailviewheight";
	public static final String VAR_EMAILVIEWWIDTH = "emailviewwidth";

	public StudioPage()
	{
	}

	public String getPrefix()
	{
		return ROOT;
	}

	public String getPrefixName()
	{
		return null;
	}

	public String getPrefixDescription()
	{
		return ZalneNex.getDefaultString("PH_STUDIO_DESC");
	}

	public boolean isAuthorized( User user ) 
	{
		return true;
	}

	public String getImage()
	{
		return null;
	}

	public boolean isRawRequestHandler() 
	{
		return false;
	}

	public String handleRequest( Request request ) throws IOException, NotAvailableException 
	{
		String aPath = request.getHttpInputStream().getFileName();
		String path = null;
		// An empty path, "Studio" or "Studio/" (any case) serves the home page. Otherwise the
		// prefix and one following character are cut off, so "Studio/js/a.js" becomes "js/a.js".
		if( (aPath.length() == 0 ) || aPath.equalsIgnoreCase(ROOT) || aPath.equalsIgnoreCase(ROOT+"/") )
			path = HOME_PAGE;
		else
			path = aPath.substring( ROOT.length() + 1 );

		String real = Server.getServer().getServerContext().getRealPath("zalnenex/ApplicationStudio/" + path);
		// A null real path is returned as is. A non-null one is checked against the canonical base
		// directory first.
		if( real != null ) {
			String base = Server.getServer().getServerContext().getRealPath("zalnenex/ApplicationStudio");
			if( base == null || !isWithin( base, real ) )
				return null;
		}
		return real;
	}

	private static boolean isWithin( String base, String real ) throws IOException
	{
		String b = new File( base ).getCanonicalPath();
		String r = new File( real ).getCanonicalPath();
		// The separator is appended before the prefix test so that a sibling such as
		// "ApplicationStudioX/f" does not match the base "ApplicationStudio".
		return r.equals( b ) || r.startsWith( b.endsWith( File.separator ) ? b : b + File.separator );
	}

	public String resolvePageVariable( Request request, String varName )
	{
		try {
			if( varName.equalsIgnoreCase( VAR_INTROHEIGHT ) ) {
				return RequestHandlerUtil.getString( "INTROHEIGHT" );
			}else if( varName.equalsIgnoreCase( VAR_PUBLISHWIDTH ) ) {
				return RequestHandlerUtil.getString( "PUBLISHWIDTH" );
			}else if( varName.equalsIgnoreCase( VAR_EMAILVIEWWIDTH ) ) {
				return RequestHandlerUtil.getString( "EMAILVIEWWIDTH" );
			}else if( varName.equalsIgnoreCase( VAR_EMAILVIEWHEIGHT ) ) {
				return RequestHandlerUtil.getString( "EMAILVIEWHEIGHT" );
			}else if( varName.length()>I18N_PREFIX.length() ) {
				if( varName.toLowerCase( Locale.ENGLISH ).startsWith(I18N_PREFIX) ) {
					String key = varName.substring( I18N_PREFIX.length(), varName.length() );
					return ZalneNex.getDefaultString( key );
				}
			}
		} catch( Exception e ) {
			// Any lookup failure is traced, and the method falls through to return null.
			new Message( 0, getClass().getName(), e ).sendTrace();
		}

		return null;
	}

	public String getStudioLink( User user ) 
	{
		// Non-administrators and a null user get an empty string rather than null.
		if( user != null &&	user.isAdministrator() ) {
			URLFactory factory = new URLFactory( "ZalnenexAdmin", getPrefix() );
			StringBuffer sb = new StringBuffer();
			sb.append( "<A TARGET=Studio HREF=" );
			sb.append( factory.toLink() );
			sb.append( ">" );
			String label = ZalneNex.getDefaultString("PH_STUDIO_NAME");
			sb.append( label.toUpperCase( Locale.ENGLISH ) );
			sb.append( "</A>" );
			return sb.toString();
		}
		return "";
	}

	public String toString()
	{
		// Returns null because getPrefixName does.
		return getPrefixName();
	}
}
