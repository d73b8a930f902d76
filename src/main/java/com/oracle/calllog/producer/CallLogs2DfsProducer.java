/*
 * Generates simulated call-log lines and writes them into HDFS, rolling over to a new file once
 * the current one reaches a configured size. `main` calls `init`, which loads the lookup data and
 * creates `random`, and then calls `writeLog`. `writeLog` builds each line with the inherited
 * `product` and passes about one line in ten through `generateRubbishDatas` to corrupt it. Each
 * file is written into a temporary directory and renamed into the output directory once it is
 * complete. The loop stops after the configured number of files.
 */
package com.oracle.calllog.producer;

import com.oracle.common.PropertiesUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

/**通话仿真日志生成程序（服从指定标准生成，不全是脏数据），但写入HDFS中，条数及文件大小配置
 * 生成数据格式：
	记录唯一标识ID 主叫方地 主叫方支 主叫方客 主叫方号 主叫方客 被叫方地 被叫方支 被叫方客 被叫方号 被叫方客 呼叫建立  通话时长（秒	呼叫连接状
 * @Title: CallLogs2DfsProducer.java
 * @Package: com.oracle.calllog.producer
 * @ClassName: CallLogs2DfsProducer
 */
public class CallLogs2DfsProducer extends CallLogsStandardSimulationProducer {

	/**
	 * 生成脏数据
	 * @param callLog
	 * @return
	 */
	protected String generateRubbishDatas(String callLog) {
		//多种类型脏数据
		int rubbishType = random.nextInt(4);
		// A line from `product` splits into 14 tokens, indices 0 to 13, so every index used below
		// exists.
		String[] callLogFields = callLog.split(" ");
		// `nextInt(4)` returns 0 to 3, so each of the four corruption shapes has a 1 in 4 chance,
		// and `default` handles 3.
		switch(rubbishType) {
		case 0: //NULL空值：仅保留记录唯一标识ID，其它字段以NULL值填充
			// The ID plus 13 NULL tokens keeps the 14-token layout.
			callLog = callLogFields[0] + " NULL NULL NULL NULL NULL NULL NULL NULL NULL NULL NULL NULL NULL";
			break;
		case 1: //*缺失：被叫方字段以*号填充，被叫方号码以任意长度的数字代替
			// Keeps the caller fields 0 to 5 and the call time at index 11. It puts `*` at
			// called-party positions 6, 7, 8 and 10, a random digit string at 9, and forces
			// duration `0000` with `LOSS_CALL`.
			callLog = callLogFields[0] + " " + callLogFields[1] + " " + callLogFields[2] + " " + callLogFields[3] + " "
					+ callLogFields[4] + " " + callLogFields[5] + " * * * " + generateRandomLengthNumber() + " * "
					+ callLogFields[11] + " 0000 LOSS_CALL";
			break;
		case 2: //尾部缺失：去掉通话时长和呼叫连接状态
			// Drops tokens 12 and 13, so the line has only 12 fields.
			callLog = callLogFields[0] + " " + callLogFields[1] + " " + callLogFields[2] + " " + callLogFields[3] + " "
					+ callLogFields[4] + " " + callLogFields[5] + " " + callLogFields[6] + " " + callLogFields[7] + " "
					+ callLogFields[8] + " " + callLogFields[9] + " " + callLogFields[10] + " " + callLogFields[11];
			break;
		default:  //被叫方缺失：被叫方字段以空格代替
			// The six spaces split on `" "` into five empty tokens, so the call time stays at
			// index 11.
			callLog = callLogFields[0] + " " + callLogFields[1] + " " + callLogFields[2] + " " + callLogFields[3] + " "
					+ callLogFields[4] + " " + callLogFields[5] + "      " + callLogFields[11] + " 0000 LOSS_CALL";
			break;
		}
		return callLog;
	}

	/**
	 * 生成任意长度的数字串（不是合法手机号码）
	 * @return
	 */
	protected String generateRandomLengthNumber() {
		StringBuilder sbDatas = new StringBuilder();
		//生成随机个数的数字（手机号码为11位）
		int length = random.nextInt(22) + 1;
		//手机号码匹配
		String mobileRegExp = "1((3[0-9])|(4[14-8])|(5[0-35-9])|(6[5-7])|(7[014-8])|(8[0-9])|(9[189]))\\d{8}";
		// The loop repeats with the same length only when an 11-digit result matches the
		// mobile-number pattern. Other lengths are accepted on the first pass.
		do {
			//重新生成时清空上一次的数字
			sbDatas.setLength(0);
			for(int i = 0; i < length;i++){
				sbDatas.append(random.nextInt(10));
			}
		} while(length == 11 && sbDatas.toString().matches(mobileRegExp));
		return sbDatas.toString();
	}

