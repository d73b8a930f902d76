/*
 * Generates the simulated subscriber files that the producers and tests load. main draws 10000
 * distinct valid mobile numbers from a fixed-seed Random into an insertion-ordered map, each with
 * a name and a business type. writeInfos then slices that one map by position, so the second and
 * smaller file pair is a prefix of the first.
 */
package com.oracle.calllog.producer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**仿真用户数据生成程序（构建时在process-classes阶段运行，固定种子，每次生成相同的数据）
 * 在指定目录生成init加载的属性文件：
	CallingPartyInfo.properties（8000个主叫方）、AllConsumerInfo.properties（10000个用户）
	CallingPartyInfo_any.properties（200个主叫方）、AllConsumerInfo_any.properties（300个用户）
 * 用户信息格式：姓名_账户类型_业务类型，账户类型INNER为主叫范围内，OUTER为主叫范围外
 * @Title: CallLogsConsumerInfoProducer.java
 * @Package: com.oracle.calllog.producer
 * @ClassName: CallLogsConsumerInfoProducer
 */
public class CallLogsConsumerInfoProducer {

	/**
	 * One surname plus one or two given-name characters form each name.
	 */
	private static final String[] surnames = {"王", "李", "张", "刘", "陈", "杨", "黄", "赵", "吴", "周",
			"徐", "孙", "马", "朱", "胡", "郭", "何", "高", "林", "罗"};

	private static final String[] givenNames = {"伟", "芳", "娜", "敏", "静", "丽", "强", "磊", "军", "洋",
			"勇", "艳", "杰", "娟", "涛", "明", "超", "秀", "霞", "平", "刚", "桂", "英", "华", "文"};

	private static final String[] bizTypes = {"PERSONAL", "FAMILY", "ENTERPRISE"};

	/**写入用户数据文件
	 * @param strOutputDir
	 * @param ext 文件名后缀（""或"_any"）
	 * @param callingCount 主叫方个数（前callingCount个用户）
	 * @param consumerCount 用户个数
	 * @param consumers 电话号码 -> {姓名, 业务类型}
	 */
	protected static void writeInfos(String strOutputDir, String ext, int callingCount, int consumerCount,
			Map<String, String[]> consumers) throws IOException {
		Properties callingPartyInfoProps = new Properties();
		Properties consumerInfoProps = new Properties();
		// LinkedHashMap keeps insertion order, so index i is the i-th generated number; with both
		// calls in main, the 200 callers of "_any" are also among the 8000 callers of the full
		// files.
		List<String> phoneNos = new ArrayList<String>(consumers.keySet());
		// consumerCount must not exceed consumers.size(), or get throws IndexOutOfBoundsException.
		for(int i = 0; i < consumerCount; i++) {
			String phoneNo = phoneNos.get(i);
			String[] infos = consumers.get(phoneNo);
			if(i < callingCount) callingPartyInfoProps.setProperty(phoneNo, infos[0]);
			// Position alone decides the account type: with callingCount 8000, i = 7999 gives
			// INNER and i = 8000 gives OUTER, for a value such as name_OUTER_FAMILY.
			consumerInfoProps.setProperty(phoneNo, infos[0] + "_" + (i < callingCount ? "INNER" : "OUTER") + "_" + infos[1]);
		}
		try(OutputStream out = new FileOutputStream(strOutputDir + "/CallingPartyInfo" + ext + ".properties")) {
			callingPartyInfoProps.store(out, "主叫方（被监控的用户）");
		}
		try(OutputStream out = new FileOutputStream(strOutputDir + "/AllConsumerInfo" + ext + ".properties")) {
			consumerInfoProps.store(out, "所有的用户：姓名_账户类型_业务类型");
		}
	}

	public static void main(String[] args) throws IOException {
		// The data depend on the exact sequence of Random calls, so adding, removing or reordering
		// any nextInt or nextBoolean changes every generated record.
		Random random = new Random(20210101L);
		//手机号码匹配
		String mobileRegExp = "1((3[0-9])|(4[14-8])|(5[0-35-9])|(6[5-7])|(7[014-8])|(8[0-9])|(9[189]))\\d{8}";
		Map<String, String[]> consumers = new LinkedHashMap<String, String[]>();
		// Each candidate is "1" plus ten random digits; ones rejected by the prefix pattern, or
		// already present, are retried without consuming a slot.
		while(consumers.size() < 10000) {
			StringBuilder sbPhoneNo = new StringBuilder("1");
			for(int i = 0; i < 10; i++) {
				sbPhoneNo.append(random.nextInt(10));
			}
			String phoneNo = sbPhoneNo.toString();
			if(!phoneNo.matches(mobileRegExp) || consumers.containsKey(phoneNo)) continue;
			String name = surnames[random.nextInt(surnames.length)] + givenNames[random.nextInt(givenNames.length)];
			// About half the names get a second given-name character.
			if(random.nextBoolean()) name += givenNames[random.nextInt(givenNames.length)];
			consumers.put(phoneNo, new String[]{name, bizTypes[random.nextInt(bizTypes.length)]});
		}
		// args[0] is the output directory; running without it throws
		// ArrayIndexOutOfBoundsException.
		writeInfos(args[0], "", 8000, 10000, consumers);
		writeInfos(args[0], "_any", 200, 300, consumers);
	}
}
