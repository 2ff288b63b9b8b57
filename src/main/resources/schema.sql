
-- rows stored by the alarm module (ISqlAggregateDataService.batchSave)
CREATE TABLE IF NOT EXISTS sql_aggregate_data (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    timestamp BIGINT NOT NULL,
    tags TEXT,
    fields TEXT
);

-- task runs of the task engine (core.task), one row per submitted task
CREATE TABLE IF NOT EXISTS task_instance (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(128) NOT NULL,
    state VARCHAR(32) NOT NULL,
    type VARCHAR(32) NOT NULL,
    create_time DATETIME NOT NULL,
    start_time DATETIME,
    end_time DATETIME
);

-- managed OB clusters and their tenants, servers and zones (meta database)
CREATE TABLE IF NOT EXISTS ob_cluster (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(128) NOT NULL,
    ob_cluster_id BIGINT NOT NULL,
    status VARCHAR(32),
    ob_version VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS ob_tenant (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    mode VARCHAR(32),
    cluster_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS ob_server (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_server_id BIGINT,
    ip VARCHAR(64) NOT NULL,
    port INT NOT NULL,
    host_id BIGINT,
    cluster_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS ob_zone (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(128) NOT NULL,
    cluster_id BIGINT NOT NULL
);

-- changes of host agent config values per service
CREATE TABLE IF NOT EXISTS host_agent_config_properties_change_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    service_id BIGINT NOT NULL,
    service_type VARCHAR(32) NOT NULL,
    name VARCHAR(128) NOT NULL,
    previous_value VARCHAR(256),
    current_value VARCHAR(256),
    update_time TIMESTAMP WITH TIME ZONE NOT NULL
);

-- servers of this program
CREATE TABLE IF NOT EXISTS distributed_server (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(64) NOT NULL,
    port INT NOT NULL
);
