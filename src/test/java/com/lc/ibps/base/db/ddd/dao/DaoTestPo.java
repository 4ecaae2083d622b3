/*
 * Test entity for the DAO tests, with a unique name and an integer amount, written both through
 * the project's DAOs and through the MyBatis-Plus mapper. Audit fields are marked for MyBatis-Plus
 * filling: INSERT-filled on insert and UPDATE-filled on updateById. Of these, only createIp,
 * updateIp and deleted have accessors in this class.
 */
package com.lc.ibps.base.db.ddd.dao;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.validation.UniqueProperty;

/**
 * 测试实体，表 ibps_dao_test（列名为属性名的下划线形式），名称唯一。
 */
@TableName("ibps_dao_test")
public class DaoTestPo extends AbstractPo<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Subject of the DAO's uniqueness check: creating or updating with a name another row already
	 * holds is refused, as MyBatisDaoImplTest asserts.
	 */
	@UniqueProperty
	private String name;
	private Integer amount;
	// MyBatis-Plus 只认字段上的填充注解：基类的审计字段在此再声明一次，读写仍经基类的 getter/setter
	@TableField(fill = FieldFill.INSERT)
	private String ip;
	@TableField(fill = FieldFill.INSERT)
	private String createBy;
	@TableField(fill = FieldFill.INSERT)
	private Date createTime;
	@TableField(fill = FieldFill.UPDATE)
	private String updateBy;
	@TableField(fill = FieldFill.UPDATE)
	private Date updateTime;
	@TableField(fill = FieldFill.INSERT)
	private String createIp;
	@TableField(fill = FieldFill.UPDATE)
	private String updateIp;
	/**
	 * Filled on insert only; the mapper test expects "N" after mapper.insert.
	 */
	@TableField(fill = FieldFill.INSERT)
	private String deleted;

	public DaoTestPo() {
	}

	public DaoTestPo(String name, Integer amount) {
		this.name = name;
		this.amount = amount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAmount() {
		return amount;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public String getCreateIp() {
		return createIp;
	}

	public void setCreateIp(String createIp) {
		this.createIp = createIp;
	}

	public String getUpdateIp() {
		return updateIp;
	}

	public void setUpdateIp(String updateIp) {
		this.updateIp = updateIp;
	}

	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}
}
