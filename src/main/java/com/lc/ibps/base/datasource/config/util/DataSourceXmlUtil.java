/*
 * Parses the platform data source XML into DataSourceVo objects, one per dataSource element. Each
 * element's children become a flat name-to-text map. toVo merges that map over the platform's
 * shared pool variables, then splits it into the fixed connection fields and the remaining pool
 * properties. DataSourceYmlUtil reuses toVo for configured entries, so both sources follow the
 * same rules.
 */
package com.lc.ibps.base.datasource.config.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.db.config.DataSourcePlatformConfig;

import cn.hutool.core.util.XmlUtil;

/**
 * 平台数据源 XML（conf/dataSource-platform*.xml）转数据源定义。格式：
 * <pre>
 * &lt;dataSources&gt;
 *   &lt;dataSource&gt;
 *     &lt;alias&gt;platform&lt;/alias&gt;
 *     &lt;dbType&gt;mysql&lt;/dbType&gt;            （可省，按 url 判断）
 *     &lt;default&gt;true&lt;/default&gt;
 *     &lt;driverClassName&gt;com.mysql.cj.jdbc.Driver&lt;/driverClassName&gt;
 *     &lt;url&gt;jdbc:mysql://127.0.0.1:3306/ibps&lt;/url&gt;
 *     &lt;username&gt;ibps&lt;/username&gt;
 *     &lt;password&gt;ibps&lt;/password&gt;
 *     &lt;maxActive&gt;20&lt;/maxActive&gt;          （其余子元素为连接池属性）
 *   &lt;/dataSource&gt;
 * &lt;/dataSources&gt;
 * </pre>
 */
public class DataSourceXmlUtil {

	public static List<DataSourceVo> toVos(String xml, DataSourcePlatformConfig dataSourcePlatformConfig) {
		List<DataSourceVo> vos = new ArrayList<>();
		Element root = XmlUtil.parseXml(xml).getDocumentElement();
		for (Element dataSource : XmlUtil.getElements(root, "dataSource")) {
			Map<String, Object> props = new HashMap<>();
			// A null tag name makes Hutool return every child element. Text is trimmed, so
			// whitespace around values is ignored. A repeated tag keeps its last value.
			for (Element prop : XmlUtil.getElements(dataSource, null)) {
				props.put(prop.getTagName(), prop.getTextContent().trim());
			}
			vos.add(toVo(props, dataSourcePlatformConfig));
		}
		return vos;
	}

	/**
	 * 一个数据源的属性转定义：alias、dbType、default、driverClassName、url、username、password 之外的为连接池属性，
	 * 缺的连接池属性取平台公共配置。
	 */
	static DataSourceVo toVo(Map<String, Object> props, DataSourcePlatformConfig dataSourcePlatformConfig) {
		Map<String, Object> variables = new HashMap<>(dataSourcePlatformConfig.getVariables());
		// Entry values override shared ones: shared maxActive 50 and entry maxActive 20 give 20.
		variables.putAll(props);
		DataSourceVo vo = new DataSourceVo();
		// remove both reads a key and takes it out, so only pool properties are left in variables.
		vo.setAlias(str(variables.remove("alias")));
		// Anything other than a case-insensitive "true", including a missing element, makes the
		// entry non-default.
		vo.setIsDefault(Boolean.parseBoolean(str(variables.remove("default"))));
		vo.setDriverClassName(str(variables.remove("driverClassName")));
		vo.setDriverUrl(str(variables.remove("url")));
		vo.setUsername(str(variables.remove("username")));
		vo.setPassword(str(variables.remove("password")));
		String dbType = str(variables.remove("dbType"));
		vo.setDbType(StringUtil.isBlank(dbType) ? DbConstant.getDbTypeByUrl(vo.getDriverUrl()) : dbType);
		vo.setVariables(variables);
		return vo;
	}

	private static String str(Object value) {
		return value == null ? null : value.toString();
	}
}
