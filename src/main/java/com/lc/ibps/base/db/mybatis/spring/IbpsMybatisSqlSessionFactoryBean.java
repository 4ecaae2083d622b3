/*
 * Lets configuration name index XML files instead of mapper paths. Each index is parsed for mapper
 * entries, and their location patterns are expanded into resources for the MyBatis-Plus factory
 * bean.
 */
package com.lc.ibps.base.db.mybatis.spring;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.parsing.XPathParser;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;

/**
 * SqlSessionFactory 工厂：映射文件位置由汇总文件（conf/ibps-mapping-all.xml）给出。
 */
public class IbpsMybatisSqlSessionFactoryBean extends MybatisSqlSessionFactoryBean {

	/**
	 * 读取汇总文件中各 &lt;mapper location="..."/&gt;（Spring 资源路径，可含通配符），解析后作为映射文件位置。
	 */
	public void setMappingAllLocation(Resource[] mappingAllLocation) throws IOException {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		List<Resource> mapperLocations = new ArrayList<>();
		for (Resource mappingAll : mappingAllLocation) {
			try (InputStream in = mappingAll.getInputStream()) {
				// Index files are read without DTD validation. One location may match several
				// resources; all of them are appended in file and entry order, and duplicates are
				// kept.
				for (XNode mapper : new XPathParser(in).evalNodes("/mappers/mapper")) {
					mapperLocations.addAll(Arrays.asList(resolver.getResources(mapper.getStringAttribute("location"))));
				}
			}
		}
		// Replaces any mapper locations set earlier with the list combined from all index files.
		setMapperLocations(mapperLocations.toArray(new Resource[0]));
	}
}
