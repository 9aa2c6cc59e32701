-- The SQL-diagnosis settings' metas, inserted where missing.
INSERT IGNORE INTO property_meta (`key`, value) VALUES
    ('ocp.perf.sql-diag.index-diagnoser-config', '{}'),
    ('ocp.perf.sql-diag.perf-diagnoser-config', '{}'),
    ('ocp.perf.sql.diag-plan-change-config', '{}'),
    ('ocp.perf.sql-diag.ineffective-hint-config', '{}'),
    ('ocp.perf.sql-diag.awful-performance-index-used-config', '{}'),
    ('ocp.perf.sql-diag.table-scan-index-not-used-config', '{}'),
    ('ocp.perf.sql-diag.table-scan-index-not-exists-config', '{}'),
    ('ocp.perf.sql-diag.row-lock-contention-high-config', '{}'),
    ('ocp.perf.sql-diag.performance-degradation-config', '{}'),
    ('ocp.perf.sql-diag.execution-spike-config', '{}'),
    ('ocp.perf.sql-diag.cpu-time-proportion-high-config', '{}'),
    ('ocp.perf.sql-diag.performance-degradation-after-plan-changed-config', '{}'),
    ('ocp.perf.sql-diag.database-white-list', '');
