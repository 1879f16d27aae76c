/*
 * Checks which tenants a Tenants round runs. Before each test, three tenants are set up, each with
 * one taggable item. A test then fills tenant_resources or sociallisteners, loads tenants with one
 * of the Tenants loaders, and calls loadRulesForTenants. The tenant ids in automatedrules show
 * which tenants ran.
 */
package com.minonix.RulesEngine;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class TenantsTest extends RulesDatabase {
	/**
	 * Tenants 1 to 3, each with a profile whose rules file tags its one item.
	 */
	@Before
	public void threeTenants() throws Exception {
		// Tenant n gets profile 10n and item 100n, so tenant 2 has profile 20 and item 200.
		for (long tenant = 1; tenant <= 3; tenant++) {
			profile(tenant, tenant * 10, "rules.drl", null);
			item(tenant * 100, tenant, tenant * 10, "", 60);
		}
	}

	private List<Object> tenantsRun() throws Exception {
		return column("SELECT DISTINCT tenantId FROM automatedrules ORDER BY tenantId");
	}

	@Test
	public void roundRunsThisServersTenantsWithARulesResource() throws Exception {
		sql("INSERT INTO resources_type (id, type) VALUES (1, 'Rules'), (2, 'Listener')");
		// Only tenant 1 both has the 'Rules' type and sits on server 1. Tenant 2 has the listener
		// type, and tenant 3 is on server 2.
		sql("INSERT INTO tenant_resources (tenantId, resource_type, current_server) VALUES (1, 1, 1), (2, 2, 1), (3, 1, 2)");

		Tenants tenants = new Tenants();
		tenants.loadTenantResource();
		tenants.loadRulesForTenants();

		assertEquals(Arrays.asList(1L), tenantsRun());
	}

	@Test
	public void serverAndListenerLoadersPickTheirTenants() throws Exception {
		// For server 1, only tenant 1 has the rules resource: tenant 2 is on server 2 and tenant 3
		// has another type.
		sql("INSERT INTO tenant_resources (tenantId, resource_type, current_server) VALUES (1, ?, 1), (2, ?, 2), (3, 17, 1)",
				Keys.RULES_RESOURCE, Keys.RULES_RESOURCE);
		Tenants tenants = new Tenants();
		tenants.getTenants(1);
		tenants.loadRulesForTenants();
		assertEquals(Arrays.asList(1L), tenantsRun());

		// Clears the first pass's rows so the next assertion sees only the listener loader's
		// tenants.
		sql("DELETE FROM automatedrules");
		String address = Utilities.getIpAddress()[0].getHostAddress();
		// Only tenant 2 both has this host's address and has rules set to 1.
		sql("INSERT INTO sociallisteners (tenantid, ipaddress, rules) VALUES (1, 'elsewhere', 1), (2, ?, 1), (3, ?, 0)",
				address, address);
		tenants.loadTenants(address, address);
		tenants.loadRulesForTenants();
		assertEquals(Arrays.asList(2L), tenantsRun());
	}
}
