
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

-- per-cluster SQL collection config history (one row per change; collection_name = pipeline task name)
CREATE TABLE IF NOT EXISTS ob_cluster_collection_config_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL,
    ob_cluster_name VARCHAR(128) NOT NULL,
    collection_name VARCHAR(64) NOT NULL,
    collect_batch_count INT,
    collect_query_timeout_us BIGINT,
    collect_elapsed_threshold_us BIGINT,
    min_collect_interval_us BIGINT,
    report_batch_count INT,
    report_interval_us BIGINT,
    report_query_timeout_us BIGINT,
    min_ob_version VARCHAR(64),
    max_ob_version VARCHAR(64),
    disable_collect_expr VARCHAR(1024),
    update_time TIMESTAMP WITH TIME ZONE NOT NULL
);

-- global SQL collection config history of the agents (one row per change; collection_name = pipeline task name)
CREATE TABLE IF NOT EXISTS ob_agent_collection_config_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    collection_name VARCHAR(64) NOT NULL,
    enable_collect BOOLEAN NOT NULL,
    collect_batch_count INT,
    collect_query_timeout_us BIGINT,
    collect_elapsed_threshold_us BIGINT,
    min_collect_interval_us BIGINT,
    report_batch_count INT,
    report_interval_us BIGINT,
    report_query_timeout_us BIGINT,
    min_ob_version VARCHAR(64),
    max_ob_version VARCHAR(64),
    update_time TIMESTAMP WITH TIME ZONE NOT NULL
);

-- Default global config: each pipeline collects, written only where that pipeline has no row yet
INSERT INTO ob_agent_collection_config_history (collection_name, enable_collect, update_time)
SELECT d.collection_name, TRUE, CURRENT_TIMESTAMP
FROM (VALUES ('sql_audit'), ('plan_stat'), ('sql_plan_monitor'), ('session_event'), ('sql_transaction'),
    ('slow_sql')) AS d(collection_name)
WHERE NOT EXISTS (SELECT 1 FROM ob_agent_collection_config_history h WHERE h.collection_name = d.collection_name);

-- SQL texts collected from the managed clusters (V1); one row per SQL of a tenant database
CREATE TABLE IF NOT EXISTS sql_text (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT,
    ob_db_id BIGINT NOT NULL,
    db_name VARCHAR(128),
    user_name VARCHAR(128),
    sql_id VARCHAR(64) NOT NULL,
    sql_text TEXT,
    statement TEXT,
    sql_type VARCHAR(32),
    table_list TEXT,
    collect_time_us BIGINT NOT NULL,
    create_time TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, sql_id)
);

-- SQL texts (V2); the SQL parse schedule writes parsed texts here by their unique key
CREATE TABLE IF NOT EXISTS sql_text_v2 (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT,
    ob_db_id BIGINT NOT NULL,
    db_name VARCHAR(128),
    user_name VARCHAR(128),
    sql_id VARCHAR(64) NOT NULL,
    sql_text TEXT,
    statement TEXT,
    sql_type VARCHAR(32),
    table_list TEXT,
    collect_time_us BIGINT NOT NULL,
    create_time TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, sql_id)
);

-- cached plans of each SQL per server (V1); first_load_time and collect_time_us in microseconds
CREATE TABLE IF NOT EXISTS plan (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT,
    ob_db_id BIGINT,
    sql_id VARCHAR(64),
    plan_id BIGINT,
    plan_hash BIGINT,
    plan_union_hash VARCHAR(64),
    plan_type INT,
    first_load_time BIGINT,
    outline_id BIGINT,
    outline_data TEXT,
    collect_time_us BIGINT
);

-- cached plans (V2)
CREATE TABLE IF NOT EXISTS plan_v2 (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT,
    ob_db_id BIGINT,
    sql_id VARCHAR(64),
    plan_id BIGINT,
    plan_hash BIGINT,
    plan_union_hash VARCHAR(64),
    plan_type INT,
    first_load_time BIGINT,
    outline_id BIGINT,
    outline_data TEXT,
    collect_time_us BIGINT
);

-- operator lines of physical plans per server (V1)
CREATE TABLE IF NOT EXISTS plan_physical_explain (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT,
    sql_id VARCHAR(64),
    plan_id BIGINT,
    plan_union_hash VARCHAR(64),
    operator_id INT,
    parent_id INT,
    depth INT,
    operator VARCHAR(256),
    object_name VARCHAR(256),
    `rows` BIGINT,
    cost BIGINT,
    property TEXT
);

