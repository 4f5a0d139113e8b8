/*
 * Stand-in for the server's renderer, which is not part of this code. It knows only the names of
 * the installed themes: the folders under zalnenex/theme in the server's context.
 */
package com.zalnenex.render;

import com.zalnenex.server.Server;

import java.io.File;
import java.io.FileFilter;

import javax.servlet.ServletContext;

public class RenderManager {

	private static RenderManager renderManager = new RenderManager();

	public static RenderManager getRenderManager() {
		return renderManager;
	}

	/**
	 * The names of the installed themes; none without a server context.
	 */
	public String[] getThemeNames() {
		ServletContext context = Server.getServer().getServerContext();
		String path = (context == null) ? null : context.getRealPath("zalnenex/theme");
		File[] folders = (path == null) ? null : new File(path).listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		if (folders == null) {
			return new String[0];
		}
		String[] names = new String[folders.length];
		for (int i = 0; i < folders.length; i++) {
			names[i] = folders[i].getName();
		}
		return names;
	}
}
