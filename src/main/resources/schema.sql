-- Monitor database. Times are epoch microseconds.
CREATE TABLE IF NOT EXISTS ob_hist_snapshot (
    cluster_id BIGINT NOT NULL,
    snapshot_id BIGINT NOT NULL,
    ob_cluster_id BIGINT,
    cluster_name VARCHAR(128),
    begin_interval_time BIGINT NOT NULL,
    end_interval_time BIGINT NOT NULL,
    auto_generated TINYINT(1) NOT NULL DEFAULT 0,
    error_count BIGINT NOT NULL DEFAULT 0,
    error_info TEXT,
    create_time BIGINT,
    PRIMARY KEY (cluster_id, snapshot_id)
);

-- Split by day by the partitioning daemon.
CREATE TABLE IF NOT EXISTS ocp_perf_sql_diagnosis_task (
    id BIGINT NOT NULL AUTO_INCREMENT,
    task_name VARCHAR(128) NOT NULL,
    begin_interval_time BIGINT NOT NULL,
    end_interval_time BIGINT NOT NULL,
    execute_time BIGINT,
    status VARCHAR(16) NOT NULL,
    PRIMARY KEY (id, begin_interval_time),
    KEY idx_task_name (task_name, execute_time)
) PARTITION BY RANGE (begin_interval_time) (PARTITION pmax VALUES LESS THAN MAXVALUE);

-- Split by day by the partitioning daemon.
CREATE TABLE IF NOT EXISTS ocp_perf_sql_diagnosis (
    id BIGINT NOT NULL AUTO_INCREMENT,
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    db_name VARCHAR(128) NOT NULL,
    sql_id VARCHAR(64) NOT NULL,
    diagnosis_type VARCHAR(64) NOT NULL,
    diagnosis TEXT,
    first_execute_time BIGINT NOT NULL,
    last_execute_time BIGINT NOT NULL,
    PRIMARY KEY (id, first_execute_time),
    UNIQUE KEY uk_sql_diagnosis (ob_cluster_id, cluster_name, ob_tenant_id, db_name, sql_id, diagnosis_type,
        first_execute_time)
) PARTITION BY RANGE (first_execute_time) (PARTITION pmax VALUES LESS THAN MAXVALUE);

-- One row per SQL and snapshot, with the snapshot's interval.
CREATE TABLE IF NOT EXISTS ob_hist_sql_audit_stat (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    snapshot_id BIGINT NOT NULL,
    begin_interval_time BIGINT NOT NULL,
    end_interval_time BIGINT NOT NULL,
    ob_db_id BIGINT,
    db_name VARCHAR(128),
    sql_id VARCHAR(64) NOT NULL,
    executions BIGINT NOT NULL DEFAULT 0,
    fail_count BIGINT NOT NULL DEFAULT 0,
    total_cpu_time BIGINT NOT NULL DEFAULT 0,
    total_elapsed_time BIGINT NOT NULL DEFAULT 0,
    KEY idx_snapshot (ob_cluster_id, snapshot_id),
    KEY idx_time (ob_cluster_id, begin_interval_time)
);

CREATE TABLE IF NOT EXISTS ob_hist_sql_audit_stat_v2 LIKE ob_hist_sql_audit_stat;

-- Plan statistics per collection; cpu_time is the total over the executions, plan_explain the plan
-- tree as JSON.
CREATE TABLE IF NOT EXISTS ob_hist_plan_stat (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cluster_id BIGINT NOT NULL,
    tenant_id BIGINT NOT NULL,
    db_name VARCHAR(128),
    ob_db_id BIGINT,
    sql_id VARCHAR(64) NOT NULL,
    plan_type VARCHAR(16) NOT NULL,
    plan_union_hash VARCHAR(64) NOT NULL,
    first_load_time BIGINT NOT NULL,
    executions BIGINT NOT NULL DEFAULT 0,
    cpu_time BIGINT NOT NULL DEFAULT 0,
    timeout_count BIGINT NOT NULL DEFAULT 0,
    collect_time BIGINT NOT NULL,
    plan_explain TEXT,
    KEY idx_sql (cluster_id, tenant_id, sql_id, collect_time)
);

-- Stands in for the metric store: the tenants' CPU usage samples, from 0 to 1.
CREATE TABLE IF NOT EXISTS ob_tenant_cpu_usage (
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    sample_time BIGINT NOT NULL,
    cpu_usage DOUBLE NOT NULL,
    PRIMARY KEY (ob_cluster_id, cluster_name, ob_tenant_id, sample_time)
);

-- Meta database: the clusters and tenants the platform manages.
CREATE TABLE IF NOT EXISTS ob_cluster (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    UNIQUE KEY uk_ob_cluster (ob_cluster_id, cluster_name)
);

CREATE TABLE IF NOT EXISTS ob_tenant (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cluster_id BIGINT NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    UNIQUE KEY uk_ob_tenant (cluster_id, ob_tenant_id)
);

-- Meta database: the settings' metas, and their values per cluster and tenant, a null id standing
-- for the level above (both null: global).
CREATE TABLE IF NOT EXISTS property_meta (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `key` VARCHAR(128) NOT NULL,
    value TEXT,
    masked TINYINT(1) NOT NULL DEFAULT 0,
    visible TINYINT(1) NOT NULL DEFAULT 1,
    update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
    UNIQUE KEY uk_property_meta (`key`)
);

CREATE TABLE IF NOT EXISTS property_value (
    cluster_id BIGINT,
    tenant_id BIGINT,
    `key` VARCHAR(128) NOT NULL,
    value TEXT,
    update_time TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
    UNIQUE KEY uk_property_value (cluster_id, tenant_id, `key`)
);
