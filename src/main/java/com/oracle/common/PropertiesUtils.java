/*
 * Loads config.properties from the context class loader once, during class initialization, and
 * serves lookups from that shared Properties for the rest of the run.
 */
package com.oracle.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**配置文件读取工具类：类加载时从类路径加载一次config.properties
 * @Title: PropertiesUtils.java
 * @Package: com.oracle.common
 * @ClassName: PropertiesUtils
 */
public class PropertiesUtils {

	private static Properties props = new Properties();

	static {
		//通过当前线程的类加载器加载属性文件，加载后关闭输入流
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("config.properties"))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			System.err.println("配置文件加载出错!");
			// An unchecked exception from a static initializer fails class initialization, so
			// later uses of this class get NoClassDefFoundError.
			throw new UncheckedIOException(e);
		}
	}

	/**获取配置项的值，没有该配置项时返回null
	 * @param key
	 * @return
	 */
	public static String getProperty(String key) {
		return props.getProperty(key);
	}
}
