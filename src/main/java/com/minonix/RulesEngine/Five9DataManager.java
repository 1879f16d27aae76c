/*
 * Finds which database server and schema hold a tenant's data by querying a shared main database,
 * caches that location per tenant id, and uses it to load the tenant's dispositions. The singleton
 * constructor builds the main data source from two DatabaseAccess entries read from startup
 * properties. loadVCCDispositions calls getFive9TenantData, which returns a cached Five9TenantData
 * or, under a static lock, runs loadFive9TenantDatasourceInformation to fill the cache. That
 * method tries a location-aware query first and a simpler query second. Failures are logged and
 * leave no cache entry, so the next call for the same tenant tries the load again.
 */
package com.minonix.RulesEngine;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Five9DataManager
{
	static LoggerI log = Log5jImp.getInstance();
	/**
	 * Used as the shift amount in the WHERE clause of both tenant queries, so changing it changes
	 * which bits of extents.flags are tested.
	 */
	public static final int ACTION_TRANSFER_TO_GROUP=41;
	public static final int ACTION_TRANSFER_TO_AGENT=42;

	/**
	 * Keyed by tenant id. An entry is added only when a query row yields a usable host and port,
	 * and nothing here removes entries.
	 */
	private Map<Long,Five9TenantData> mMapOfConnection;
	private ODBCDataSource mFive9MainDBDataSource=null;
	/**
	 * Static, so loads for all tenants run one at a time, not just repeated loads of the same
	 * tenant.
	 */
	private static final Object VCCDB_LOCK = new Object();

	/**
	 * The JVM creates INSTANCE when getInstance first touches this holder class, and class
	 * initialization makes that creation happen once even across threads.
	 */
	private static class SingletonHolder
	{
		public static final Five9DataManager INSTANCE = new Five9DataManager();
	}

	public static Five9DataManager getInstance()
	{
		return Five9DataManager.SingletonHolder.INSTANCE;
	}
	
	private Five9DataManager()
	{	
		try
		{
			mMapOfConnection = new ConcurrentHashMap<Long,Five9TenantData>();
			mFive9MainDBDataSource = new ODBCDataSource();
			log.debug("Five9DataManager::Five9DataManager - lvDatabaseAccess1 [%s:%s/%s]",StartupProperties.getInstance().getFive9_primary_connection(), StartupProperties.getInstance().getFive9_primary_user(), "****");
			// The id passed here (1 or 2) matches the index given to createDataSource for the same
			// access object below.
			DatabaseAccess lvDatabaseAccess1 = new DatabaseAccess(1, StartupProperties.getInstance().getFive9_primary_connection(), StartupProperties.getInstance().getFive9_primary_user(), StartupProperties.getInstance().getFive9_primary_password(),100,5,5,30000,5,180000);
			log.debug("Five9DataManager::Five9DataManager - lvDatabaseAccess2 [%s:%s/%s]",StartupProperties.getInstance().getFive9_secondary_connection(), StartupProperties.getInstance().getFive9_secondary_user(), "****");
			DatabaseAccess lvDatabaseAccess2 = new DatabaseAccess(2, StartupProperties.getInstance().getFive9_secondary_connection(), StartupProperties.getInstance().getFive9_secondary_user(), StartupProperties.getInstance().getFive9_secondary_password(),100,5,5,30000,5,180000);
			log.debug("Five9DataManager::Five9DataManager - createDataSource for lvDatabaseAccess1");
			mFive9MainDBDataSource.createDataSource(lvDatabaseAccess1, 1);
			log.debug("Five9DataManager::Five9DataManager - createDataSource for lvDatabaseAccess2");
			mFive9MainDBDataSource.createDataSource(lvDatabaseAccess2, 2);
			log.debug("Five9DataManager::Five9DataManager - done");
		}
		catch(Exception e)
		{
			log.exception(e, "Five9DataManager::Five9DataManager() - Exception");
		}
	}


	/**
	 * Looks up the tenant by domain name and caches a Five9TenantData under tenantId. It returns
	 * without caching when the driver is missing, there is no data source, the connect fails, no
	 * row matches, or the row lacks a host, port or schema.
	 */
	private void loadFive9TenantDatasourceInformation(Long tenantId, String tenantName)
	{		
		log.debug(String.format("Five9DataManager::loadFive9TenantDatasourceInformation tenantId[%s] tenantName[%s]  ", tenantId.toString(),tenantName));

		try
		{
			// Loads the MySQL driver class by name. If the class is missing, the load is
			// abandoned.
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "Five9DataManager::loadFive9TenantDatasourceInformation - EXCEPTION drive name");
			return;
		}

		if (mFive9MainDBDataSource == null)
		{
			log.debug(String.format("Five9DataManager::loadFive9TenantDatasourceInformation tenantId[%s] No Datasource found",tenantId.toString()));
			return;
		}

		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToDataSource(mFive9MainDBDataSource))
			return;

		// Used inside both CASE blocks. The tenant's primary server is chosen when p.ds_name
		// contains the location, otherwise the backup server when its data_source name does, and
		// otherwise NULL. For example, location "east" with ds_name "db-east-1" picks dbs.host and
		// dbs.port.
		String location = StartupProperties.getInstance().getLocation();
		log.debug(String.format(" ServerLocation %s",location));

		String lvQuery="";
		try
		{
			ResultSet r;

			// 7 << 41 sets bits 41, 42 and 43. A row matches only if the account's extents.flags
			// has at least one of them set and d.name equals the tenantName bound as parameter 1.
			lvQuery = 	"SELECT " +
					"  p.id 		AS partitionId, " + 
					"  p.account_fk, " + 
					"   d.name 		AS domain_name, " + 
					"   d.id 		AS domain_fk, " + 
					"   p.db_name 	AS db_name, " +
					"  CASE " +
					"   WHEN p.ds_name like 	CONCAT('%" +location+"%') then dbs.host " +
					"  WHEN ds_bk.name like 	CONCAT('%" +location+"%') then db_bk.host " +	
					"   ELSE NULL " +
					"  END 			AS db_server_host, " + 
					"  CASE " + 
					"   WHEN p.ds_name like 	CONCAT('%" +location+"%') then dbs.port " +
					"   WHEN ds_bk.name like 	CONCAT('%" +location+"%') then db_bk.port " +
					"   ELSE NULL " +
					"  END 			AS db_server_port " +

					" FROM " + 
					"   tenant p " +
					"   INNER JOIN " + 
					"   account a ON a.id = p.account_fk " + 
					"     INNER JOIN " + 
					"   partition_domains pd ON pd.partition_fk = p.id " + 
					"    INNER JOIN " + 
					"    domain d ON d.id = pd.domain_fk " +  
					"   INNER JOIN " + 
					"    domain_host dh ON dh.id = d.domain_host_fk " + 
					"   LEFT JOIN " + 
					"    domain_host dh_bk ON dh_bk.id = d.bkp_domain_host_fk " +  
					"   INNER JOIN " + 
					"   data_source ds ON ds.name = p.ds_name " + 
					"  LEFT JOIN " + 
					"   data_source ds_slave ON ds_slave.name = CONCAT('Rep', p.ds_name) " + 
					"   LEFT JOIN " + 
					"   db_server dbs ON dbs.id = ds.primary_db_server_fk " + 
					"   LEFT JOIN " + 
					"   db_server dbs_slave ON dbs_slave.id = ds_slave.primary_db_server_fk " +
					"   LEFT JOIN " + 
					"   primary_db_server pds ON pds.db_server_fk = dbs.id " +

					"   LEFT JOIN " + 
					"   db_server db_bk ON db_bk.id = pds.backup_db_server_fk " +
					"   LEFT JOIN " + 
					"   data_source ds_bk ON db_bk.id = ds_bk.primary_db_server_fk " +
					"   LEFT JOIN " + 
					"   data_source ds_slave_bk ON ds_slave_bk.name = CONCAT('Rep', ds_bk.name) " + 
					"   LEFT JOIN " + 
					"   db_server dbs_slave_bk ON dbs_slave_bk.id = ds_slave_bk.primary_db_server_fk " +

					"   INNER JOIN " + 
					"   host h ON dh.host_fk = h.id " + 
					"   INNER JOIN " + 
					"   provider v ON v.id = h.provider_fk " +  
					"INNER JOIN " +
					"   extents on extents.account_fk=a.id " +

					" WHERE " + 
					"   extents.flags & ( 7 << " + ACTION_TRANSFER_TO_GROUP+ ") > 0 AND  d.name = ?" ;

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantName);
			r = odbcAccess.Select();

			boolean success=false;

			// Only the first returned row is read, even if the joins produce several rows for the
			// same domain name.
			if(r.next())			
				try {
					long domain =  r.getLong("domain_fk");
					long account =  r.getLong("account_fk");
					String host = r.getString("db_server_host");
					String db_name = r.getString("db_name");
					// getInt gives 0 for SQL NULL, so the port > 0 check also rejects a NULL port
					// from the ELSE branch.
					int port = r.getInt("db_server_port");

					// A NULL host here means neither location CASE matched, which sends control to
					// the fallback query.
					if(domain > 0 && host!=null&&db_name!=null&&port > 0) {
						success = true;
						Five9TenantData lvFive9TenantData = new Five9TenantData(domain, account, host,  db_name, port);
						mMapOfConnection.put(tenantId, lvFive9TenantData);
					}
				}catch(Exception e) {
					log.exception(e, "EXCEPTION reading from VCC with the new query - query in VCC: " + lvQuery);
				}

			// no usable row from the location-aware query, fall back to the older query
			if(! success ) {
				log.debug(" OLD WAY. THIS ENV IS NOT PRODUCTION?");

				// This query makes no location choice. It takes the primary db_server of the
				// tenant's data source through left joins, so host and port can still come back
				// NULL. The contact email is selected but not read.
				lvQuery = " SELECT " +
						"  db_server.host as db_server_host, " +
						"  db_server.port as db_server_port,  " +
						"  p.db_name,  " +
						"  p.id as partition_fk, " +
						"  p.account_fk,	 " +
						"  domain.id as domain_fk, " +
						"  domain.name as domain_name, " +
						" contact.email " +

						" FROM tenant p " +
						"  inner join account on p.account_fk=account.id " +
						"   inner join extents on extents.account_fk=account.id " +
						"   inner join partition_domains on partition_domains.partition_fk=p.id" +
						"  inner join domain on partition_domains.domain_fk=domain.id " +
						"  left join contact on contact.id=account.contact_fk " +
						"  left join domain_host on domain.domain_host_fk=domain_host.id " +
						"  left join data_source on data_source.name=p.ds_name " +
						"  left join db_server on data_source.primary_db_server_fk=db_server.id " +
						"  WHERE extents.flags & ( 7 << " + ACTION_TRANSFER_TO_GROUP +
						") > 0 AND  domain.name = ? ";

				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, tenantName);
				r = odbcAccess.Select();

				if (r.next())
					try {
						// As with the first query, a row with no host or port gets no pool and is not
						// cached, so a later call loads the tenant again.
						String host = r.getString("db_server_host");
						int port = r.getInt("db_server_port");
						if (host != null && port > 0) {
							Five9TenantData lvFive9TenantData = new Five9TenantData(r.getLong("domain_fk"), r.getLong("account_fk"), host, r.getString("db_name"), port);
							mMapOfConnection.put(tenantId, lvFive9TenantData);
						}
					}catch(Exception e) {
						log.exception(e, "EXCEPTION reading from VCC OLD WAY - query in VCC: " + lvQuery);
					}
			}
		}
		catch(Exception e)
		{
			log.exception(e, "Five9DataManager::loadFive9TenantDatasourceInformation EXCEPTION select - query in VCC: " +lvQuery);
		}
		finally
		{
			// Runs on every path after a successful connect, including when both queries cache
			// nothing.
			odbcAccess.Disconnect();
		}
	}

	public  ODBCDataSource getFive9ODBCDataSource(Long tenantId)
	{
		// the main data source is used for every tenant
		return mFive9MainDBDataSource;
	}
	
	
	/**
	 * Double-checked loading. The lock-free get serves cached tenants. Inside the lock,
	 * containsKey is checked again so that threads waiting on the same tenant do not each
	 * re-query. After a failed load it logs an error and returns null.
	 */
	private Five9TenantData getFive9TenantData(String tenantName, Long tenantId)
	{
		try
		{
			Five9TenantData lvFive9TenantData=mMapOfConnection.get(tenantId);
			if (lvFive9TenantData==null)
			{	
				synchronized( VCCDB_LOCK )
				{
					if (!mMapOfConnection.containsKey(tenantId))
					{
						loadFive9TenantDatasourceInformation(tenantId, tenantName);
					}
				}
			}
			lvFive9TenantData=mMapOfConnection.get(tenantId);
			
			if (lvFive9TenantData != null) 
				return lvFive9TenantData;
			else 
			{
				log.error(String.format("Five9DataManager::getFive9TenantData Tenant Datasource not found tenantId[%s] tenantName[%s]",tenantId.toString(),tenantName));
				return null;
			}
			
		}
		catch(Exception e)
		{
			log.exception(e,"EXCEPTION:: getFive9TenantData");
			return null;
		}
	}

	/**
	 * The caller's map is filled in place by Five9TenantData. If the tenant cannot be resolved,
	 * the map is left untouched.
	 */
	public void loadVCCDispositions(String tenantName,Long tenantId, Map<String, Disposition> vccDispositions)
	{
		log.debug(String.format("Five9DataManager::loadVCCDispositions() loading connectors for tenantName[%s] tenantId[%d]",tenantName, tenantId));
		try
		{
			Five9TenantData lvFive9TenantData = getFive9TenantData(tenantName, tenantId);
			if (lvFive9TenantData == null) 
			{
				log.debug("Five9DataManager::loadVCCDispositions() reteive tenant data failed");
				return;
			}
			lvFive9TenantData.loadVCCDispositions(tenantId, vccDispositions);
		}

		catch(Exception e)
		{
			log.exception(e,"Five9DataManager::loadVCCDispositions() EXCEPTION insert");
		}
	}



	/**
	 * Repeats the driver, data source and connect checks of the tenant load. It returns a
	 * connected ODBCAccess that the caller must disconnect, or null on any failure.
	 */
	private ODBCAccess getMainDBAccess()
	{
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "Five9DataManager: EXCEPTION driver name");
			return null;
		}

		if (mFive9MainDBDataSource == null)
		{
			log.error("Five9DataManager: No Datasource found");
			return null;
		}
		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToDataSource(mFive9MainDBDataSource))
			return null;
		else
			return odbcAccess;
	}

}
