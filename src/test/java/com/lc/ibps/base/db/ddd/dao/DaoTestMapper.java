/*
 * MyBatis-Plus base mapper for DaoTestPo; the tests use its insert and updateById.
 */
package com.lc.ibps.base.db.ddd.dao;

import org.apache.ibatis.annotations.Mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

@Mapper
public interface DaoTestMapper extends BaseMapper<DaoTestPo> {
}
