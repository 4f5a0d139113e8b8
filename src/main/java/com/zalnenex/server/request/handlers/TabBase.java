package com.zalnenex.server.request.handlers;

import com.zalnenex.render.RenderManager;
import com.zalnenex.util.ObjectComparator;
import com.zalnenex.util.TextFormat;

import java.util.Arrays;
import java.util.Locale;

/**
 * 
 * <P>*** INTERNAL ONLY ***.</P>
 *
 * <P>Base class for Admin page tabs. It delegates to the tab of its menu selected by
 * the request and offers helpers for building the page's HTML and JavaScript.
 */
public class TabBase 
{
    /**
     * While this is null, every resolve method returns null.
     */
    protected TabMenu menu = null;

    public TabMenu getMenu()
    {
        return menu;
    }

    /**
     * Each resolve method delegates to the tab named by the request's menu id. A null id selects
     * the menu's default tab or else its first tab, and an unknown id yields null.
     */
    public String resolveOnLoad( TabRequest request )
    {
        if( menu != null ) {
            ITab tab = menu.getMenuTab( request.getMenu() );
            if( tab != null )
                return tab.resolveOnLoad( request );
        }
        return null;
    }

    public String resolveContent( TabRequest request )
    {
        // When a menu exists but no tab matches, the result is an empty string rather than null.
        // Otherwise it is the tab's own submenu HTML followed by its content. The local "menu"
        // below is the tab's menu, not this field.
        if( menu != null ) {
            ITab tab = menu.getMenuTab( request.getMenu() );
            String s = ""; //$NON-NLS-1$
            if( tab != null ) {
                TabMenu menu = tab.getMenu();
                if (menu == null) {
                	s = ""; //$NON-NLS-1$
                } else {
                    s = menu.toHTML( request );
                }
                s += tab.resolveContent( request );
            }

            return s;
        }

        return null;
    }

    public String resolveSubmit( TabRequest request )
    {
        if( menu != null ) {
            ITab tab = menu.getMenuTab( request.getMenu() );
            if( tab != null )
                return tab.resolveSubmit( request );
        }

        return null;
    }

    public String resolveVariable( TabRequest request, String varName )
    {
        if( menu != null ) {
            ITab tab = menu.getMenuTab( request.getMenu() );
            if( tab != null )
                return tab.resolveVariable( request, varName );
        }

        return null;
    }

    /**
     * Appends a JavaScript statement that sets the value of a control on the page.
     */
    protected void setValueJS( StringBuffer sb, String controlName, int intValue )
    {
    	setValueJS (sb, controlName, String.valueOf(intValue));
    }
    
    /**
     * A null value emits no statement. The value is escaped for the single-quoted JavaScript
     * literal.
     */
    protected void setValueJS( StringBuffer sb, String controlName, String value )
    {
        if (value != null) {
            sb.append("\tdocument.server.");
            sb.append(controlName);
            sb.append(".value = '");
            sb.append(makeSafeJSString (value));
            sb.append("';\r\n");
        }
    }

    protected void setValueJS( StringBuffer sb, String controlName, boolean value )
    {
        sb.append("\tdocument.server.");
        sb.append(controlName);
        sb.append(".checked = ");
        sb.append(value);
        sb.append(";\r\n");
    }

    protected void setIndexJS( StringBuffer sb, String controlName, int value )
    {
        sb.append("\tdocument.server.");
        sb.append(controlName);
        sb.append(".selectedIndex = ");
        sb.append(String.valueOf (value));
        sb.append(";\r\n");        
    }

    /**
     * Null is returned unchanged. For example, it's becomes it\'s and a\b becomes a\\b.
     */
    public static String makeSafeJSString( String text )
    {
        if( null != text )
        {
            /* We MUST replace backslash first because we insert even more
             * as we replace.
             */
            text = TextFormat.replace(text, "\\", "\\\\" );
            text = TextFormat.replace(text, "\"", "\\\"" );
            text = TextFormat.replace(text, "\'", "\\\'" );
        }
        return text;
    }

    /**
     * Null is returned unchanged. For example, <b> becomes &lt;b&gt;.
     */
    public static String makeSafeHTMLString( String text )
    {
        if( null != text )
        {
            /* Escapes markup characters to prevent cross-site scripting.
             * Ampersands are left as they are. This is not an exhaustive list.
             */
            text = TextFormat.replace(text, "<", "&lt;" );
            text = TextFormat.replace(text, ">", "&gt;" );
            text = TextFormat.replace(text, "\"", "&quot;" );
            text = TextFormat.replace(text, "\'", "&#039;" );
            text = TextFormat.replace(text, "\\", "&#092;" );
        }
        return text;
    }
    
