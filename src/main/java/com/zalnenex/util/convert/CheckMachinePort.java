/*
 * Finds a server's port and checks whether the server is accepting connections on a host. The
 * caller can pass the port directly. Otherwise the port is the TelnetConsolePort entry in an
 * instance directory's Server.properties, with server.copy in the same directory as the fallback.
 * If no instance name is given, the first subdirectory of the root that holds Server.properties is
 * used, in the order File.list returns. Each file-based constructor sets fileRoot and instance
 * before readPort, which needs both.
 */
package com.zalnenex.util.convert;

import com.zalnenex.util.PropertyMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class CheckMachinePort {
	
	/**
	 * Stays 0 until a constructor sets it.
	 */
	private int port = 0;
	private String host = null;
	private String fileRoot = null;
	private String instance = null;
	private String propertyDir = null;
	
	/**
	 * Reads the port from the given instance directory.
	 *
	 * @param path Root path containing the instance directory
	 * @param instance Name of the directory holding Server.properties
	 */
	
	public CheckMachinePort(String host, String path, String instance) throws Exception{
		this.host = host;
		if (path.endsWith(File.separator)) {
			this.fileRoot = path;
		} else {
			this.fileRoot = path + File.separator;
		}
		this.instance = instance;
		readPort();
	}
	
	/**
	 * Searches the root path for the first instance directory holding Server.properties.
	 * @param path Root path for searching for instance directories
	 */
	public CheckMachinePort(String host, String path) throws Exception{
		this.host = host;
		if (path.endsWith(File.separator)) {
			this.fileRoot = path;
		} else {
			this.fileRoot = path + File.separator;
		}
		findInstance();
		readPort();
	}
	/**
	 * Reads no files, so fileRoot, instance and propertyDir stay null.
	 */
	public CheckMachinePort(String host, int port) throws Exception{
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Subdirectories are collected in a first pass and then probed for Server.properties in a
	 * second, stopping at the first match. Throws if no subdirectory has the file.
	 */
	private void findInstance() throws Exception{
		boolean propertyFound = false;
		File objDir = new File(this.fileRoot);
		Vector instanceVec = new Vector(3);
		
		String files[] = objDir.list();
		for (int i=0; i<files.length; i++){
			
			String filePath = this.fileRoot + files[i];
			File objFile = new File(filePath);
			if (objFile.exists() && objFile.isDirectory()){
				instanceVec.addElement(files[i]);
			}
		}
		
		Enumeration theElements = instanceVec.elements();
		while (theElements.hasMoreElements()) {
            String name = (String) theElements.nextElement();
			String propertyFile = this.fileRoot+ name + File.separator + "Server.properties";
			File objFile = new File(propertyFile);
			if (objFile.exists()) {
				propertyFound = true;
				this.instance = name;
				break;
			}
		}
		
		if (!propertyFound)
			throw new Exception("Could not find a directory containing file Server.properties");
	}
	
	private void readPort() throws Exception{

		if (!this.fileRoot.endsWith(File.separator)){
			this.fileRoot = this.fileRoot + File.separator;
		}
		this.propertyDir =  this.fileRoot + this.instance;
		int port = 0;
		String propertyFile = this.propertyDir+File.separator+"Server.properties";
		// Any failure with Server.properties moves on to server.copy. This includes a missing
		// file, a missing key or a non-integer value. If the copy fails too, the original causes
		// are dropped for one generic message.
		try{
			port = getPortFromPropertyFile(propertyFile);
		}catch (Exception e){
			// fall back to the backup copy of the property file
			propertyFile = this.propertyDir+File.separator+"server.copy";
			try{
				port = getPortFromPropertyFile(propertyFile);
			}catch(Exception e1){
				throw new Exception("Could not find TelnetConsolePort number");
			}
		}
		
		this.port = port;
		
	}
	
	
	private void readPropertyMap(File theFile, PropertyMap theMap) throws FileNotFoundException, IOException{
		FileInputStream objFile = new FileInputStream(theFile);
		// The finally block closes the stream even when parsing throws.
		try {
			theMap.readFromStream(objFile);
		} finally {
			objFile.close();
		}
	}
	
	private int getPortFromPropertyFile(String thePropertyFile) throws Exception{
		File objFile = new File (thePropertyFile);
		PropertyMap thePropertyMap = new PropertyMap();
		if (!objFile.exists()){
			throw new Exception("Cannot find file: " + thePropertyFile);
	    }
	
		readPropertyMap(objFile, thePropertyMap);
		String retPort = thePropertyMap.get("TelnetConsolePort");		
		if (retPort== null){
			throw new Exception("TelnetConsolePort not found in Property file");
		}
		
		// A non-integer value throws NumberFormatException, which readPort treats like a missing
		// file.
		return new Integer(retPort).intValue();		
	}
	
	public int getPortNumber(){
		return this.port;
	}	
	
	/**
	 * Returns true only if a TCP connection to host and port succeeds. Any exception while
	 * connecting gives false. A failed close is ignored because the connection was already made.
	 */
	public boolean isServerRunning(){
    	try {
	   		Socket s = new Socket(this.host, this.port);
	   		try {
	   			s.close();
			} catch (Exception e) {
				// Do nothing  
			}
	   		return true;
	   	}catch (Exception sockEx){
    		return false;
	   	}
    }
	
	

}
