/*
 * Checks the next best action pass against the test database. Each test sets up a profile that has
 * only an nba file, adds items through the RulesDatabase helpers, makes one runRules call, and
 * then reads the agentnextaction rows.
 */
package com.minonix.RulesEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class NbaTest extends RulesDatabase {

	@Test
	public void nbaPassWritesEachNextBestActionOfTheItemsThatFired() throws Exception {
		profile(1, 10, null, "nba.drl");
		sql("INSERT INTO author (id, name) VALUES (1, 'Ann Lee'), (2, 'Bob')");
		item(1, 1, 10, "", 60);
		item(2, 1, 10, "", 60);
		// Points each item's personId at the author row with the same id, so item 1 gets author 1
		// and item 2 gets author 2.
		sql("UPDATE socialitems SET personId = id");
		File audit = new File("nbaLog.log");
		// Deleting the log first means the length check below can only pass if this run wrote the
		// log.
		audit.delete();

		new Tenant(1L).runRules(NOW);

		assertEquals(Arrays.asList("1 call phone the author 10 1", "1 reply reply 10 1"), column(
				"SELECT CONCAT_WS(' ', itemId, guvnor, action, profileId, tenantId) FROM agentnextaction ORDER BY guvnor"));
		assertTrue(audit.length() > 0);
	}

	@Test
	public void ruleSeesTheItemsOwnAndItsAuthorsScores() throws Exception {
		profile(1, 10, null, "nba.drl");
		sql("INSERT INTO author (id, name, influenceScore, enterpriseScore) VALUES (1, 'Bob', 40, 60)");
		item(1, 1, 10, "scores", 60);
		sql("UPDATE socialitems SET personId = 1, influenceScore = 2.5");
		// A stored sentiment that can't be read gives a sentiment score of 0.
		sql("UPDATE socialitemstags SET manualSentiment = 'unread', sentimentScore = 0.7");

		new Tenant(1L).runRules(NOW);

		// Traced from the setup, the value is the item's 2.5, the author's 40 and 60, and a
		// sentiment of 0.0.
		assertEquals(Arrays.asList("2.5/40/60/0.0"), column("SELECT action FROM agentnextaction"));
	}
}
