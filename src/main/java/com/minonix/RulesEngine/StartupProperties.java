/*
 * Reads the startup settings from a properties file into one process-wide instance. Main creates
 * it with a file path, and other code reads it through the no-argument getInstance, which returns
 * null until then. loadSCCconfig fills accessPath later from the sccconfig table when the file
 * left it empty. It gets its connection from TenantAccessManager, so that manager must already be
 * configured and started.
 */
package com.minonix.RulesEngine;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class StartupProperties {
    
    private String primary_connection;
 	private String primary_user;
 	private String primary_password;
 	private String secondary_connection; 
 	private String secondary_user;
 	private String secondary_password;
 	private int serverId;
 	private String location;
 	private String accessPath;

	/**
	 * Set by the first getInstance(String) call and returned unchanged by every later call.
	 */
	private static StartupProperties cInstance = null;
	
	/**
	 * Returns null until getInstance(String) has created the instance.
	 */
	public static StartupProperties getInstance()
	{
		return cInstance;
	}

    /**
     * Only the first call reads a file; later calls return the existing instance whatever path
     * they pass.
     */
    public static StartupProperties getInstance(String propertiesFile)
    {
        if(cInstance == null)
        {
            cInstance = new StartupProperties(propertiesFile);
        }
        return cInstance;
    }
    
    public int getServerId() {
		return serverId;
	}

	public void setServerId(int server_id) {
		this.serverId = server_id;
	}

	public StartupProperties(String propertiesFileName)
    {
        
    	LoggerI log = Log5jImp.getInstance();
    	
        try
        {
        	log.debug("StartupProperties:: Loading file [%s]", propertiesFileName);
        	
        	Properties props = new Properties();
        	// try-with-resources closes the file stream whether or not load succeeds.
        	try (FileInputStream props_file = new FileInputStream(propertiesFileName)) {
				props.load(props_file);
        	}
			
 			this.primary_connection 		= props.getProperty("primary_connection");
 			this.primary_user 				= props.getProperty("primary_user");
 			this.primary_password 			= props.getProperty("primary_password");
			this.secondary_connection 		= props.getProperty("secondary_connection");
			this.secondary_user 			= props.getProperty("secondary_user");
			this.secondary_password 		= props.getProperty("secondary_password");
			// A missing or non-numeric serverId makes parseInt throw NumberFormatException, which
			// the IOException catch below does not handle, so it leaves the constructor. Other
			// missing keys just leave their fields null.
			this.serverId 					= Integer.parseInt(props.getProperty("serverId"));
			this.location 					= props.getProperty("location");
			this.accessPath 				= props.getProperty("accessPath");
			
			log.debug("StartupProperties:: serverId  [%s]", this.serverId);
			log.debug("StartupProperties:: location  [%s]", this.location);
			log.debug("StartupProperties:: primary_connection   [%s]", this.primary_connection);
			log.debug("StartupProperties:: primary_user \t    [%s]", this.primary_user);
			log.debug("StartupProperties:: secondary_connection [%s]", this.secondary_connection);
			log.debug("StartupProperties:: secondary_user \t    [%s]", this.secondary_user);
			log.debug("StartupProperties:: accessPath \t[%s]", this.accessPath);
			
        }
        catch (IOException e) {
			// A missing or unreadable file is only logged; the instance is still built, with null
			// strings and serverId 0.
			log.exception(e,"EXCEPTION: StartupProperties ");
		}
        
        
    }
    
    
    public void loadSCCconfig(){
		LoggerI log;
		log = Log5jImp.getInstance();
		
		log.debug("********  Load SCC System config Information ************"); 
		// A read connection for tenant id -1L; on null the method returns before the try, so the
		// finally never calls Disconnect on null.
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
		if(odbc == null){
			log.debug("loadSCCconfig:: ERROR No Connection Available");
			return;
		}
		
		try{
			String sqlStmt = "SELECT ftpPath FROM sccconfig";
			
			odbc.CreatePrepareStatement(sqlStmt);
			ResultSet rs = odbc.Select();
			// Only the first row is read, and a non-empty accessPath from the properties file
			// takes precedence over the table value.
			if(rs.next()){
				if(accessPath == null || accessPath.length() <= 0){
					this.accessPath = rs.getString("ftpPath");
				}
				log.debug("StartupProperties:: FTPpath \t\t\t[%s]", this.accessPath);
			} 
			else
				log.debug("loadSCCconfig:: ERROR No Server with  id[%d] found",serverId);
		}
		catch (SQLException e) {
			log.exception(e,"EXCEPTION: loadSCCconfig");
		}
		finally{
			// Releases the connection after both success and SQLException.
			odbc.Disconnect();
		}
		
	}

	public String getLocation() {
		return location;
	}

	
	public String getAccessPath() {
		return accessPath;
	}

	
	public final String getPrimary_connection() {
		return primary_connection;
	}

	public final void setPrimary_connection(String primary_connection) {
		this.primary_connection = primary_connection;
	}

	public final String getPrimary_user() {
		return primary_user;
	}

	public final void setPrimary_user(String primary_user) {
		this.primary_user = primary_user;
	}

	public final String getPrimary_password() {
		return primary_password;
	}

	public final void setPrimary_password(String primary_password) {
		this.primary_password = primary_password;
	}

	public final String getSecondary_connection() {
		return secondary_connection;
	}

	public final void setSecondary_connection(String secondary_connection) {
		this.secondary_connection = secondary_connection;
	}

	public final String getSecondary_user() {
		return secondary_user;
	}

	public final void setSecondary_user(String secondary_user) {
		this.secondary_user = secondary_user;
	}

	public final String getSecondary_password() {
		return secondary_password;
	}

	public final void setSecondary_password(String secondary_password) {
		this.secondary_password = secondary_password;
	}
	
}
