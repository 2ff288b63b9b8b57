package com.veldevel.ocp.core.metadb.dao.common;

import org.apache.ibatis.annotations.Mapper;

/**
 * Servers of this program that share the work.
 */
@Mapper
public interface DistributedServerDao {

    /**
     * Number of servers of this program that share the work.
     */
    Integer getOcpServerCount();
}
