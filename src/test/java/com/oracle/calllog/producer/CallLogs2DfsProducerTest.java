/*
 * Runs CallLogs2DfsProducer.main against an in-process HDFS cluster for scale "any" and checks
 * what it leaves in HDFS. The cluster listens on the port from the shared config, so main reaches
 * it without extra setup. stderr is captured during main, and the run fails if any exception text
 * appears there. Every record read back from the files then goes through the common
 * record-or-rubbish check.
 */
package com.oracle.calllog.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.oracle.common.PropertiesUtils;

public class CallLogs2DfsProducerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mainWritesTheConfiguredFilesIntoHdfs() throws Exception {
		Configuration conf = new Configuration();
		// Turning permissions off lets main write and set ownership without matching HDFS users.
		conf.setBoolean("dfs.permissions.enabled", false);
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, folder.getRoot().getPath());
		// The port is taken from the hdfs.address entry main itself reads, so the cluster binds
		// where main will connect.
		int port = new URI(PropertiesUtils.getProperty("hdfs.address")).getPort();
		MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).nameNodePort(port).build();
		PrintStream err = System.err;
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		try {
			// Capturing stderr lets the test fail on exceptions that main prints instead of
			// throwing.
			System.setErr(new PrintStream(errBytes, true));
			try {
				CallLogs2DfsProducer.main(new String[]{"any", "2021-01-01", "2021-01-03"});
			} finally {
				System.setErr(err);
			}
			assertFalse(errBytes.toString(), errBytes.toString().contains("Exception"));
			FileSystem fs = cluster.getFileSystem();
			FileStatus[] files = fs.listStatus(new Path("/data/calllog-data"));
			// Exactly two finished log files are expected, each named calllog-<digits>.log and at
			// least 1 MiB long.
			assertEquals(2, files.length);
			List<String> lines = new ArrayList<String>();
			for(FileStatus file : files) {
				assertTrue(file.getPath().getName(), file.getPath().getName().matches("calllog-\\d+\\.log"));
				assertTrue(file.getLen() >= 1024 * 1024);
				// Each file must end up owned by the user "hadoop".
				assertEquals("hadoop", file.getOwner());
				try(BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(file.getPath()), StandardCharsets.UTF_8))) {
					for(String line = reader.readLine(); line != null; line = reader.readLine()) lines.add(line);
				}
			}
			// The temporary directory must be empty afterwards.
			assertEquals(0, fs.listStatus(new Path("/data/logs-tmp")).length);
			CallLogAssert.assertRecordsOrRubbish(lines, "any", "2021-01-01", "2021-01-03");
		} finally {
			cluster.shutdown();
		}
	}
}