-- operator lines of physical plans (V2)
CREATE TABLE IF NOT EXISTS plan_physical_explain_v2 (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT,
    sql_id VARCHAR(64),
    plan_id BIGINT,
    plan_union_hash VARCHAR(64),
    operator_id INT,
    parent_id INT,
    depth INT,
    operator VARCHAR(256),
    object_name VARCHAR(256),
    `rows` BIGINT,
    cost BIGINT,
    property TEXT
);

-- operator lines of logical plans
CREATE TABLE IF NOT EXISTS plan_logical_explain (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    sql_id VARCHAR(64),
    plan_id BIGINT,
    plan_union_hash VARCHAR(64),
    operator_id INT,
    parent_id INT,
    depth INT,
    operator VARCHAR(256),
    object_name VARCHAR(256),
    `rows` BIGINT,
    cost BIGINT,
    property TEXT
);

-- execution stats of each plan per interval (V1); times in microseconds
CREATE TABLE IF NOT EXISTS plan_raw_stat (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT,
    ob_db_id BIGINT,
    sql_id VARCHAR(64),
    plan_id BIGINT,
    plan_hash BIGINT,
    plan_union_hash VARCHAR(64),
    start_time_us BIGINT,
    end_time_us BIGINT,
    exec BIGINT,
    elapsed_time_us BIGINT,
    cpu_time_us BIGINT
);

-- execution stats of each plan per interval (V2)
CREATE TABLE IF NOT EXISTS plan_raw_stat_v2 (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT,
    ob_db_id BIGINT,
    sql_id VARCHAR(64),
    plan_id BIGINT,
    plan_hash BIGINT,
    plan_union_hash VARCHAR(64),
    start_time_us BIGINT,
    end_time_us BIGINT,
    exec BIGINT,
    elapsed_time_us BIGINT,
    cpu_time_us BIGINT
);

-- runtime figures of each plan line of traced executions; times in microseconds
CREATE TABLE IF NOT EXISTS sql_plan_monitor (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT,
    trace_id VARCHAR(128),
    sql_id VARCHAR(64),
    plan_line_id INT,
    plan_operation VARCHAR(256),
    starts BIGINT,
    output_rows BIGINT,
    first_refresh_time_us BIGINT,
    last_refresh_time_us BIGINT
);

-- real sql ids seen for the statement id of a dynamic SQL
CREATE TABLE IF NOT EXISTS dynamic_sql (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    db_name VARCHAR(128) NOT NULL,
    statement_id VARCHAR(64) NOT NULL,
    sql_id VARCHAR(64) NOT NULL,
    collect_time_us BIGINT,
    PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, db_name, statement_id, sql_id)
);

-- SQL alarm counts per cluster, tenant, alarm type and window (SqlAlarmDataAggregateDao)
CREATE TABLE IF NOT EXISTS sql_alarm_data_aggregate (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    sql_alarm_type VARCHAR(64) NOT NULL,
    start_time_us BIGINT NOT NULL,
    end_time_us BIGINT NOT NULL,
    count BIGINT NOT NULL,
    PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, sql_alarm_type, start_time_us, end_time_us)
);

-- SQL alarm thresholds per cluster, tenant and alarm type (OasSqlAlarmThresholdDao)
CREATE TABLE IF NOT EXISTS oas_sql_alarm_threshold (
    cluster_id BIGINT NOT NULL,
    tenant_id BIGINT NOT NULL,
    sql_alarm_type VARCHAR(64) NOT NULL,
    threshold BIGINT NOT NULL,
    PRIMARY KEY (cluster_id, tenant_id, sql_alarm_type)
);

-- runs of named SQL scan tasks and their windows in us (OcpPerfSqlDiagnosisTaskDao)
CREATE TABLE IF NOT EXISTS ocp_perf_sql_diagnosis_task (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_name VARCHAR(256) NOT NULL,
    begin_interval_time BIGINT,
    end_interval_time BIGINT,
    status VARCHAR(32),
    executor VARCHAR(64),
    create_time TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP
);

-- SQL audit statistics per SQL, server and interval (times in us), one table per stat level
-- (StatTableName.sqlStatTable: level 0 raw, 1 and 2 rolled up); the _v2 tables are the V2 store
CREATE TABLE IF NOT EXISTS sql_audit_stat_0 (
    ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL, ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT NOT NULL, ob_db_id BIGINT NOT NULL, ob_user_id BIGINT NOT NULL, sql_id VARCHAR(64) NOT NULL,
    begin_interval_time BIGINT NOT NULL, end_interval_time BIGINT NOT NULL,
    executions BIGINT, fail_count BIGINT, elapsed_time BIGINT, max_elapsed_time_us BIGINT,
    cpu_time_us BIGINT, max_cpu_time_us BIGINT, total_wait_time_us BIGINT, max_total_wait_time_us BIGINT,
    total_waits BIGINT, affected_rows BIGINT, max_affected_rows BIGINT, return_rows BIGINT, max_return_rows BIGINT,
    remote_plan_count BIGINT, dist_plan_count BIGINT,
    PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, ob_user_id, sql_id, begin_interval_time)
);

