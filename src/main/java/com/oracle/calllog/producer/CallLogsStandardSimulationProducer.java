/*
 * Builds simulated call records from three classpath property files and writes them to a local
 * file in endless batches. `init` loads division codes, calling numbers and all consumer records
 * into lists and a map, and sets up the weighted choice tables, `random` and `decimalFormat`.
 * `product` then assembles one 14-field space-separated line by calling the `generate*` helpers
 * and `getConsumerInfos`. `writeLog` calls `product` repeatedly. Subclasses override `writeLog`
 * and add corrupted lines.
 */
package com.oracle.calllog.producer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

/**通话仿真日志生成程序（服从指定标准生成，不全是脏数据）
 * 生成数据格式：
	记录唯一标识ID 主叫方地 主叫方支 主叫方客 主叫方号 主叫方客 被叫方地 被叫方支 被叫方客 被叫方号 被叫方客 呼叫建立  通话时长（秒	呼叫连接状
 * @Title: CallLogsStandardSimulationProducer.java
 * @Package: com.oracle.calllog.producer
 * @ClassName: CallLogsStandardSimulationProducer
 */
public class CallLogsStandardSimulationProducer {

	/**
	 * Keys of the division-code resource. Values are ignored.
	 */
	protected List<Object> divisionCodeList;//区号

	/**
	 * Keys of the calling-party resource, in the key-set order of the loaded `Properties`, not
	 * file order.
	 */
	protected List<Object> callingPartyPhoneNosList;//允许仿真的主叫方（被监控的用户）

	protected List<Object> allConsumerPhoneNosList;//所有的用户

	/**
	 * Maps a phone number to a `_`-separated string that `getConsumerInfos` splits into name,
	 * account type and business type.
	 */
	protected Map<Object, Object> allConsumerInfosMap;//所有的用户信息

	/**
	 * A uniform index into an array with repeated entries makes each entry's count its weight. For
	 * example, 4G appears 11 times in 18, so it is picked about 61% of the time.
	 */
	protected String[] netTypes;//网络类型权重

	protected String[] connectTypes;//呼叫连接状态权重

	protected Random random;

	/**
	 * Pattern `0000` pads durations to four digits, so 7 becomes `0007`.
	 */
	protected DecimalFormat decimalFormat;

	protected void init(String strScale) {
		Properties divisionCodeProps = new Properties();
		Properties callingPartyInfoProps = new Properties();
		Properties consumerInfoProps = new Properties();
		String ext = "";
		if(strScale.toLowerCase().equals("any")) ext = "_any";
		//通过当前线程的类加载器加载属性文件，加载后关闭输入流
		// Scale "any", in any letter case, selects the _any resource files; any other value
		// selects the plain files.
		try (InputStream divisionCodeIn = Thread.currentThread().getContextClassLoader().getResourceAsStream("DivisionCode.properties");
				InputStream callingPartyInfoIn = Thread.currentThread().getContextClassLoader().getResourceAsStream("CallingPartyInfo" + ext + ".properties");
				InputStream consumerInfoIn = Thread.currentThread().getContextClassLoader().getResourceAsStream("AllConsumerInfo" + ext + ".properties"))
		{
			// A resource that is missing from the classpath yields a null stream, and `load` then
			// throws.
			divisionCodeProps.load(divisionCodeIn);
			callingPartyInfoProps.load(callingPartyInfoIn);
			consumerInfoProps.load(consumerInfoIn);
			divisionCodeList = new ArrayList<Object>(divisionCodeProps.keySet());
			callingPartyPhoneNosList = new ArrayList<Object>(callingPartyInfoProps.keySet());
			allConsumerPhoneNosList = new ArrayList<Object>(consumerInfoProps.keySet());
			allConsumerInfosMap = new HashMap<Object, Object>();
			allConsumerInfosMap.putAll(consumerInfoProps);
			//网络类型概率分配：2g:1/18,3g:1/18,4g:11/18,5g:5/18
			netTypes = new String[]{"2G", "3G", "4G", "4G", "4G", "4G", "4G", "4G", "4G", "4G", "4G", "4G", "4G",
					"5G", "5G", "5G", "5G", "5G"};
			//连接状态概率分配：VOICE_MAIL:1/13,CONNECT_CALL:8/13,LOSS_CALL:4/13
			connectTypes = new String[]{"VOICE_MAIL", "CONNECT_CALL", "CONNECT_CALL", "CONNECT_CALL", "CONNECT_CALL",
					"CONNECT_CALL", "CONNECT_CALL", "CONNECT_CALL", "CONNECT_CALL", "LOSS_CALL", "LOSS_CALL",
					"LOSS_CALL", "LOSS_CALL"};
			// Set only after all three resources load; an IOException stops init.
			random = new Random();
			decimalFormat = new DecimalFormat("0000");
		}
		catch (IOException e)
		{
			System.err.println("属性数据文件加载出错!");
			throw new UncheckedIOException(e);
		} finally {
			// Only the local `Properties` references are cleared. The lists and map built from
			// them stay in use.
			divisionCodeProps = null;
			callingPartyInfoProps = null;
			consumerInfoProps = null;
			Runtime.getRuntime().gc();//建议内存回收
		}
	}
	
