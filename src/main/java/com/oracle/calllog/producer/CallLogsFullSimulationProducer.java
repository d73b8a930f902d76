/*
 * Generates simulated call-log lines endlessly into a local file, corrupting about one line in
 * ten. It reuses `init` and `product` from the parent class and overrides `writeLog`. That method
 * writes one batch of up to 99 lines every half second and flushes each batch.
 */
package com.oracle.calllog.producer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**通话仿真日志生成程序（全仿真数据）
 * 生成数据格式：
	记录唯一标识ID 主叫方地 主叫方支 主叫方客 主叫方号 主叫方客 被叫方地 被叫方支 被叫方客 被叫方号 被叫方客 呼叫建立  通话时长（秒	呼叫连接状
 * @Title: CallLogsFullSimulationProducer.java
 * @Package: com.oracle.calllog.producer
 * @ClassName: CallLogsFullSimulationProducer
 */
public class CallLogsFullSimulationProducer extends CallLogsStandardSimulationProducer {

	/**
	 * 生成脏数据
	 * @param callLog
	 * @return
	 */
	protected String generateRubbishDatas(String callLog) {
		//多种类型脏数据
		int rubbishType = random.nextInt(4);
		// A `product` line splits into 14 tokens, so indices 0 to 13 are always present.
		String[] callLogFields = callLog.split(" ");
		switch(rubbishType) {
		case 0: //NULL空值：仅保留记录唯一标识ID，其它字段以NULL值填充
			// The ID plus 13 NULLs keeps 14 tokens.
			callLog = callLogFields[0] + " NULL NULL NULL NULL NULL NULL NULL NULL NULL NULL NULL NULL NULL";
			break;
		case 1: //*缺失：被叫方字段以*号填充，被叫方号码以任意长度的数字代替
			// Keeps the caller fields and the call time, stars out called-party positions 6, 7, 8
			// and 10, puts random digits at 9, and forces `0000 LOSS_CALL`.
			callLog = callLogFields[0] + " " + callLogFields[1] + " " + callLogFields[2] + " " + callLogFields[3] + " "
					+ callLogFields[4] + " " + callLogFields[5] + " * * * " + generateRandomLengthNumber() + " * "
					+ callLogFields[11] + " 0000 LOSS_CALL";
			break;
		case 2: //尾部缺失：去掉通话时长和呼叫连接状态
			// Drops the duration and status tokens, leaving 12 fields.
			callLog = callLogFields[0] + " " + callLogFields[1] + " " + callLogFields[2] + " " + callLogFields[3] + " "
					+ callLogFields[4] + " " + callLogFields[5] + " " + callLogFields[6] + " " + callLogFields[7] + " "
					+ callLogFields[8] + " " + callLogFields[9] + " " + callLogFields[10] + " " + callLogFields[11];
			break;
		default:  //被叫方缺失：被叫方字段以空格代替
			// The six spaces split into five empty tokens, so the call time remains at index 11.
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
		// Only an 11-digit result that matches the mobile pattern is redrawn. Any other length is
		// returned after one pass.
		do {
			//重新生成时清空上一次的数字
			sbDatas.setLength(0);
			for(int i = 0; i < length;i++){
				sbDatas.append(random.nextInt(10));
			}
		} while(length == 11 && sbDatas.toString().matches(mobileRegExp));
		return sbDatas.toString();
	}

	@Override
	public void writeLog(String strLogFilePath, String strScale, String strStartDate, String strEndDate) {
		OutputStreamWriter osw = null;
		try {
			// `FileOutputStream` without append mode truncates an existing file at this path.
			osw = new OutputStreamWriter(new FileOutputStream(strLogFilePath), "UTF-8");
			while(true){
				Thread.sleep(500);
				StringBuffer buffer = new StringBuffer();
				// `nextInt(100)` allows 0 to 99 lines, so a batch can be empty.
				for(int i=0,count=random.nextInt(100);i<count;i++) {
					String log = product(strScale, strStartDate, strEndDate);
					// 10%脏数据
					if(random.nextInt(10) == 1) log = generateRubbishDatas(log);
					buffer.append(log + "\n");
				}
				System.out.println(buffer.toString());
				osw.write(buffer.toString());
				// Flushing after each batch makes the lines visible in the file before the next
				// sleep.
				osw.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if(osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A log path is required. Scale defaults to `any`, and the default end date is 24 hours before
	 * now.
	 */
	public static void main(String[] args) throws InterruptedException {
		if(args != null && args.length > 0) {
			String logPath = args[0], scale = "any";
			String startDate = "2021-01-01";
			long endTime = System.currentTimeMillis()-3600*24*1000;//减1天
			String endDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(endTime));
			if(args.length >= 2) scale = args[1];
			if(args.length >= 3) startDate = args[2];
			if(args.length >= 4) endDate = args[3];
			CallLogsFullSimulationProducer productLog = new CallLogsFullSimulationProducer();
			// `init` fills the lists and `random` that `product` uses, so it has to come first.
			productLog.init(scale);
			productLog.writeLog(logPath, scale, startDate, endDate);
		} else
			System.out.println("no arguments");
	}
}
