/*
 * Checks that Periods.get finds only periods registered by init(), and otherwise gives
 * Periods.NONE.
 */
package com.beldelia.common.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PeriodsTest {

	@Test
	void getsRegisteredPeriodsAndNoneForUnknownKeys() {
		// Before init(), even a known key gives NONE.
		assertSame(Periods.NONE, Periods.get(Periods.DISK.key, 0));
		Periods.init();
		assertSame(Periods.DISK, Periods.get("param-period-disk", 0));
		// MEMORY's key gives CPU, not MEMORY.
		assertSame(Periods.CPU, Periods.get(Periods.MEMORY.key, 0));
		assertSame(Periods.SAP_TABLE_LOCK_COUNT, Periods.get(Periods.SAP_TABLE_LOCK_COUNT.key, 0));
		assertSame(Periods.NONE, Periods.get("param-period-missing", 0));
		// HOURLY is declared but not registered by init().
		assertSame(Periods.NONE, Periods.get(Periods.HOURLY.key, 0));
		// list() holds the registered periods and not HOURLY.
		assertTrue(Periods.list().contains(Periods.SAP_CCMS_ST06));
		assertFalse(Periods.list().contains(Periods.HOURLY));
	}
}
