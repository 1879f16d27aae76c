/*
 * Builds a queue of the tenants whose rules this server runs, then runs them. Main creates a new
 * instance each cycle and calls loadTenantResource to fill the queue for the configured serverId.
 * It then calls loadRulesForTenants, which drains the queue and passes one shared timestamp to
 * every tenant. loadTenants and getTenants fill the same queue from other queries, and every
 * loader clears it, dropping an earlier call's results.
 */
package com.minonix.RulesEngine;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Tenants {
	LoggerI log = Log5jImp.getInstance();
	/**
	 * Unbounded, so offer always adds the tenant.
	 */
	private BlockingQueue<Tenant> tenants = new LinkedBlockingQueue<Tenant>();
	
	public void loadTenants(String primary_ipServer, String secondary_ipServer){
		
		log.debug(" ** Loading tenants ** ");

		try {
			// If the driver class is missing the method returns silently and the queue is
			// unchanged.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			return;
		}
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
		if(odbc == null)
			return;

        try{ 
        	// Matches either address, and only listeners flagged rules = 1.
        	String query = "SELECT tenantid " + 
                			"FROM SCIM.sociallisteners " +
                			"WHERE (ipaddress = ? OR ipaddress = ?) AND rules = 1"; 
        	
        	odbc.CreatePrepareStatement(query);
	    	odbc.SetField(1, primary_ipServer);
	       	odbc.SetField(2, secondary_ipServer);
	       	
	       	ResultSet listenerTenants = odbc.Select();
	       	//Remove all tenants from the previous iteration
	       	tenants.clear();
	       	
        	// The queue is cleared only after the select succeeds, so a failed query leaves the
        	// previous tenants queued.
        	while(listenerTenants.next())
        	{
        		// A row that fails to read or build a Tenant is skipped silently and the loop goes
        		// on.
        		try{
        			Long ltenantId = listenerTenants.getLong("tenantid");
	        		Tenant tenant = new Tenant(ltenantId); 
	        		tenants.offer(tenant);
	        		log.debug(" ** Applying Rules for Tenants  " + ltenantId);
        		}catch(Exception ex1){}
        	}
        	
        }
		catch (SQLException e) {
        	log.exception(e, " EXCEPTION:  ** Load tenants ** ");
       	}
		finally{
			odbc.Disconnect();
    		}
       
	}
	
	/**
	 * Clears the queue first, so unlike the other loaders a driver or connection failure leaves it
	 * empty.
	 */
	public void getTenants(int serverId){
		LoggerI log;
		log = Log5jImp.getInstance();

		log.debug(" ** Loading Tenants ** ");
		
		//Remove all tenants from the previous iteration
		tenants.clear();
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e,"Tenants::getTenants - EXCEPTION drive name");
			return;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
		if(odbc == null)
			return;
		
		try{
			Long tenantId = -1L;
        	//Remove all tenants from the previous iteration
        	tenants.clear();
        	
        	String query = "SELECT tenantId " + 
        					"FROM tenant_resources " +  
        					"WHERE current_server = ? AND resource_type = ?"; 
        	log.debug("Tenants::getTenants query [%s] ", query);
        	
    		odbc.CreatePrepareStatement(query);
    		odbc.SetField(1, serverId);
    		// Keys.RULES_RESOURCE is bound as a string for resource_type.
    		odbc.SetField(2, Keys.RULES_RESOURCE);
    		ResultSet listenerTenants = odbc.Select();
    		
        	while(listenerTenants.next())
        	{
        		// Here one bad row ends the loop; the outer catch logs it, and tenants queued so
        		// far are kept.
        		tenantId = listenerTenants.getLong("tenantid");
        		Tenant tenant = new Tenant(tenantId); 
        		tenants.offer(tenant);
        		log.debug(" ** Applying Rules for Tenants  " + tenantId);
        	}
		}
		catch (Exception e) {
			log.exception(e,"Tenants::getTenant- EXCEPTION select");
		}
		finally{
			odbc.Disconnect();
    		}
	}
	
	//Loads the tenants assigned to this server from tenant_resources
	public void loadTenantResource(){
		log.debug(" ** Loading tenants from tenant_resources ** ");
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			return;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
		if(odbc == null)
			return;
		
		try{
			// The WHERE test on resources_type.type drops rows with no matching type, so the LEFT
			// JOIN acts as an inner join; any type starting with "Rule" qualifies.
			String query = "SELECT tenant_resources.tenantid AS tenantid "+
					" FROM tenant_resources" +
					" LEFT JOIN resources_type ON tenant_resources.resource_type = resources_type.id "+
					" WHERE resources_type.type LIKE 'Rule%' AND current_server = ?";
			log.debug(" Query: %s - serverid %s", query, StartupProperties.getInstance().getServerId() );
			
			odbc.CreatePrepareStatement(query);
			// Needs StartupProperties.getInstance(String) to have run first, or getInstance()
			// returns null here.
			odbc.SetField(1, StartupProperties.getInstance().getServerId());
	    	ResultSet listenerTenants = odbc.Select();
        	
        	//Remove all tenants from the previous iteration
        	tenants.clear();
        	
	    	// As in loadTenants, the queue is cleared only after the select returns.
	    	while(listenerTenants.next())
	    	{
	    		try{
	    			Long ltenantId = listenerTenants.getLong("tenantid");
	        		Tenant tenant = new Tenant(ltenantId); 
	        		tenants.offer(tenant);
	        		log.debug(" ** Will apply rules on Tenant " + ltenantId);
	    		}catch (Exception e) {}
	    	}	
		}catch (SQLException e) {
        	log.exception(e, " EXCEPTION:  ** loadTenantResource() ** ");
       	}
		finally{
			odbc.Disconnect();
    	}
	}

	public void loadRulesForTenants(){
		// Seconds since the epoch, taken once so every tenant in this pass gets the same value.
		Long runtime = System.currentTimeMillis() / 1000;
		try {
			Tenant tent = null;
        	// poll waits up to one second and a null result is skipped. Any exception, including
        	// one from a tenant's rules, is swallowed and ends the pass with the remaining tenants
        	// still queued.
        	while(!tenants.isEmpty()){
        		tent = tenants.poll(1, TimeUnit.SECONDS);
        		if(tent != null)
        			tent.runRules(runtime);
        	}
		}catch (Exception e){}
	}
}