CREATE TABLE IF NOT EXISTS sql_audit_stat_1 (
    ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL, ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT NOT NULL, ob_db_id BIGINT NOT NULL, ob_user_id BIGINT NOT NULL, sql_id VARCHAR(64) NOT NULL,
    begin_interval_time BIGINT NOT NULL, end_interval_time BIGINT NOT NULL,
    executions BIGINT, fail_count BIGINT, elapsed_time BIGINT, max_elapsed_time_us BIGINT,
    cpu_time_us BIGINT, max_cpu_time_us BIGINT, total_wait_time_us BIGINT, max_total_wait_time_us BIGINT,
    total_waits BIGINT, affected_rows BIGINT, max_affected_rows BIGINT, return_rows BIGINT, max_return_rows BIGINT,
    remote_plan_count BIGINT, dist_plan_count BIGINT,
    PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, ob_user_id, sql_id, begin_interval_time)
);

CREATE TABLE IF NOT EXISTS sql_audit_stat_2 (
    ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL, ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT NOT NULL, ob_db_id BIGINT NOT NULL, ob_user_id BIGINT NOT NULL, sql_id VARCHAR(64) NOT NULL,
    begin_interval_time BIGINT NOT NULL, end_interval_time BIGINT NOT NULL,
    executions BIGINT, fail_count BIGINT, elapsed_time BIGINT, max_elapsed_time_us BIGINT,
    cpu_time_us BIGINT, max_cpu_time_us BIGINT, total_wait_time_us BIGINT, max_total_wait_time_us BIGINT,
    total_waits BIGINT, affected_rows BIGINT, max_affected_rows BIGINT, return_rows BIGINT, max_return_rows BIGINT,
    remote_plan_count BIGINT, dist_plan_count BIGINT,
    PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, ob_user_id, sql_id, begin_interval_time)
);

CREATE TABLE IF NOT EXISTS sql_audit_stat_0_v2 (
    ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL, ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT NOT NULL, ob_db_id BIGINT NOT NULL, ob_user_id BIGINT NOT NULL, sql_id VARCHAR(64) NOT NULL,
    begin_interval_time BIGINT NOT NULL, end_interval_time BIGINT NOT NULL,
    executions BIGINT, fail_count BIGINT, elapsed_time BIGINT, max_elapsed_time_us BIGINT,
    cpu_time_us BIGINT, max_cpu_time_us BIGINT, total_wait_time_us BIGINT, max_total_wait_time_us BIGINT,
    total_waits BIGINT, affected_rows BIGINT, max_affected_rows BIGINT, return_rows BIGINT, max_return_rows BIGINT,
    remote_plan_count BIGINT, dist_plan_count BIGINT,
    PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, ob_user_id, sql_id, begin_interval_time)
);

CREATE TABLE IF NOT EXISTS sql_audit_stat_1_v2 (
    ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL, ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT NOT NULL, ob_db_id BIGINT NOT NULL, ob_user_id BIGINT NOT NULL, sql_id VARCHAR(64) NOT NULL,
    begin_interval_time BIGINT NOT NULL, end_interval_time BIGINT NOT NULL,
    executions BIGINT, fail_count BIGINT, elapsed_time BIGINT, max_elapsed_time_us BIGINT,
    cpu_time_us BIGINT, max_cpu_time_us BIGINT, total_wait_time_us BIGINT, max_total_wait_time_us BIGINT,
    total_waits BIGINT, affected_rows BIGINT, max_affected_rows BIGINT, return_rows BIGINT, max_return_rows BIGINT,
    remote_plan_count BIGINT, dist_plan_count BIGINT,
    PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, ob_user_id, sql_id, begin_interval_time)
);

CREATE TABLE IF NOT EXISTS sql_audit_stat_2_v2 (
    ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL, ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT NOT NULL, ob_db_id BIGINT NOT NULL, ob_user_id BIGINT NOT NULL, sql_id VARCHAR(64) NOT NULL,
    begin_interval_time BIGINT NOT NULL, end_interval_time BIGINT NOT NULL,
    executions BIGINT, fail_count BIGINT, elapsed_time BIGINT, max_elapsed_time_us BIGINT,
    cpu_time_us BIGINT, max_cpu_time_us BIGINT, total_wait_time_us BIGINT, max_total_wait_time_us BIGINT,
    total_waits BIGINT, affected_rows BIGINT, max_affected_rows BIGINT, return_rows BIGINT, max_return_rows BIGINT,
    remote_plan_count BIGINT, dist_plan_count BIGINT,
    PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, ob_db_id, ob_user_id, sql_id, begin_interval_time)
);

