/*
 * Shared test helpers that check producer output against the generated subscriber files. Each line
 * is classified first as one of four malformed shapes by regex; any other line must pass the full
 * field-by-field check. runUntilRecords starts a producer's endless main on a thread, waits for
 * output, interrupts it and returns the file's lines.
 */
package com.oracle.calllog.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**测试用：校验通话记录与脏数据格式，并在线程中运行写本地文件的程序 */
class CallLogAssert {

	/**
	 * The same mobile prefix pattern the subscriber generator uses, so numbers here match exactly
	 * those it could produce.
	 */
	static final String MOBILE = "1((3[0-9])|(4[14-8])|(5[0-35-9])|(6[5-7])|(7[014-8])|(8[0-9])|(9[189]))\\d{8}";

	/**
	 * Matches the 32-hex id followed by five space-separated fields; its repeated group is group
	 * 1.
	 */
	private static final String HEAD = "[0-9a-f]{32}( \\S+){5}";

	private static final String TIME = "\\d{4}-\\d{2}-\\d{2}_\\d{2}:\\d{2}:\\d{2}";

	//四种脏数据：NULL空值、*缺失、尾部缺失、被叫方缺失
	private static final Pattern[] RUBBISH_SHAPES = {
			Pattern.compile("[0-9a-f]{32}( NULL){13}"),
			Pattern.compile(HEAD + " \\* \\* \\* (\\d{1,22}) \\* " + TIME + " 0000 LOSS_CALL"),
			Pattern.compile(HEAD + "( \\S+){5} " + TIME),
			Pattern.compile(HEAD + " {6}" + TIME + " 0000 LOSS_CALL")};

	/**
	 * The resource must be on the test class path; callers pass the names of the generated
	 * properties files.
	 */
	static Properties load(String resource) throws IOException {
		Properties props = new Properties();
		props.load(Thread.currentThread().getContextClassLoader().getResourceAsStream(resource));
		return props;
	}

	/** 校验一条正常记录：14个字段，主被叫及其信息来自数据文件，时间在范围内，时长与状态一致 */
	static void assertRecord(String line, Properties callers, Properties consumers, String start, String end)
			throws ParseException {
		// Fields used: 0 id, 3 caller business type, 4 caller number, 5 caller name, 8 called
		// account type, 9 called number, 10 called name, 11 time, 12 duration, 13 status.
		String[] f = line.split(" ");
		assertEquals(line, 14, f.length);
		assertTrue(line, f[0].matches("[0-9a-f]{32}"));
		assertTrue(line, callers.containsKey(f[4]));
		assertTrue(line, consumers.containsKey(f[9]));
		assertNotEquals(line, f[4], f[9]);
		// Subscriber values are name_accountType_bizType, so index 0 is the name, 1 INNER or
		// OUTER, 2 the business type.
		String[] callingInfos = consumers.getProperty(f[4]).split("_");
		String[] calledInfos = consumers.getProperty(f[9]).split("_");
		assertEquals(line, callingInfos[2], f[3]);
		assertEquals(line, callingInfos[0], f[5]);
		assertEquals(line, calledInfos[1], f[8]);
		assertEquals(line, calledInfos[0], f[10]);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long time = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(f[11]).getTime();
		// Both days are parsed as midnight, so the range is half-open: with start 2021-01-01 and
		// end 2021-01-03, anything on 2021-01-03 fails.
		assertTrue(line, time >= day.parse(start).getTime() && time < day.parse(end).getTime());
		int duration = Integer.parseInt(f[12]);
		// Duration must be zero-padded to four digits, for example "0042".
		assertEquals(line, 4, f[12].length());
		if("LOSS_CALL".equals(f[13])) assertEquals(line, 0, duration);
		else if("VOICE_MAIL".equals(f[13])) assertTrue(line, duration >= 1 && duration <= 30);
		else {
			assertEquals(line, "CONNECT_CALL", f[13]);
			assertTrue(line, duration >= 1 && duration <= 9998);
		}
	}

	/** 脏数据的类型（0到3），不是脏数据时返回-1 */
	static int rubbishShape(String line) {
		// Shapes are tried in array order and the first match wins.
		for(int shape = 0; shape < RUBBISH_SHAPES.length; shape++) {
			Matcher matcher = RUBBISH_SHAPES[shape].matcher(line);
			if(matcher.matches()) {
				// Group 2 is the 1 to 22 digit number, since group 1 belongs to HEAD.
				if(shape == 1) assertFalse(line, matcher.group(2).matches(MOBILE));
				return shape;
			}
		}
		return -1;
	}

	/** 校验正常记录或脏数据，返回脏数据条数 */
	static int assertRecordsOrRubbish(List<String> lines, String scale, String start, String end) throws Exception {
		String ext = "any".equals(scale) ? "_any" : "";
		Properties callers = load("CallingPartyInfo" + ext + ".properties");
		Properties consumers = load("AllConsumerInfo" + ext + ".properties");
		int rubbish = 0;
		for(String line : lines) {
			if(rubbishShape(line) >= 0) rubbish++;
			else assertRecord(line, callers, consumers, start, end);
		}
		return rubbish;
	}

	/** 在线程中运行main，等到文件中有记录后中断线程，返回文件中的行 */
	static List<String> runUntilRecords(File logFile, MainMethod main, String... args) throws Exception {
		// MainMethod lets a method reference to main declare InterruptedException, which the
		// thread just prints.
		Thread thread = new Thread(() -> {
			try {
				main.run(args);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		});
		thread.start();
		// Polls every 100 ms for up to 200 rounds, about 20 seconds, until the file exists and is
		// non-empty.
		for(int i = 0; i < 200 && !(logFile.exists() && logFile.length() > 0); i++) {
			Thread.sleep(100);
		}
		// The producer must stop within 10 seconds of the interrupt, or the assertion below fails.
		thread.interrupt();
		thread.join(10000);
		assertFalse("writer still running", thread.isAlive());
		List<String> lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
		assertFalse("no records written", lines.isEmpty());
		return lines;
	}

	interface MainMethod {
		void run(String[] args) throws InterruptedException;
	}
}