    /**
     * Each label doubles as its option value.
     */
    public static String genListControlContents(String []values, String checkedValue)
    {
    	return genListControlContents(values, values, checkedValue);	
    }
    /**
     * valueIDs must be at least as long as values. IDs and labels are written into the HTML as
     * given, and labels are escaped only inside the script array. The checked value matches an ID
     * regardless of case. A "Blank" option is always added last, so the list has an entry even
     * when values is null.
     */
    public static String genListControlContents(String []values, String []valueIDs, String checkedValue)
    {
    	StringBuffer sb = new StringBuffer(2000);

    	sb.append("<label for=\"list_of_objects\" style=\"display:none\">");
    	sb.append("List of objects");
    	sb.append ("</label>");
    	
    	sb.append ("<SELECT onDblClick=\"submitWithSelectedListItem('edit');");   	
    	sb.append ("\" CLASS=\"FormListValue\" NAME=\"list_of_objects\" ID=\"list_of_objects\" SIZE=\"18\">\n");

    	if (values != null) {
    		for (int i = 0; i < values.length; i++) {
		    	sb.append ("<OPTION VALUE=\"" + valueIDs[i] + "\"");
		    	
		    	if (checkedValue != null && valueIDs[i].equalsIgnoreCase(checkedValue)) {
		    		sb.append(" SELECTED>");
		    	} else {
		    		sb.append (">");
		    	}
		    	sb.append (values[i]);
		    	sb.append ("</OPTION>");
			}
    	}

    	sb.append ("<OPTION VALUE=\"Blank\">");
    	sb.append ("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    	sb.append ("</OPTION>");

    	sb.append ("</SELECT>\r\n");
    	sb.append ("<SCRIPT>\r\n");
    	sb.append ("var oL = new Array();\r\n");

    	if (values != null) {
    		// oL[i] mirrors the i-th option above, so indexes line up with the list.
    		for (int i = 0; i < values.length; i++) {
    			sb.append ("oL[");
    			sb.append (String.valueOf (i));
    			sb.append ("] = new Option('");
    			sb.append (makeSafeJSString (values [i]));
    			sb.append ("');");
    			sb.append ("\r\n");
    		}
    	}
    	
    	sb.append ("</SCRIPT>\r\n");
    	return sb.toString();

    }

    /**
     * @param selectedTheme	the  pre-selected theme
     * @param includeDefault true=include default theme in list; false=don't include
     * @return	string containing all &lt;options&gt; for &lt;select&gt;<br>
     * 			- theme options are sorted for the given locale<br>
     * 			- default theme is listed first (if the "includeDefault" param = true)<br>
     * 			- select the pre-selected theme<br>
     * 			- if the pre-selected theme is missing from the options list,
     *            add it &amp; pre-select it
     * 
     */
    protected String _buildThemeOptions( String selectedTheme, boolean includeDefault, Locale loc )
    {
        StringBuffer sb = new StringBuffer();
        boolean foundSelectedTheme = false;
        
        // get & sort the server's list of available themes
        RenderManager rm = RenderManager.getRenderManager();
        String[] themeList = rm.getThemeNames(); 
        Arrays.sort(themeList, ObjectComparator.getStringComparator(loc));

        // 'default theme' must be 1st on list
        if (includeDefault) {
            // This comparison accepts a null selectedTheme. The loop below does not once any theme
            // exists.
            boolean bSelect = "default".equalsIgnoreCase(selectedTheme);
            appendOption(sb, "default", bSelect);
            foundSelectedTheme = bSelect;
        }
        
        // load other server themes into the list
        for (int i=0; i<themeList.length; i++) {
            String onTheme = themeList[i];
            boolean bSelect = selectedTheme.equalsIgnoreCase(onTheme);
            appendOption(sb, onTheme, bSelect);
            // Using |= means one match keeps the flag set for the rest of the loop.
            foundSelectedTheme |= bSelect;        
        }

        // if missing, add the selected theme to the list and pre-select it
        if (!foundSelectedTheme) {
            appendOption(sb, selectedTheme, true);
        }
        
        return sb.toString();	// return the complete <options> contents..          
    }
    
    /**
     * Option elements are left unclosed, and the theme name is written without escaping.
     */
    private void appendOption(StringBuffer sb, String themeName, boolean bSelect)
    {
        sb.append("<OPTION ");
        if (bSelect) {
            sb.append("selected ");
        }
        sb.append("value=\"");
        sb.append(themeName);
        sb.append("\">");
        sb.append(themeName);
        sb.append("\r\n");
    }
}
