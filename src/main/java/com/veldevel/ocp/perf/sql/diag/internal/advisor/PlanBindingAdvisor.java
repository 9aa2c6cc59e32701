/*
 * Looks for an older execution plan of a SQL whose CPU cost clearly beats the plan in use, and
 * proposes binding it. advise with a SqlStatDataContext lists raw plan rows for a recent window
 * and picks through getBestPlan. The interval overloads load pre-aggregated plan groups with their
 * explains and pick through getBestPlanFromPlanGroup. Both paths compare only LOCAL plans and
 * treat the plan with the latest first-load time as current. Both scale each candidate's average
 * CPU time by getMultiply before comparing, and give no advice when the current plan's average CPU
 * time is below 1.
 */
package com.veldevel.ocp.perf.sql.diag.internal.advisor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.common.sql.SqlType;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.perf.sql.PlanRawStatService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseUtils;
import com.veldevel.ocp.perf.sql.model.PlanExplain;
import com.veldevel.ocp.perf.sql.model.PlanStatBase;
import com.veldevel.ocp.perf.sql.model.PlanStatDetail;
import com.veldevel.ocp.perf.sql.model.PlanStatGroup;
import com.veldevel.ocp.perf.sql.model.PlanType;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.param.QueryTopPlanParam;
import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.PlanBindingAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PlanBindingAdvisor extends AbstractSqlTuningAdvisor {

    private static final AdviceType TYPE = AdviceType.PLAN_BINDING;

    @Autowired
    private PlanRawStatService planRawStatService;

    @Autowired
    private SqlStatProperties properties;

    /**
     * Statement types accepted by needTuning.
     */
    private static final Set<SqlType> SUPPORT_SQL_TYPE_SET = new HashSet<>(
            Arrays.asList(SqlType.SELECT, SqlType.SELECT_FOR_UPDATE, SqlType.UPDATE,
                    SqlType.DELETE, SqlType.MERGE, SqlType.REPLACE, SqlType.INSERT));

    public PlanBindingAdvisor() {
        super(AdviceType.PLAN_BINDING);
    }

    @Override
    public List<SqlAdvice> advise(SqlStatDataContext context, SqlInfo sqlInfo) {
        // Without a database name no plan query is made and no advice is given.
        if (sqlInfo.dbName == null) {
            return Collections.emptyList();
        }
        OffsetDateTime now = OffsetDateTime.now();
        // The window ends at the call time and reaches back by the configured advisor range, so
        // results depend on when this runs.
        QueryTopPlanParam param = QueryTopPlanParam.builder()
                .clusterId(context.clusterId)
                .tenantId(context.tenantId)
                .sqlId(sqlInfo.sqlId)
                .dbName(sqlInfo.dbName)
                .endTime(now)
                .startTime(now.minus(properties.getTopPlanMaxQueryRangeOfAdvisor()))
                .build();
        // Rows with no executions are dropped, so they neither form hash groups nor can be picked
        // as the latest plan.
        List<PlanStatDetail> topPlan = planRawStatService.listPlan(param).stream()
                .filter(p -> p.getExecutions() > 0L)
                .collect(Collectors.toList());
        log.info("Got {} plans with param:{}", topPlan.size(), param);
        // plan type -> plan union hash 2 plans
        Map<String, Map<String, List<PlanStatDetail>>> group = topPlan.stream()
                .collect(Collectors.groupingBy(PlanStatDetail::getPlanType, Collectors.groupingBy(PlanStatDetail::getPlanUnionHash)));
        log.debug("Got plan group:{} ", group);
        // Only LOCAL plans are compared; the loop returns on the first type that yields a best
        // plan.
        List<PlanType> planTypes = Arrays.asList(PlanType.LOCAL);
        for (PlanType type : planTypes) {
            Optional<PlanStatDetail> plan = getBestPlan(group, type);
            if (plan.isPresent()) {
                // getBestPlan finds a plan only when this type has at least two hash groups, so a
                // row of this type exists and get() has a value; the current plan is the one of
                // this type loaded most recently.
                Optional<PlanStatDetail> curPlan = topPlan.stream().filter(p -> type.name().equals(p.getPlanType())).max(Comparator.comparingLong(PlanStatDetail::getFirstLoadTimeUs));
                // If cur Plan cpu is too small, like 0.x, there is no need to tuning.
                if (curPlan.get().getAvgCpuTime() < 1) {
                    return Collections.emptyList();
                }
                // The advice carries the chosen historical plan, with the current plan attached
                // for comparison.
                PlanBindingAdvice planBindingAdvice = new PlanBindingAdvice(plan.get());
                planBindingAdvice.setCurPlan(curPlan.get());
                return Collections.singletonList(planBindingAdvice);
            }
        }
        return Collections.emptyList();
    }

    /**
     * get best plan by the following three rules quickly.
     * <p>
     * 1. pick the latest plan from all plans, pick all the historical plans,
     * 2.1 the last plan ever timeout, and the historical plans have better plan.
     * 2.2 the last plan never timeout, and the improvement is not satisfactory.
     * <p>
     * If all conditions are met, then it returns the latest plan about the best plan.
     */
    private Optional<PlanStatDetail> getBestPlan(Map<String, Map<String, List<PlanStatDetail>>> group, PlanType type) {
        // Fewer than two distinct union hashes for this type leaves nothing to switch to.
        Map<String, List<PlanStatDetail>> map = group.get(type.name());
        if (map == null || map.size() <= 1) {
            return Optional.empty();
        } else {
            List<PlanStatDetail> allPlans = map.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            // The most recently first-loaded row decides which hash group counts as current.
            Optional<PlanStatDetail> latestPlan = allPlans.stream().max(Comparator.comparingLong(PlanStatDetail::getFirstLoadTimeUs));
            log.info("got last plan:{}", latestPlan);
            if (!latestPlan.isPresent()) {
                return Optional.empty();
            }
            // All rows sharing the latest plan's union hash are pooled: executions and timeouts
            // are summed and CPU time is weighted by executions, e.g. rows (10 executions, avg
            // 4.0) and (30 executions, avg 2.0) give 100 total CPU over 40 executions for avg2.
            List<PlanStatDetail> latestPlanGroup = map.get(latestPlan.get().planUnionHash);
            long totalExecutionsOfLatestPlan = latestPlanGroup.stream().mapToLong(PlanStatBase::getExecutions).sum();
            long totalTimeouts = latestPlanGroup.stream().mapToLong(PlanStatBase::getTimeoutCount).sum();
            boolean isLastPlanTimeoutPlan = totalTimeouts > 0L;
            double totalCpuTimeOfLatestPlan = latestPlanGroup.stream().mapToDouble(p -> p.getExecutions() * p.getAvgCpuTime()).sum();
            double avgCpuTimeOfLatestPlan = SqlStatUtils.avg2(totalCpuTimeOfLatestPlan, totalExecutionsOfLatestPlan);

            // Removes the current hash group from the map passed in, so the group map built in
            // advise no longer holds it after this call; the remaining groups are the candidates.
            map.remove(latestPlan.get().planUnionHash);
            // Candidates are ordered by execution-weighted average CPU time, lowest first, so the
            // cheapest qualifying group wins.
            List<List<PlanStatDetail>> candidatePlans = map.values().stream()
                    .sorted((o1, o2) -> {
                        double e1 = o1.stream().mapToDouble(PlanStatBase::getExecutions).sum();
                        double c1 = o1.stream().mapToDouble(p -> p.getExecutions() * p.getAvgCpuTime()).sum();
                        double e2 = o2.stream().mapToDouble(PlanStatBase::getExecutions).sum();
                        double c2 = o2.stream().mapToDouble(p -> p.getExecutions() * p.getAvgCpuTime()).sum();
                        return Double.compare(SqlStatUtils.avg2(c1, e1), SqlStatUtils.avg2(c2, e2));
                    })
                    .collect(Collectors.toList());
            for (List<PlanStatDetail> pl : candidatePlans) {
                // Each candidate is pooled the same way as the current group; a group with any
                // timeout or with zero total CPU is skipped.
                long executions = pl.stream().mapToLong(PlanStatBase::getExecutions).sum();
                long timeouts = pl.stream().mapToLong(PlanStatBase::getTimeoutCount).sum();
                double cpuTime = pl.stream().mapToDouble(p -> p.getExecutions() * p.getAvgCpuTime()).sum();
                double avgCpuTime = SqlStatUtils.avg2(cpuTime, executions);
                // skip the plan if it has timeout
                if ((timeouts <= 0) && Double.compare(cpuTime, 0D) > 0) {
                    // The multiplier is a margin: with multiply 2, a candidate averaging 10 wins
                    // only if the current group averages above 20, unless the current group has
                    // timed out, in which case the first qualifying candidate is taken.
                    double multiply = getMultiply(avgCpuTime);
                    // 1. pick the latest plan while historical plans better than it.
                    // 2.2 the last plan never timeout, and the improvement is not satisfactory.
                    if (isLastPlanTimeoutPlan || Double.compare(avgCpuTime * multiply, avgCpuTimeOfLatestPlan) < 0) {
                        // Returns the newest row within the winning hash group.
                        return pl.stream().max(Comparator.comparingLong(PlanStatDetail::getFirstLoadTimeUs));
                    }
                }
            }

        }
        return Optional.empty();
    }

    /**
     * Takes the cluster id from the entity and the tenant, database and SQL keys from the audit
     * summary.
     */
    public List<SqlAdvice> advise(ObClusterEntity cluster, SqlAuditStatSummary stat, Interval interval) {
        return advise(cluster.getId(), stat.getTenantId(), stat.dbName, stat.obDbId, stat.sqlId, interval);
    }

    /**
     * Takes cluster and tenant ids from the tenant and the database and SQL keys from sqlInfo.
     */
    public List<SqlAdvice> advise(Tenant tenant, SqlInfo sqlInfo, Interval interval) {
        return advise(tenant.getClusterId(), tenant.getId(), sqlInfo.dbName, sqlInfo.dbId, sqlInfo.sqlId, interval);
    }

    /**
     * Shared path of both interval overloads: it has no null check on dbName, converts the
     * interval bounds to UTC and asks the service to attach plan explains, which are then copied
     * onto the returned plan details.
     */
    private List<SqlAdvice> advise(Long clusterId, Long tenantId, String dbName, Long obDbId, String sqlId, Interval interval) {
        QueryTopPlanParam param = QueryTopPlanParam.builder()
                .clusterId(clusterId)
                .tenantId(tenantId)
                .dbName(dbName)
                .obDbId(obDbId)
                .sqlId(sqlId)
                .startTime(TimeUtils.toUtc(interval.start))
                .endTime(TimeUtils.toUtc(interval.end))
                .attachPlanExplain(true)
                .build();
        List<PlanStatGroup> planGroups = planRawStatService.topPlanGroup(param);
        log.info("Got {} plans with param:{}", planGroups.size(), param);
        // plan type -> List<PlanStatGroup>
        Map<String, List<PlanStatGroup>> group = planGroups.stream()
                .collect(Collectors.groupingBy(PlanStatGroup::getPlanType));
        log.debug("Got plan group:{} ", group);
        List<PlanType> planTypes = Arrays.asList(PlanType.LOCAL);
        for (PlanType type : planTypes) {
            Optional<PlanStatDetail> plan = getBestPlanFromPlanGroup(group, type);
            if (plan.isPresent()) {
                // A best plan needs at least two groups of this type, so this max always finds the
                // current group.
                Optional<PlanStatGroup> curPlan = planGroups.stream()
                        .filter(p -> type.name().equals(p.getPlanType()))
                        .max(Comparator.comparingLong(p -> TimeUtils.toUs(p.getFirstLoadTime())));
                if (curPlan.get().getAvgCpuTime() < 1) {
                    return Collections.emptyList();
                }
                PlanBindingAdvice planBindingAdvice = new PlanBindingAdvice(plan.get());
                // The current group's first detail row serves as the current plan and receives the
                // group's explain; a group with no detail rows would make get(0) throw.
                PlanStatDetail planStatDetail = curPlan.get().getPlans().get(0);
                planStatDetail.setPlanExplain(curPlan.get().getPlanExplain());
                planBindingAdvice.setCurPlan(planStatDetail);
                return Collections.singletonList(planBindingAdvice);
            }
        }
        return Collections.emptyList();
    }

    /**
     * get best plan by the following three rules quickly.
     * <p>
     * 1. pick the latest plan from all plans, pick all the historical plans,
     * 2.1 the last plan ever timeout, and the historical plans have better plan.
     * 2.2 the last plan never timeout, and the improvement is not satisfactory.
     * <p>
     * If all conditions are met, then it returns the latest plan about the best plan.
     */
    private Optional<PlanStatDetail> getBestPlanFromPlanGroup(Map<String, List<PlanStatGroup>> group, PlanType type) {
        // Each PlanStatGroup is one plan hash with pre-aggregated figures; fewer than two groups
        // gives no candidate.
        List<PlanStatGroup> allPlans = group.get(type.name());
        if (allPlans == null || allPlans.size() <= 1) {
            return Optional.empty();
        } else {
            // get() cannot fail because the list holds at least two groups.
            PlanStatGroup latestPlan = allPlans.stream()
                    .max(Comparator.comparingLong(p -> TimeUtils.toUs(p.getFirstLoadTime())))
                    .get();
            log.info("got last plan:{}", latestPlan);
            long totalTimeouts = latestPlan.getTimeoutCount();
            boolean isLastPlanTimeoutPlan = totalTimeouts > 0L;
            // Candidates are the other hashes, ordered by each group's own average CPU time,
            // lowest first; unlike getBestPlan, the input map is not modified.
            List<PlanStatGroup> candidatePlans = allPlans.stream()
                    .filter(p -> !Objects.equals(latestPlan.getPlanUnionHash(), p.getPlanUnionHash()))
                    .sorted(Comparator.comparingDouble(PlanStatGroup::getAvgCpuTime))
                    .collect(Collectors.toList());
            for (PlanStatGroup pl : candidatePlans) {
                double avgCpuTime = pl.getAvgCpuTime();
                // skip the plan if it has timeout
                if ((pl.getTimeoutCount() <= 0L) && Double.compare(avgCpuTime, 0D) > 0) {
                    // Unlike getBestPlan, a current plan without timeouts must have a positive
                    // average to be beaten; a candidate averaging 3 with multiply 2 beats a
                    // current average of 7 but not 6.
                    double multiply = getMultiply(avgCpuTime);
                    // 1. pick the latest plan while historical plans better than it.
                    // 2.2 the last plan never timeout, and the improvement is not satisfactory.
                    if (isLastPlanTimeoutPlan
                            || ((Double.compare(latestPlan.getAvgCpuTime(), 0D) > 0) && Double.compare(avgCpuTime * multiply, latestPlan.getAvgCpuTime()) < 0)) {
                        // The group's explain is copied onto its first detail row, which is the
                        // value returned.
                        pl.getPlans().get(0).setPlanExplain(pl.getPlanExplain());
                        return Optional.of(pl.getPlans().get(0));
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the factor applied to a candidate's average CPU time before it is compared with the
     * current plan. When the configured ratio is exactly 0.8, the factor comes from
     * SqlDiagnoseUtils.getMulti using the candidate's average, the JSON map and 1.2. Otherwise the
     * factor is the reciprocal of the ratio, so a ratio of 0.5 gives 2.
     */
    private double getMultiply(Double avgCpuTimeMs) {
        double res = 2D;
        try {
            if (Double.compare(properties.getCpuTimeRatioOfPlanComparison(), 0.8D) == 0) {
                String json = properties.getCpuTimeMultiplyOfPlanComparison();
                // The JSON is parsed on every call; a malformed setting, like any other exception
                // here, is logged and the default of 2 is returned.
                Map<Long, Double> config = JacksonFactory.jsonMapper().readValue(json, new TypeReference<Map<Long, Double>>() {
                });
                return SqlDiagnoseUtils.getMulti(avgCpuTimeMs, config, 1.2D);
            } else {
                // A ratio of 0 yields positive infinity, so a candidate can then win only when the
                // current plan has timed out.
                return 1D / properties.getCpuTimeRatioOfPlanComparison();
            }
        } catch (Exception e) {
            log.warn("Error in fetching config", e);
        }
        return res;
    }

    /**
     * True only when the plan has an explain and every index extracted from it passes indexExists;
     * an explain yielding no indexes also gives true, because allMatch on an empty stream is true,
     * while a null explain gives false.
     */
    @Deprecated
    private boolean indexOfPlanExists(PlanStatDetail plan, Map<String, List<TableIndex>> tableIndexMap, Set<String> indexNames) {
        PlanExplain planExplain = plan.planExplain;
        if (planExplain != null) {
            List<TableIndex> indexFromPlanExplain = SqlDiagnoseUtils.getIndexFromPlanExplain(planExplain);
            // all indices in the plan exists return true
            if (indexFromPlanExplain.stream().allMatch(i -> indexExists(i, tableIndexMap, indexNames))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A table missing from the map falls back to the name set, probed with the lowercased index
     * name, so the set must hold lowercase names; a table present in the map needs a
     * case-insensitive name match in its list instead.
     */
    private boolean indexExists(TableIndex idx, Map<String, List<TableIndex>> tableIndexMap, Set<String> indexNames) {
        List<TableIndex> idxList = tableIndexMap.getOrDefault(idx.getTableName(), Collections.emptyList());
        // table has no index list, match by index name only
        if (!tableIndexMap.containsKey(idx.getTableName()) && indexNames.contains(idx.getIndexName().toLowerCase())) {
            return true;
        }
        return idxList.stream().anyMatch(i -> idx.getIndexName().equalsIgnoreCase(i.getIndexName()));
    }

    /**
     * statSummary is ignored; only the SQL type decides.
     */
    @Override
    public boolean needTuning(SqlAuditStatSummary statSummary, SqlInfo sqlInfo) {
        return SUPPORT_SQL_TYPE_SET.contains(sqlInfo.getSqlType());
    }
}
