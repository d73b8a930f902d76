/*
 * Tests the standard simulation producer, which writes only valid records. The tests cover main
 * writing lines that contain no rubbish, init choosing 200 or 8000 callers by scale, product
 * drawing callers beyond the small list at full scale, the usage message and the time field for an
 * empty date range.
 */
package com.oracle.calllog.producer;

import static com.oracle.calllog.producer.CallLogAssert.assertRecord;
import static com.oracle.calllog.producer.CallLogAssert.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CallLogsStandardSimulationProducerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mainWritesCleanRecordsUntilInterrupted() throws Exception {
		File logFile = new File(folder.getRoot(), "calllog.log");
		List<String> lines = CallLogAssert.runUntilRecords(logFile, CallLogsStandardSimulationProducer::main,
				logFile.getPath(), "any", "2021-01-01", "2021-01-03");
		// A return of 0 means none of the lines matched any rubbish shape.
		assertEquals(0, CallLogAssert.assertRecordsOrRubbish(lines, "any", "2021-01-01", "2021-01-03"));
	}

	@Test
	public void scaleOtherThanAnyTakesCallersFromTheFullList() throws Exception {
		CallLogsStandardSimulationProducer producer = new CallLogsStandardSimulationProducer();
		// "ANY" in upper case is still expected to select the 200 callers, so the scale comparison
		// ignores case.
		producer.init("ANY");
		assertEquals(200, producer.callingPartyPhoneNosList.size());
		// Calling init again on the same instance must replace the list with the 8000 full-scale
		// callers.
		producer.init("full");
		assertEquals(8000, producer.callingPartyPhoneNosList.size());
		Properties callers = load("CallingPartyInfo.properties");
		Properties consumers = load("AllConsumerInfo.properties");
		Properties anyCallers = load("CallingPartyInfo_any.properties");
		boolean outsideAny = false;
		// At most 1000 records are drawn; the loop ends at the first caller outside the 200 of
		// scale any, and every drawn record must be valid against the full files.
		for(int i = 0; i < 1000 && !outsideAny; i++) {
			String line = producer.product("full", "2021-01-01", "2021-01-03");
			assertRecord(line, callers, consumers, "2021-01-01", "2021-01-03");
			outsideAny = !anyCallers.containsKey(line.split(" ")[4]);
		}
		assertTrue("no caller beyond the 200 of scale any", outsideAny);
	}

	@Test
	public void mainWithoutArgumentsPrintsNoArguments() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			CallLogsStandardSimulationProducer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// With no arguments main must print only this message and return instead of running.
		assertEquals("no arguments", bytes.toString().trim());
	}

	@Test
	public void endDateNotAfterStartGivesNullTime() {
		CallLogsStandardSimulationProducer producer = new CallLogsStandardSimulationProducer();
		producer.init("any");
		// When end equals start there is no time range, and field 11 is expected to be the literal
		// text "null".
		assertEquals("null", producer.product("any", "2021-01-03", "2021-01-03").split(" ")[11]);
	}
}
