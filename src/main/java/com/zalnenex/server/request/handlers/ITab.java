package com.zalnenex.server.request.handlers;

/**
 * One tab of an Admin page. TabBase hands each request to the tab that the request selects.
 */
public interface ITab
{
	public String getID();
	public String getToolTip();

	/**
	 * The tab's own submenu, shown above its content, or null.
	 */
	public TabMenu getMenu();

	public String resolveOnLoad( TabRequest request );
	public String resolveContent( TabRequest request );
	public String resolveSubmit( TabRequest request );
	public String resolveVariable( TabRequest request, String varName );
}
