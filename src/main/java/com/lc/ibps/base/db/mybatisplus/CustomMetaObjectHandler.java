/*
 * Supplies MyBatis-Plus auto-fill values. On insert it sets the current user's IP in both ip and
 * createIp, the user id, the current time and a deleted marker of N. On update it sets the
 * updating user's IP, id and time. All user values come from the injected CurrentContext, which
 * must be set before any fill runs.
 */
package com.lc.ibps.base.db.mybatisplus;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.lc.ibps.api.base.context.CurrentContext;

import java.util.Date;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomMetaObjectHandler implements MetaObjectHandler {

    private CurrentContext currentContext;

    @Autowired
    public void setCurrentContext(CurrentContext currentContext) {
        this.currentContext = currentContext;
    }

    @Override
    public void insertFill(MetaObject metaObject) {
        this.strictInsertFill(metaObject, "ip", String.class, currentContext.getCurrentUserIp());
        this.strictInsertFill(metaObject, "createIp", String.class, currentContext.getCurrentUserIp());
        this.strictInsertFill(metaObject, "createBy", String.class, currentContext.getCurrentUserId());
        // A new Date is taken at each fill, so the stored time is that of the statement being
        // prepared.
        this.strictInsertFill(metaObject, "createTime", Date.class, new Date());
        this.strictInsertFill(metaObject, "deleted", String.class, "N");
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        this.strictUpdateFill(metaObject, "updateIp", String.class, currentContext.getCurrentUserIp());
        this.strictUpdateFill(metaObject, "updateBy", String.class, currentContext.getCurrentUserId());
        this.strictUpdateFill(metaObject, "updateTime", Date.class, new Date());
    }
}
