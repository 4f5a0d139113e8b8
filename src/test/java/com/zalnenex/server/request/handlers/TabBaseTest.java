/*
 * Builds a TabBase page whose menu has two tabs: the second is the default and holds a submenu.
 * The tests check how requests reach a tab, how the menu renders as HTML, how theme options are
 * listed, and how strings are escaped for HTML and JavaScript. useContext writes a fresh context
 * folder with three theme folders and a Server.properties file, then hands it to the shared Server
 * singleton. The menu test turns the security model on and off again, which changes the tab
 * widths.
 */
package com.zalnenex.server.request.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnenex.server.Server;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An Admin page as an admin handler builds one: a TabBase with two tabs, one of them the default
 * and one with a submenu.
 */
public class TabBaseTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** A server context whose themes are b, a and Zeta, with the security model as given. */
	private static void useContext(boolean securityModel) throws Exception {
		// Each call gets a new folder, so switching the security model never edits a file an
		// earlier context uses.
		File root = folder.newFolder();
		new File(root, "zalnenex/theme/b").mkdirs();
		new File(root, "zalnenex/theme/a").mkdirs();
		new File(root, "zalnenex/theme/Zeta").mkdirs();
		// A plain file under theme is no theme: only folders become theme names, as the options
		// test shows.
		new File(root, "zalnenex/theme/notatheme.txt").createNewFile();
		new File(root, "WEB-INF").mkdirs();
		FileWriter w = new FileWriter(new File(root, "WEB-INF/Server.properties"));
		w.write("ZalneNexSecurityModelEnabled=" + securityModel + "\n");
		w.close();
		ServletContextHandler handler = new ServletContextHandler();
		// The resource base makes getRealPath resolve under root, which is where theme names are
		// read.
		handler.setResourceBase(root.getPath());
		Server.getServer().setServerContext(handler.getServletContext());
	}

	@BeforeClass
	public static void start() throws Exception {
		useContext(false);
	}

	static class Tab implements ITab {
		String id;
		TabMenu menu;
		Tab(String id, TabMenu menu) {this.id = id; this.menu = menu;}
		public String getID() {return id;}
		/**
		 * The tooltip is used as the tab's label in the menu HTML.
		 */
		public String getToolTip() {return id.equals("user") ? "Users" : "Data Sources";}
		public TabMenu getMenu() {return menu;}
		public String resolveOnLoad(TabRequest request) {return "load " + id;}
		public String resolveContent(TabRequest request) {return "content " + id;}
		public String resolveSubmit(TabRequest request) {return "submit " + id;}
		public String resolveVariable(TabRequest request, String name) {return name + " of " + id;}
	}

	static class Page extends TabBase {
		Page() {
			TabMenu sub = new TabMenu("/Security/datasource/");
			sub.addTab(new Tab("user", null), false);
			sub.addTab(new Tab("datasource", null), false);
			menu = new TabMenu("/Security/");
			menu.addTab(new Tab("user", null), false);
			// true makes datasource the default tab.
			menu.addTab(new Tab("datasource", sub), true);
		}
	}

	@Test
	public void requestsReachTheSelectedTab() {
		Page page = new Page();
		// "USER" reaches the user tab, so tab ids match regardless of case.
		TabRequest user = new TabRequest("/Security/", "/Security/USER");
		assertEquals("load user", page.resolveOnLoad(user));
		assertEquals("content user", page.resolveContent(user));
		assertEquals("submit user", page.resolveSubmit(user));
		assertEquals("x of user", page.resolveVariable(user, "x"));

		// With no tab in the path, getMenu is null and the default tab answers. Content gets the
		// menu HTML in front, ending in a link.
		TabRequest none = new TabRequest("/Security/", "/Security/");
		assertNull(none.getMenu());
		assertEquals("submit datasource", page.resolveSubmit(none));
		String content = page.resolveContent(none);
		assertTrue(content, content.startsWith("<TABLE"));
		assertTrue(content, content.endsWith("</a>content datasource"));

		// An unknown tab gives null for load and variables, and empty content.
		TabRequest unknown = new TabRequest("/Security/", "/Security/nobody/x");
		assertNull(page.resolveOnLoad(unknown));
		assertEquals("", page.resolveContent(unknown));
		assertNull(page.resolveVariable(unknown, "x"));
		// A bare TabBase with no menu gives null content.
		assertNull(new TabBase().resolveContent(user));
	}

	@Test
	public void firstTabIsTheDefaultWhenNoneIsSet() {
		TabMenu menu = new TabMenu("/Security/");
		menu.addTab(new Tab("user", null), false);
		menu.addTab(new Tab("datasource", null), false);
		// With no default set, a null id gives the first tab added, and getDefaultId stays null.
		assertEquals("user", menu.getMenuTab(null).getID());
		assertNull(menu.getDefaultId());
	}

	@Test
	public void menuShowsTheSelectedTabAndLinksTheOthers() throws Exception {
		String html = new Page().getMenu().toHTML(new TabRequest("/Security/", "/Security/user"));
		// The selected tab's label is plain text, with the table width at 900.
		assertTrue(html, html.contains("<TD CLASS=\"usersMenuBorder\" WIDTH=\"900\" ALIGN=\"center\" VALIGN=\"middle\">Users</TD>"));
		// Each other tab is a link to /ZalnenexAdmin, the menu prefix and its id.
		assertTrue(html, html.contains("<TD CLASS=\"L2-tab-text\" WIDTH=\"900\" ALIGN=\"center\" VALIGN=\"middle\">"
				+ "<A HREF=\"/ZalnenexAdmin/Security/datasource\">Data Sources</A></TD>"));
		assertTrue(html, html.contains("<TD CLASS=\"DataSourcesMenuBorder\" WIDTH=\"900\""));
		assertTrue(html, html.contains("<IMG SRC=\"/ZalnenexAdmin/home/i/px.gif\" WIDTH=\"2\" HEIGHT=\"1\">"));

		useContext(true);
		html = new Page().getMenu().toHTML(new TabRequest("/Security/", "/Security/"));
		// With the security model on, the width is 450.
		assertTrue(html, html.contains("<TD CLASS=\"datasourcesMenuBorder\" WIDTH=\"450\""));

		useContext(false);
		TabMenu single = new TabMenu("/Security/");
		single.addTab(new Tab("user", null), false);
		html = single.toHTML(new TabRequest("/Security/", "/Security/"));
		// A single tab also gets width 900 with the security model off.
		assertTrue(html, html.contains("<TD CLASS=\"usersMenuBorder\" WIDTH=\"900\""));
	}

	@Test
	public void themeOptionsAreSortedWithTheSelectedOneMarked() {
		Page page = new Page();
		// With true, "default" comes first and the rest are sorted without regard to case, so Zeta
		// comes last. "B" selects b regardless of case.
		assertEquals("<OPTION value=\"default\">default\r\n<OPTION value=\"a\">a\r\n"
				+ "<OPTION selected value=\"b\">b\r\n<OPTION value=\"Zeta\">Zeta\r\n",
				page._buildThemeOptions("B", true, Locale.ENGLISH));
		assertEquals("<OPTION selected value=\"default\">default\r\n<OPTION value=\"a\">a\r\n"
				+ "<OPTION value=\"b\">b\r\n<OPTION value=\"Zeta\">Zeta\r\n",
				page._buildThemeOptions("default", true, Locale.ENGLISH));
		// With false, no default entry is listed, and a selected theme that is not installed is
		// added at the end, marked selected.
		assertEquals("<OPTION value=\"a\">a\r\n<OPTION value=\"b\">b\r\n<OPTION value=\"Zeta\">Zeta\r\n"
				+ "<OPTION selected value=\"gone\">gone\r\n",
				page._buildThemeOptions("gone", false, Locale.ENGLISH));
	}

	@Test
	public void controlsAreEscaped() {
		// The matching value is marked SELECTED and a Blank option is appended.
		String list = TabBase.genListControlContents(new String[] {"it's", "b"}, new String[] {"1", "2"}, "2");
		assertTrue(list, list.contains("<OPTION VALUE=\"1\">it's</OPTION><OPTION VALUE=\"2\" SELECTED>b</OPTION>"
				+ "<OPTION VALUE=\"Blank\">"));
		// In the JavaScript array, the apostrophe is escaped for a single-quoted string.
		assertTrue(list, list.contains("oL[0] = new Option('it\\'s');\r\noL[1] = new Option('b');"));
		// Null arrays still give the Blank option.
		assertTrue(TabBase.genListControlContents(null, null).contains("<OPTION VALUE=\"Blank\">"));

		StringBuffer sb = new StringBuffer();
		Page page = new Page();
		// Backslash, double quote and apostrophe are each escaped with a backslash.
		page.setValueJS(sb, "name", "a\\b\"c'");
		// A null value writes no line at all, as the expected text shows.
		page.setValueJS(sb, "none", (String) null);
		page.setValueJS(sb, "count", 3);
		// A boolean sets checked rather than value; an int is quoted like a string.
		page.setValueJS(sb, "on", true);
		page.setIndexJS(sb, "list", 2);
		assertEquals("\tdocument.server.name.value = 'a\\\\b\\\"c\\'';\r\n"
				+ "\tdocument.server.count.value = '3';\r\n"
				+ "\tdocument.server.on.checked = true;\r\n"
				+ "\tdocument.server.list.selectedIndex = 2;\r\n", sb.toString());

		// < > " ' and backslash become entities, while the &amp; in the input comes out unchanged.
		assertEquals("&lt;b a=&quot;x&#039;&#092;&quot;&gt;&amp;", TabBase.makeSafeHTMLString("<b a=\"x'\\\">&amp;"));
		// A null string gives null back rather than failing.
		assertNull(TabBase.makeSafeJSString(null));
	}
}