	public void writeLog(String strScale, String strStartDate, String strEndDate) {
		Configuration configuration = new Configuration();
		// Maps the `hdfs` and `file` URI schemes straight to these implementation classes instead
		// of relying on a lookup.
		configuration.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
		configuration.set("fs.file.impl", LocalFileSystem.class.getName());
		String hdfsAddr=PropertiesUtils.getProperty("hdfs.address");
		String hdfsOutputPath=PropertiesUtils.getProperty("hdfs.output.path");
		String hdfsUser=PropertiesUtils.getProperty("hdfs.user");
		String hdfsFilesCount=PropertiesUtils.getProperty("hdfs.files.count");
		String hdfsFileSize=PropertiesUtils.getProperty("hdfs.file.size");
		// Non-numeric property text makes `Integer.valueOf` throw `NumberFormatException` before
		// any HDFS work starts.
		int iFilesCount=Integer.valueOf(hdfsFilesCount);
		int iFileSize=Integer.valueOf(hdfsFileSize);
		int filesCount=0;
		long currentTime=System.currentTimeMillis();
		String fileName="calllog-"+currentTime+".log";
		String tmpFileName="calllog-"+currentTime+".log.tmp";
		//补充output path
		if(!"/".equals(hdfsOutputPath)&&!hdfsOutputPath.endsWith("/")){
			hdfsOutputPath=hdfsOutputPath+"/";
		}
		//临时文件输出路径定位到与calllog-data同级的目录logs-tmp
		String tmpOutputPath="";
		if(!"/".equals(hdfsOutputPath)){
			String parentPath=hdfsOutputPath.substring(0, hdfsOutputPath.length()-1);
			// The temp directory is a sibling of the output directory. For example,
			// `/user/calllog-datas` gives `/user/logs-tmp`, and `/calllog-datas` gives
			// `/logs-tmp`. A path with no `/` makes `substring(0, -1)` throw.
			tmpOutputPath=parentPath.substring(0, parentPath.lastIndexOf("/"))+"/logs-tmp";
		}else{
			hdfsOutputPath="/calllog-datas";
			tmpOutputPath="/calllog-tmp";
		}
		System.out.println("HDFS==>"+hdfsAddr);
		String copyLogsPath=hdfsAddr+hdfsOutputPath;
		String writeLogsPath=hdfsAddr+tmpOutputPath;
		Path writePath=new Path(copyLogsPath);
		Path tmpPath=new Path(writeLogsPath);
		Path finalFile=new Path(copyLogsPath+"/"+fileName);
		Path tmpFile=new Path(writeLogsPath+"/"+tmpFileName);
		System.out.println("Datas OutPath==>"+copyLogsPath);
		int times=1;
		FileSystem fs = null;
		FSDataOutputStream outStream=null;
		try {
		    // Connects to the file system as `hdfsUser`. This overload can also throw
		    // `InterruptedException`.
		    fs =FileSystem.get(new URI(hdfsAddr), configuration,hdfsUser);
		    if (!fs.exists(writePath)) {//创建指定的HDFS目录
				fs.mkdirs(writePath);
			}
		    if (!fs.exists(tmpPath)) {//创建指定的HDFS目录
				fs.mkdirs(tmpPath);
			}
		    // `true` overwrites any temp file with the same name.
		    outStream=fs.create(tmpFile,true);
			while(true){
				Thread.sleep(500);
				for(int i=0,count=random.nextInt(1000);i<count;i++) {
					String log = product(strScale, strStartDate, strEndDate);
					// 10%脏数据
					if(random.nextInt(10) == 1) log = generateRubbishDatas(log);
					System.out.println(log);
					outStream.write((log+"\r\n").getBytes("UTF-8"));
					//每多写入1MB同步一次
					if(outStream.size()>1024*1024*times){
						outStream.hsync();
						times++;
					}
				}
				// Size is checked only after a whole batch of up to 999 lines, so a file can end
				// up somewhat larger than `iFileSize` MB.
				if(outStream.size()>=1024L*1024*iFileSize){
					outStream.hsync();//刷新输出流并且将数据写入磁盘
					outStream.close();
					// Renaming only after `close` means a file shows up in the output directory
					// only when fully written.
					fs.rename(tmpFile, finalFile);
					filesCount++;
					times=1;
					// `filesCount` is at least 1 here, so a configured count of 0 or less never
					// matches and the loop never ends.
					if(filesCount==iFilesCount){
						break;
					}
					// A new timestamp gives the next file a distinct name, and `times` was reset
					// so syncing restarts at 1 MB for the new stream.
					currentTime=System.currentTimeMillis();
					fileName="calllog-"+currentTime+".log";
					tmpFileName="calllog-"+currentTime+".log.tmp";
					finalFile=new Path(copyLogsPath+"/"+fileName);
					tmpFile=new Path(writeLogsPath+"/"+tmpFileName);
					outStream=fs.create(tmpFile,true);
				}
			}
		  } catch (IOException e) {
			e.printStackTrace();
		  } catch (InterruptedException e) {
			e.printStackTrace();
		  } catch (URISyntaxException e) {
			e.printStackTrace();
		  } finally{
		    if(outStream!=null){
		    	try {
					outStream.close();
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		  }
	}

	public static void main(String[] args) throws InterruptedException {
		String scale = "any";
		String startDate = "2021-01-01";
		// The default end date is 24 hours before now, formatted as a day, so generated call times
		// fall before today. Arguments override scale, start date and end date in that order.
		long endTime = System.currentTimeMillis()-3600*24*1000;//减1天
		String endDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(endTime));
		if(args != null && args.length >= 1) scale = args[0];
		if(args != null && args.length >= 2) startDate = args[1];
		if(args != null && args.length >= 3) endDate = args[2];
		CallLogs2DfsProducer productLog = new CallLogs2DfsProducer();
		// `init` must run before `writeLog`, because `product` reads the lists and `random` that
		// `init` sets.
		productLog.init(scale);
		productLog.writeLog(scale, startDate, endDate);
	}
}
