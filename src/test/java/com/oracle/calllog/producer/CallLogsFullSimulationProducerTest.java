/*
 * Tests the full simulation producer, whose output mixes valid records with malformed ones. One
 * test runs main on a thread until it writes records, then checks every line; the others call
 * init, product, generateRubbishDatas and generateRandomLengthNumber directly.
 */
package com.oracle.calllog.producer;

import static com.oracle.calllog.producer.CallLogAssert.MOBILE;
import static com.oracle.calllog.producer.CallLogAssert.rubbishShape;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CallLogsFullSimulationProducerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mainWritesRecordsAndRubbishUntilInterrupted() throws Exception {
		File logFile = new File(folder.getRoot(), "calllog.log");
		CallLogAssert.assertRecordsOrRubbish(CallLogAssert.runUntilRecords(logFile, CallLogsFullSimulationProducer::main,
				logFile.getPath(), "any", "2021-01-01", "2021-01-03"), "any", "2021-01-01", "2021-01-03");
	}

	@Test
	public void rubbishDatasTakeTheFourShapes() {
		CallLogsFullSimulationProducer producer = new CallLogsFullSimulationProducer();
		producer.init("any");
		Set<Integer> shapes = new HashSet<Integer>();
		// Up to 1000 rubbish lines are drawn, stopping early once all four shapes have been seen;
		// every one must match some shape.
		for(int i = 0; i < 1000 && shapes.size() < 4; i++) {
			String rubbish = producer.generateRubbishDatas(producer.product("any", "2021-01-01", "2021-01-03"));
			int shape = rubbishShape(rubbish);
			assertTrue(rubbish, shape >= 0);
			shapes.add(shape);
		}
		assertEquals(4, shapes.size());
	}

	@Test
	public void randomLengthNumberIsNeverAMobileNumber() {
		CallLogsFullSimulationProducer producer = new CallLogsFullSimulationProducer();
		producer.init("any");
		// Each of 20000 draws must be 1 to 22 digits and never match the mobile pattern, which
		// also covers the shape-1 number check.
		for(int i = 0; i < 20000; i++) {
			String number = producer.generateRandomLengthNumber();
			assertTrue(number, number.matches("\\d{1,22}"));
			assertFalse(number, number.matches(MOBILE));
		}
	}
}
