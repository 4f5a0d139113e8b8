package com.zalnenex.server.request.handlers;

/**
 * The request of an Admin page, which selects one of the page's tabs. TabMenu links each tab as
 * the page's root followed by the tab id, so the request path /Security/user under root
 * /Security/ selects the tab "user".
 */
public class TabRequest
{
	private String root;
	private String path;

	/**
	 * @param root the page's root, as its TabMenu has it
	 * @param path the requested path within the application
	 */
	public TabRequest( String root, String path )
	{
		this.root = root;
		this.path = path;
	}

	/**
	 * The id of the selected tab: the path segment after the root, or null when there is none.
	 */
	public String getMenu()
	{
		if( path == null || !path.startsWith( root ) )
			return null;
		String menu = path.substring( root.length() );
		int slash = menu.indexOf( '/' );
		if( slash >= 0 )
			menu = menu.substring( 0, slash );
		return ( menu.length() == 0 ) ? null : menu;
	}
}