	/** 产生一条通话数据
	 * @return
	 */
	public String product(String strScale, String strStartDate, String strEndDate){
		//记录唯一标识ID
		String callId = UUID.randomUUID().toString().replace("-", "");
		//主叫方地市编码
		String callingDivisionCode = generateDivition();
		//主叫方网络类型
		String callingNetType = generateNetType();
		//主叫方电话号码
		Object callingParty = generateCallingParty(strScale);
		// The calling number must have a map entry with at least three `_` parts. A missing entry
		// becomes the single token `null`, and index 2 throws.
		String[] callingPartyInfos = getConsumerInfos(callingParty);
		//主叫方姓名
		String callingPartyName = callingPartyInfos[0];
		//主叫方业务类型
		String callingBizType = callingPartyInfos[2];
		//被叫方地市编码
		String calledDivisionCode = generateDivition();
		//被叫方网络类型
		String calledNetType = generateNetType();
		//被叫方电话号码
		Object calledParty = generateCalledParty(callingParty);
		// Called parties come from the full consumer list, so their map entries need indices 0 and
		// 1.
		String[] calledPartyInfos = getConsumerInfos(calledParty);
		//被叫方账户类型(主叫范围内外)
		String calledCardType = calledPartyInfos[1];
		//被叫方姓名
		String calledPartyName = calledPartyInfos[0];
		//呼叫建立时间
		String callBuildTime = generateBuildTime(strStartDate, strEndDate);
		//呼叫连接状态
		String connectType = generateConnectType();
		//通话时长
		String callDuration = generateCallDuration(connectType);
		//记录唯一标识ID 主叫方地 主叫方支 主叫方客 主叫方号 主叫方客 被叫方地 被叫方支 被叫方客 被叫方号 被叫方客 呼叫建立  通话时长（秒	呼叫连接状
		StringBuilder builder = new StringBuilder();
		// The 14 fields are joined with single spaces, and no field is quoted. Corruption code
		// elsewhere relies on this token count.
		builder.append(callId + " ").append(callingDivisionCode + " ").append(callingNetType + " ")
				.append(callingBizType + " ").append(callingParty + " ").append(callingPartyName + " ")
				.append(calledDivisionCode + " ").append(calledNetType + " ").append(calledCardType + " ")
				.append(calledParty + " ").append(calledPartyName + " ").append(callBuildTime + " ")
				.append(callDuration + " ").append(connectType);
		return builder.toString();
	}
	
	/**
	 * 生成地市编码
	 * @return
	 */
	protected String generateDivition(){
		// Uniform choice over all division codes. An empty list makes `nextInt` throw.
		int divisionIndex = random.nextInt(divisionCodeList.size());
		return String.valueOf(divisionCodeList.get(divisionIndex));
	}
	
	/**生成网络类型
	 * @return
	 */
	protected String generateNetType(){
		int netTypeIndex = random.nextInt(netTypes.length);
		return netTypes[netTypeIndex];
	}
	
	/**生成主叫方电话号码
	 * @return
	 */
	protected String generateCallingParty(String strScale){
		int size = 8000;
		// The calling party is drawn from the first 8000 list positions, or the first 200 for
		// scale `any`. The list must hold at least that many keys, or `get` throws.
		if(strScale.toLowerCase().equals("any")) size = 200;
		int phoneNoIndex = random.nextInt(size);
		return String.valueOf(callingPartyPhoneNosList.get(phoneNoIndex));
	}
	
	/**生成被叫方电话号码
	 * @param callingParty
	 * @return
	 */
	protected String generateCalledParty(Object callingParty){
		String calledParty = null;
		// Redraws until the called number differs from the caller. This needs at least one other
		// number in the list, or the loop never exits.
		do {
			int phoneNoIndex = random.nextInt(allConsumerPhoneNosList.size());
			calledParty = String.valueOf(allConsumerPhoneNosList.get(phoneNoIndex));
		} while(String.valueOf(callingParty).equals(calledParty));
		return calledParty;
	}
	
