package com.lc.ibps.base.db.mybatis;

/**
 * MyBatis 模板提供者（配置中注册为 mybatisTemplateProvider）。
 */
public class MybatisTemplateProvider {
}