-- sampled slow SQL executions (times in us); is_inner_sql marks SQL the database runs for itself
CREATE TABLE IF NOT EXISTS sql_audit_sample (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL, ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT, ob_db_id BIGINT, db_name VARCHAR(128), ob_user_id BIGINT, user_name VARCHAR(128),
    sql_id VARCHAR(64) NOT NULL, trace_id VARCHAR(128), plan_id BIGINT, request_time_us BIGINT NOT NULL,
    elapsed_time_us BIGINT, cpu_time_us BIGINT, total_wait_time_us BIGINT, affected_rows BIGINT, return_rows BIGINT,
    ret_code INT, full_sql_text TEXT, params_value TEXT, is_inner_sql BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS sql_audit_sample_v2 (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL, ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT, ob_db_id BIGINT, db_name VARCHAR(128), ob_user_id BIGINT, user_name VARCHAR(128),
    sql_id VARCHAR(64) NOT NULL, trace_id VARCHAR(128), plan_id BIGINT, request_time_us BIGINT NOT NULL,
    elapsed_time_us BIGINT, cpu_time_us BIGINT, total_wait_time_us BIGINT, affected_rows BIGINT, return_rows BIGINT,
    ret_code INT, full_sql_text TEXT, params_value TEXT, is_inner_sql BOOLEAN NOT NULL DEFAULT FALSE
);

-- slow SQL statistics: samples summed per SQL and interval (times in us), read by id for alarms
CREATE TABLE IF NOT EXISTS sql_audit_sample_statistics (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL, ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT, ob_db_id BIGINT, ob_user_id BIGINT, sql_id VARCHAR(64) NOT NULL,
    start_time_us BIGINT NOT NULL, end_time_us BIGINT NOT NULL, is_inner_sql BOOLEAN NOT NULL DEFAULT FALSE,
    exec BIGINT, fail_count BIGINT, elapsed_time_us BIGINT, max_elapsed_time_us BIGINT,
    cpu_time_us BIGINT, max_cpu_time_us BIGINT, total_wait_time_us BIGINT, max_total_wait_time_us BIGINT,
    total_waits BIGINT, affected_rows BIGINT, max_affected_rows BIGINT, return_rows BIGINT, max_return_rows BIGINT,
    remote_plan_count BIGINT, dist_plan_count BIGINT
);

CREATE TABLE IF NOT EXISTS sql_audit_sample_statistics_v2 (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL, ob_tenant_id BIGINT NOT NULL,
    ob_server_id BIGINT, ob_db_id BIGINT, ob_user_id BIGINT, sql_id VARCHAR(64) NOT NULL,
    start_time_us BIGINT NOT NULL, end_time_us BIGINT NOT NULL, is_inner_sql BOOLEAN NOT NULL DEFAULT FALSE,
    exec BIGINT, fail_count BIGINT, elapsed_time_us BIGINT, max_elapsed_time_us BIGINT,
    cpu_time_us BIGINT, max_cpu_time_us BIGINT, total_wait_time_us BIGINT, max_total_wait_time_us BIGINT,
    total_waits BIGINT, affected_rows BIGINT, max_affected_rows BIGINT, return_rows BIGINT, max_return_rows BIGINT,
    remote_plan_count BIGINT, dist_plan_count BIGINT
);

-- roll-up progress per server and stat table (progress_key = StatTableName.sqlStatTable(level), progress in us)
CREATE TABLE IF NOT EXISTS stat_server_progress (
    progress_key VARCHAR(64) NOT NULL, ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL,
    ob_server_id BIGINT NOT NULL, progress BIGINT NOT NULL, update_time TIMESTAMP,
    PRIMARY KEY (progress_key, ob_cluster_id, cluster_name, ob_server_id)
);

-- diagnosed (anomaly) SQL: one row per finding on a SQL, diagnosed at diagnosis_time_us (SqlDiagnosisDao)
CREATE TABLE IF NOT EXISTS sql_diagnosis (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL, cluster_name VARCHAR(128) NOT NULL, ob_tenant_id BIGINT NOT NULL,
    ob_db_id BIGINT, sql_id VARCHAR(64) NOT NULL, diagnosis VARCHAR(256), diagnosis_time_us BIGINT NOT NULL,
    is_inner_sql BOOLEAN NOT NULL DEFAULT FALSE
);
