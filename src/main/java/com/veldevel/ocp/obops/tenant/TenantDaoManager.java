package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TenantDaoManager {

    @Autowired
    private ObTenantRepository obTenantRepository;

    /**
     * Returns an empty list for a cluster that has no tenants.
     */
    public List<ObTenantEntity> listTenant(Long clusterId) {
        return obTenantRepository.findByClusterId(clusterId);
    }

    public List<ObTenantEntity> listAllTenant() {
        return obTenantRepository.findAll();
    }

    /**
     * Tenant of the cluster with this OB tenant id; throws NotFoundException when there is none.
     */
    public ObTenantEntity nullSafeGetTenant(Long clusterId, Long obTenantId) {
        // Looks up by the obTenantId column within the cluster, unlike
        // nullSafeGetTenantByTenantId, which takes the row id.
        return obTenantRepository.findByClusterIdAndObTenantId(clusterId, obTenantId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_TENANT_ID_NOT_FOUND, obTenantId));
    }

    /**
     * Tenant of the cluster with this id; throws NotFoundException when there is none.
     */
    public ObTenantEntity nullSafeGetTenantByTenantId(Long clusterId, Long tenantId) {
        // Reports OB_TENANT_ID_NOT_FOUND with the row id, the same code the obTenantId lookup
        // uses.
        return obTenantRepository.findByClusterIdAndId(clusterId, tenantId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_TENANT_ID_NOT_FOUND, tenantId));
    }
}
