/*
 * Holds one tenant's database location and builds that tenant's own connection pool as soon as it
 * is constructed. It then reads disposition rows from that database into a map the caller
 * supplies. Five9DataManager creates it once host, port and schema are known, caches it, and calls
 * loadVCCDispositions on it. Each load opens a connection from the pool and disconnects it in a
 * finally block.
 */
package com.minonix.RulesEngine;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Map;

public class Five9TenantData
{
	static LoggerI log = Log5jImp.getInstance();
	private Long domainId;
	private Long accountId;
	private String dbName;
	private String dbHostName;
	private int dbPort;
	ODBCDataSource odbcDataSource;

	public Five9TenantData(Long domainId, Long accountId, String dbHostName, String dbName, int dbPort)
	{
		this.domainId = domainId;
		this.accountId = accountId;
		this.dbHostName = dbHostName;
		this.dbName = dbName;
		this.dbPort = dbPort;
		odbcDataSource=null;

		// Create DataSource Pool
		createDataSourcePool();
	}

	private void createDataSourcePool()
	{
		odbcDataSource = new ODBCDataSource();
		String lvConnection = "jdbc:mysql://" + dbHostName + ":" + dbPort + "/" + dbName;
		// One pool entry at index 1. It uses the same user and password as the main database's
		// primary access, with a first sizing argument of 10 instead of the main pool's 100.
		DatabaseAccess lvDatabaseAccess1 = new DatabaseAccess(1, lvConnection, StartupProperties.getInstance().getFive9_primary_user(), StartupProperties.getInstance().getFive9_primary_password(),10,5,5,30000,5,180000);
		lvDatabaseAccess1.setServerTimezone(StartupProperties.getInstance().getServerTimeZone());
		lvDatabaseAccess1.setUseUnicode(StartupProperties.getInstance().getUseUnicode());
		lvDatabaseAccess1.setCharacterEncoding(StartupProperties.getInstance().getCharacterEncoding());
		odbcDataSource.createDataSource(lvDatabaseAccess1, 1);
	}	

	void loadVCCDispositions(Long tenantId, Map<String, Disposition> vccDispositions)
	{
		log.debug("Five9TenantData::loadVCCDispositions() loading dispositions for tenantId[%d]",tenantId);

		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "Five9TenantData::loadVCCDispositions() - EXCEPTION drive name");
			return;
		}

		if (odbcDataSource == null)
		{
			log.debug("Five9TenantData::loadVCCDispositions() tenantId[%d] No Datasource found",tenantId);
			return;
		}

		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToDataSource(odbcDataSource)) {
			log.debug ("Five9TenantData::loadVCCDispositions() ERROR Connecting to Five9 CUSTDB");
			return;
		}

		try
		{
			// The flags column keeps only bit 38, so it is 0 when that bit is clear and nonzero
			// when it is set.
			String query = "SELECT system_result as dispositionId, name,flags & (1<<38) as flags FROM pd_disposition WHERE partition_fk IS NOT NULL";
			odbcAccess.CreatePrepareStatement(query);
			ResultSet r = odbcAccess.Select();

			long flags;

			while (r.next())
			{
				try
				{
					Disposition lvDisposition = new Disposition();
					lvDisposition.setId(r.getLong("dispositionId"));
					lvDisposition.setName(r.getString("name"));
					flags = r.getLong("flags");

					// isClose becomes 1 when bit 38 is clear and 0 when it is set.
					lvDisposition.setIsClose(flags == 0x0?1:0);
					lvDisposition.setUnifiedDisposition(true);

					// Keyed by name, so a later row with the same name replaces an earlier one. A
					// row that throws is logged and skipped, and the loop continues.
					vccDispositions.put(lvDisposition.getName(), lvDisposition);
				}
				catch (Exception e)
				{
					log.exception(e," EXCEPTION: Load VCC Tenant Dispositions 1 ");
				}	
			}
		}
		catch(Exception e)
		{
			log.exception(e,"Five9TenantData::loadVCCDispositions() EXCEPTION insert");
		}
		finally
		{
			odbcAccess.Disconnect();
		}	
	}
}
