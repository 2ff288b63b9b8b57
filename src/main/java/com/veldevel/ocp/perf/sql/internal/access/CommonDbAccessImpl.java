/*
 * Spring service that answers foundRowsOrElse with the mapper's foundRows result and
 * getVersionComment with the mapper's version comment.
 */
package com.veldevel.ocp.perf.sql.internal.access;

import com.veldevel.ocp.perf.sql.access.CommonAccess;
import com.veldevel.ocp.perf.sql.monitordb.dao.MonitordbMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 公共表
 */
@Service
public class CommonDbAccessImpl implements CommonAccess {

    @Autowired
    MonitordbMapper mapper;

    @Override
    public Long foundRowsOrElse(Long foundRows) {
        return mapper.foundRows();
    }

    public String getVersionComment() {
        return mapper.getVersionComment();
    }

}
