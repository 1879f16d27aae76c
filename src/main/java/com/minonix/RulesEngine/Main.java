/*
 * Starts the rules engine. It sets up logging, loads the MySQL driver and the startup properties,
 * and hands the database settings to the tenant access manager. Then every 30 seconds it reloads
 * this server's tenants and runs their rules. Any exception ends the loop, and with it the
 * program.
 */
package com.minonix.RulesEngine;

import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import org.apache.log4j.PropertyConfigurator;

public class Main {
	static LoggerI log = Log5jImp.getInstance();
	public final static void main(String[] args) {
		try{
			//load  properties
			PropertyConfigurator.configure("../config/log4jRules.properties");
			log.debug(" ** ** ** ** ** START RulesEngine v9 ** ** ** ** ** ");
			Class.forName("com.mysql.jdbc.Driver");
			
	        StartupProperties properties = StartupProperties.getInstance("../config/rules.properties");
	        
			TenantAccessManager.getInstance().setLocation(properties.getLocation());
			TenantAccessManager.getInstance().setConfigDataSourceInformation(properties.getPrimary_connection(), properties.getSecondary_connection(), 
					properties.getPrimary_user(), properties.getPrimary_password());
			TenantAccessManager.getInstance().start();
			// Waits ten seconds after starting the access manager before loadSCCconfig queries the
			// config table.
			Thread.sleep(10000);
			properties.loadSCCconfig();
			int sleepTime = 30;
			Tenants tenantsObj;
			
			while(true){
					// A fresh Tenants object on each pass, so no queued tenant carries over
					// between cycles.
					tenantsObj = new Tenants();
					tenantsObj.loadTenantResource();
					tenantsObj.loadRulesForTenants();
					Thread.sleep(sleepTime*1000);
			}
			
		}
		catch(Exception ex){
			log.exception(ex, "Error in Main", "Exception in main function");
		}
		

	}

}
