package com.zalnenex.server.request.handlers;

import com.zalnenex.net.URLFactory;
import com.zalnenex.server.Server;

import java.util.Vector;

/**
 * 
 * <P>*** INTERNAL ONLY ***.</P>
 *
 * <P>This class is used  to show the Tabs on top of many of the Admin pages
 * in the Application Studio.
 */
public class TabMenu 
{
	private Vector tabs;
	private String root;
	/**
	 * When several tabs are added with onLoad true, the last one wins.
	 */
	private ITab defaultTab = null;

	public TabMenu( String root )
	{
		tabs = new Vector();
		this.root = root;
	}

	public void addTab( ITab tab, boolean onLoad )
	{
		if( tab != null ) {
			tabs.addElement( tab );
			if( onLoad ) {
				defaultTab = tab;
			}
		}
	}

	public String getDefaultId()
	{
		return (defaultTab == null) ? null : defaultTab.getID();
	}

	/**
	 * A null name returns the default tab, or else the first tab. Names match regardless of case.
	 */
	public ITab getMenuTab( String name )
	{
		if( name == null ) {
			if( defaultTab != null ) {
				return defaultTab;
			}
		}
		for( int i=0; i<tabs.size(); i++ ) {
			ITab tab = (ITab)tabs.elementAt(i);
			if( ( (name == null) && (i==0) ) ||
					tab.getID().equalsIgnoreCase( name ) ) {
				return tab;
			}
		}

		return null;
	}
	
	public String toHTML(TabRequest request)
	{
		String currentMenu = request.getMenu();		

		if( (currentMenu == null) && (defaultTab != null) ) {
			currentMenu = defaultTab.getID();
		}

		StringBuffer buf = new StringBuffer();
		// The second row of strips is built in step with the tab row and appended after that row
		// closes.
		StringBuffer bottomLine = new StringBuffer("  <TR>\r\n");

		buf.append("<TABLE WIDTH=\"750\" BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\" ALIGN=\"center\">\r\n  <TR>\r\n");
		
		//create a pixel to be used between cells
		URLFactory pixURL=URLFactory.getAdminContext();
		pixURL.setPath("/home/i/px.gif");

		String pix = "    <TD CLASS=\"TabSpacer\"><IMG SRC="+ pixURL.toLink() + " WIDTH=\"2\" HEIGHT=\"1\"></TD>\r\n";
		bottomLine.append(pix);
		buf.append(pix);
		// 900 is divided by the tab count, or by one fewer when the security model is off. For
		// example, 4 tabs with it off give 300. A single tab with the model off gets all 900.
		int icellWidth=900/Math.max(1,Server.getServer().isZalneNexSecurityModelEnabled() ? tabs.size():tabs.size()-1); //operating cell size for each cell
		String cellWidth = String.valueOf(icellWidth);
		for( int i=0; i<tabs.size(); i++ ) {
			ITab tab = (ITab) tabs.elementAt(i);
			if( ( (currentMenu == null) && (i==0) ) ||
					tab.getID().equalsIgnoreCase( currentMenu ) ) {
                // map singular menu ids to the plural style class names
                String menu = (currentMenu != null) ? currentMenu : tab.getID();
                if (menu.equalsIgnoreCase("group")) {
                    menu = "groups";
                } else if (menu.equalsIgnoreCase("user")) {
                    menu = "users";
                } else if (menu.equalsIgnoreCase("role")) {
                    menu = "roles";
                } else if (menu.equalsIgnoreCase("datasource")) {
                    menu = "datasources";
                } else if (menu.equalsIgnoreCase("application")) {
                    menu = "applications";
                } else if (menu.equalsIgnoreCase("cube")) {
                    menu = "cubes";
                }
                // For example, menu id "user" yields class "usersMenuBorder".
                String clazz = menu + "MenuBorder";

				buf.append("    <TD CLASS=\"" + clazz + "\" WIDTH=\"" + cellWidth
						+ "\" ALIGN=\"center\" VALIGN=\"middle\">");
				buf.append(tab.getToolTip());
				buf.append("</TD>\r\n");

			} else {
				buf.append("    <TD CLASS=\"L2-tab-text\" WIDTH=\"" + cellWidth
						+ "\" ALIGN=\"center\" VALIGN=\"middle\">");
				buf.append("<A HREF=");

				// pixURL is shared. Its path must be set before every toLink, and it is reset to
				// the pixel image afterwards.
				pixURL.setPath(root + tab.getID());
				buf.append(pixURL.toLink());
				
				buf.append(">");
				buf.append(tab.getToolTip());
				buf.append("</A></TD>\r\n");

			}
			buf.append(pix);

			// The strip class comes from the tooltip. For example, "Data Sources" gives
			// "DataSourcesMenuBorder".
			String mode = tab.getToolTip();
			if (mode.equalsIgnoreCase("Data Sources"))
				mode = "DataSources";
            if (mode.equalsIgnoreCase("Cubes")) {
                mode = "cubes";
            }
			bottomLine.append("    <TD CLASS=\"" + mode + "MenuBorder\" WIDTH=\""
					+ cellWidth + "\" ALIGN=\"center\" VALIGN=\"middle\">");

			pixURL.setPath("/home/i/px.gif");
			bottomLine.append("<IMG SRC=" + pixURL.toLink() + " WIDTH=\"1\" HEIGHT=\"4\"></TD>\r\n");
			bottomLine.append(pix);

		}
		bottomLine.append("  </TR>\r\n");
		buf.append("  </TR>\r\n");
		buf.append(bottomLine);
		buf.append("  </TABLE>");
		buf.append("\r\n");
		buf.append("  <a name=\"main_admin_content\"></a>");
		return buf.toString();
	}

}
