/*
 * Runs Tenant.runRules over profiles, items, dispositions and attributes set up in the test
 * database, then checks what the run wrote. It looks at socialitems, itemsdispositions,
 * socialitemstags, itemsAttributes, automatedrules and agentnextaction. The cases cover deleted
 * profiles, rules file names that count as unset, the age and answered limits, a second run within
 * the hour, and a rules file that fails to parse.
 */
package com.minonix.RulesEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class TenantTest extends RulesDatabase {

	@Test
	public void runsLiveProfilesWithFileNamesAndFindsAttributesWhateverTheirCase() throws Exception {
		profile(1, 10, "rules.drl", null);
		item(100, 1, 10, "attribute", 60);
		profile(1, 11, "rules.drl", null);
		// A deletionTime marks profile 11 as deleted, so its item 110 must not be tagged.
		sql("UPDATE profiles SET deletionTime = 5 WHERE id = 11");
		item(110, 1, 11, "", 60);
		// x.drl tags every item, but its name is too short to count as set.
		profile(1, 12, "x.drl", "x.drl");
		item(120, 1, 12, "", 60);
		// An attribute with no values yet does not keep the tenant from loading.
		sql("INSERT INTO attributes (attId, tenantId, name) VALUES (3, 1, 'Topic'), (4, 1, 'Empty')");
		sql("INSERT INTO attributesvalues (attvalueId, attId, attributevalue) VALUES (31, 3, 'Billing')");

		new Tenant(1L).runRules(NOW);

		// Only item 100 is tagged, because profile 11 is deleted and profile 12's file names count
		// as unset.
		assertEquals(Arrays.asList(100L), taggedItems());
		assertEquals(Arrays.asList(31L), column("SELECT attributeValue FROM itemsAttributes WHERE itemId = 100 AND attributeId = 3"));
	}

	@Test
	public void rulesPassWritesWhatTheRulesDecidedForTheItemsThatFired() throws Exception {
		profile(1, 10, "rules.drl", null);
		// The isClose values 1, 0 and 2 cover the three cases: close, reopen, and reopen that also
		// clears workedById.
		sql("INSERT INTO dispositions (id, tenantId, disposition, isClose) VALUES (1, 1, 'Done', 1), (2, 1, 'Open', 0), (3, 1, 'Escalated', 2)");
		sql("INSERT INTO attributes (attId, tenantId, name) VALUES (3, 1, 'Topic')");
		sql("INSERT INTO attributesvalues (attvalueId, attId, attributevalue) VALUES (31, 3, 'Billing'), (32, 3, 'Shipping')");
		String[] titles = { "close", "reopen", "escalate", "spam", "attribute", "urgent", "close", "close", "unknown" };
		for (int i = 0; i < titles.length; i++)
			item(i + 1, 1, 10, titles[i], 60);
		// Every item starts with resDate 5 and workedById 9, so the expected rows show exactly
		// what each disposition changed.
		sql("UPDATE socialitems SET resDate = 5, workedById = 9");
		sql("UPDATE socialitems SET wasResponded = 1 WHERE id = 7");
		sql("UPDATE socialitems SET startTime = ? WHERE id = 8", NOW - 6 * 24 * 3600);
		// Item 5 starts with value 32 of attribute 3, and the run replaces it with 31, so one row
		// remains.
		sql("INSERT INTO itemsAttributes (itemId, attributeId, attributeValue) VALUES (5, 3, 32)");
		File audit = new File("rulesLog.log");
		audit.delete();

		new Tenant(1L).runRules(NOW);

		// Items 7 (answered) and 8 (older than 5 days) are left alone; item 9 names an unknown
		// disposition and attribute value, which write nothing.
		assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 9L), taggedItems());
		// id, disposition, answered, resDate set, worked by
		assertEquals(Arrays.asList("1 1 1 1 9", "2 2 0 0 9", "3 3 0 0 0", "4 - 0 1 9", "5 - 0 1 9", "6 - 0 1 9",
				"7 - 1 1 9", "8 - 0 1 9", "9 - 0 1 9"), column("SELECT CONCAT_WS(' ', id, IFNULL(dispositionId, '-'), wasResponded, "
						+ "resDate > 0, workedById) FROM socialitems ORDER BY id"));
		// Items 1 to 3 each get one itemsdispositions row for tenant 1, written with userId -1000.
		assertEquals(Arrays.asList("1 1 1 -1000", "2 1 2 -1000", "3 1 3 -1000"),
				column("SELECT CONCAT_WS(' ', id, tenantId, dispositionId, userId) FROM itemsdispositions ORDER BY id"));
		assertEquals(Arrays.asList(4L), column("SELECT socialItemId FROM socialitemstags WHERE spamScore = 1"));
		assertEquals(Arrays.asList("5 3 31"), column("SELECT CONCAT_WS(' ', itemId, attributeId, attributeValue) FROM itemsAttributes"));
		assertEquals(Arrays.asList(3.0, 1.0), column("SELECT relevancy FROM socialitems WHERE id IN (5, 6) ORDER BY id"));
		assertTrue(audit.length() > 0);
	}

	@Test
	public void secondRunWithinTheHourTakesOnlyTheLastTwoHours() throws Exception {
		profile(1, 10, "rules.drl", null);
		// Item 1 arrived three hours before NOW and item 2 one hour before.
		item(1, 1, 10, "", 3 * 3600);
		item(2, 1, 10, "", 3600);

		Tenant tenant = new Tenant(1L);
		tenant.runRules(NOW);
		tenant.runRules(NOW);

		// The first run tags both items. The second run, within the hour, looks back only two
		// hours and tags item 2 again, giving 1, 2, 2.
		assertEquals(Arrays.asList(1L, 2L, 2L), column("SELECT itemId FROM automatedrules ORDER BY itemId"));
	}

	@Test
	public void rulesFileThatDoesNotParseWritesNothingAndTheNbaPassStillRuns() throws Exception {
		profile(1, 10, "broken.drl", "nba.drl");
		item(1, 1, 10, "scores", 60);

		new Tenant(1L).runRules(NOW);

		assertEquals(Collections.emptyList(), taggedItems());
		// The nba pass still writes its row even though the broken rules file tagged nothing.
		assertEquals(Arrays.asList("scores"), column("SELECT guvnor FROM agentnextaction"));
	}
}