	/**根据电话号码获取用户信息（用户名 账户类型 业务类型）
	 * @param phoneNo
	 * @return
	 */
	protected String[] getConsumerInfos(Object phoneNo){
		// The returned parts are, in order, name, account type and business type.
		return String.valueOf(allConsumerInfosMap.get(phoneNo)).split("_");
	}
	
	/**生成呼叫时间
	 * 时间格式：2017-11-08_09:14:13
	 * 在开始日期与结束日期之间随机生成
	 * @return
	 */
	protected String generateBuildTime(String strStartDate, String strEndDate){
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date startDate = sdf.parse(strStartDate);
			Date endDate = sdf.parse(strEndDate);
			// An end date on or before the start date returns null, which `product` appends as the
			// text `null`.
			if(endDate.getTime() <= startDate.getTime()) return null;
			// The time is uniform in [start, end). For example, with start 2021-01-01 and end
			// 2021-01-03 the span is 172,800,000 ms, and a random factor of 0.5 gives
			// 2021-01-02_00:00:00 in the default time zone.
			long randomTS = startDate.getTime() + (long)((endDate.getTime() - startDate.getTime()) * Math.random());
			Date resultDate = new Date(randomTS);
			sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
			return sdf.format(resultDate);
		} catch (ParseException e) {
			// An unparsable date surfaces as an unchecked `IllegalArgumentException`.
			throw new IllegalArgumentException(e);
		}
	}
	
	/**呼叫连接状态
	 * @return
	 */
	protected String generateConnectType(){
		int connectTypeIndex = random.nextInt(connectTypes.length);
		return connectTypes[connectTypeIndex];		
	}
	
	/**生成通话时长
	 * VOICE_MAIL：1到30秒之间；LOSS_CALL：通话时间为0
	 * CONNECT_CALL：75%从1到600秒之间，20%从1到1800秒之间，5%从1到9998秒之间
	 * @return
	 */
	protected String generateCallDuration(String connectType){
		int duration = 0;
		switch(connectType) {
		case "VOICE_MAIL":
			duration = random.nextInt(30) + 1;
			break;
		case "CONNECT_CALL":
			// 15 zeros, 4 ones and 1 two out of 20 give the 75%, 20% and 5% split between the
			// three duration ranges.
			int[] seeds = new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,2};
			int seedIndex = random.nextInt(seeds.length);
			switch(seeds[seedIndex]) {
			case 0:
				duration = random.nextInt(600) + 1;
				break;
			case 1:
				duration = random.nextInt(1800) + 1;
				break;
			case 2:
				// `nextInt(9998) + 1` yields 1 to 9998, which still fits the four-digit pattern.
				duration = random.nextInt(9998) + 1;
				break;
			}
			break;
		case "LOSS_CALL":
			duration = 0;
			break;
		}
		// Any unrecognised status leaves `duration` at 0, so it formats as `0000`.
		return decimalFormat.format(duration);
	}
	
	/**写入文件
	 * @param strScale
	 * @param strStartDate
	 * @param strEndDate
	 */
	public void writeLog(String strLogFilePath, String strScale, String strStartDate, String strEndDate) {
		OutputStreamWriter osw = null;
		try {
			// Truncates any existing file, then loops until an exception ends it, and closes the
			// writer in `finally`.
			osw = new OutputStreamWriter(new FileOutputStream(strLogFilePath), "UTF-8");
			while(true){
				Thread.sleep(1500);
				StringBuffer buffer = new StringBuffer();
				// Each batch holds 0 to 99 uncorrupted lines, written every 1.5 seconds.
				for(int i=0,count=random.nextInt(100);i<count;i++) {
					String log = product(strScale, strStartDate, strEndDate);
					buffer.append(log + "\n");
				}
				System.out.println(buffer.toString());
				osw.write(buffer.toString());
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
	
	public static void main(String[] args) throws InterruptedException {
		if(args != null && args.length > 0) {
			String logPath = args[0], scale = "any";
			String startDate = "2020-01-01";
			// The default end date is 24 hours after now, so call times can fall on the current
			// day. The start defaults to 2020-01-01.
			long endTime = System.currentTimeMillis()+3600*24*1000;//加1天
			String endDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(endTime));
			if(args.length >= 2) scale = args[1];
			if(args.length >= 3) startDate = args[2];
			if(args.length >= 4) endDate = args[3];
			CallLogsStandardSimulationProducer productLog = new CallLogsStandardSimulationProducer();
			// `init` must precede `writeLog`, since generation reads the fields that `init`
			// assigns.
			productLog.init(scale);
			productLog.writeLog(logPath, scale, startDate, endDate);
		} else
			System.out.println("no arguments");
	}
}
