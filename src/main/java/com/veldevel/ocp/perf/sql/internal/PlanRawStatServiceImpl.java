/*
 * Reads one statement's per-plan statistics from the monitor database through PlanStatDao and
 * folds them into groups of equal plan type and union hash. listPlan converts the parameter's
 * start and end times to microseconds for the query. topPlanGroup groups listPlan's rows, and
 * toGroup sums each group's executions and timeouts, weights the CPU average by executions and
 * takes the earliest load time. When the parameter asks for it, each group also gets the newest
 * stored plan explain for its hash, parsed from JSON into a PlanExplain tree.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.sql.PlanRawStatService;
import com.veldevel.ocp.perf.sql.model.PlanExplain;
import com.veldevel.ocp.perf.sql.model.PlanStatBase;
import com.veldevel.ocp.perf.sql.model.PlanStatDetail;
import com.veldevel.ocp.perf.sql.model.PlanStatGroup;
import com.veldevel.ocp.perf.sql.monitordb.dao.PlanStatDao;
import com.veldevel.ocp.perf.sql.param.QueryTopPlanParam;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlanRawStatServiceImpl implements PlanRawStatService {

    @Autowired
    private PlanStatDao planStatDao;

    @Override
    public List<PlanStatDetail> listPlan(QueryTopPlanParam param) {
        // Both bounds reach the DAO in microseconds, the unit its BETWEEN on collect_time compares
        // against.
        return planStatDao.listPlan(param, TimeUtils.toUs(param.getStartTime()), TimeUtils.toUs(param.getEndTime()));
    }

    /**
     * One group per plan type and union hash, in the order the plans were first collected.
     */
    @Override
    public List<PlanStatGroup> topPlanGroup(QueryTopPlanParam param) {
        // The two-element list key compares by value, so rows with equal type and hash share one
        // group. List.of rejects null elements, so every row needs a plan type and union hash.
        // LinkedHashMap keeps the groups in order of first appearance, and listPlan returns rows
        // ordered by collect_time, then id.
        return listPlan(param).stream()
                .collect(Collectors.groupingBy(p -> List.of(p.getPlanType(), p.getPlanUnionHash()),
                        LinkedHashMap::new, Collectors.toList()))
                .values().stream().map(plans -> toGroup(param, plans)).collect(Collectors.toList());
    }

    private PlanStatGroup toGroup(QueryTopPlanParam param, List<PlanStatDetail> plans) {
        PlanStatGroup group = new PlanStatGroup();
        // All plans in the list share the type and hash, so the first row stands for the group.
        // groupingBy never builds an empty list, so get(0) always finds a row.
        group.setPlanType(plans.get(0).getPlanType());
        group.setPlanUnionHash(plans.get(0).getPlanUnionHash());
        long executions = plans.stream().mapToLong(PlanStatBase::getExecutions).sum();
        // The group average is total CPU over total executions, and each plan's total is rebuilt
        // as executions times its average. Plans with 10 runs at 2.0 ms and 30 runs at 4.0 ms give
        // (20 + 120) / 40 = 3.5 ms. avg2 rounds to two decimals and yields 0 when the executions
        // sum to 0.
        group.setAvgCpuTime(SqlStatUtils.avg2(
                plans.stream().mapToDouble(p -> p.getExecutions() * p.getAvgCpuTime()).sum(), executions));
        group.setTimeoutCount(plans.stream().mapToLong(PlanStatBase::getTimeoutCount).sum());
        // This is the earliest first load across the group's plans. getAsLong cannot fail, because
        // a group holds at least one plan.
        long firstLoadTimeUs = plans.stream().mapToLong(PlanStatDetail::getFirstLoadTimeUs).min().getAsLong();
        // Microseconds since the epoch become a UTC OffsetDateTime, so 1,000,000 gives one second
        // past the epoch.
        group.setFirstLoadTime(Instant.EPOCH.plus(firstLoadTimeUs, ChronoUnit.MICROS).atOffset(ZoneOffset.UTC));
        group.setPlans(plans);
        // The explain needs one extra query per group, so it is fetched only when
        // attachPlanExplain is set; otherwise planExplain stays null.
        if (param.isAttachPlanExplain()) {
            // The DAO returns the newest non-null explain for this type and hash in the window.
            // When there is none it returns null, which leaves the group's explain null.
            String json = planStatDao.getPlanExplain(param, TimeUtils.toUs(param.getStartTime()),
                    TimeUtils.toUs(param.getEndTime()), group.getPlanType(), group.getPlanUnionHash());
            try {
                group.setPlanExplain(json == null ? null : JacksonFactory.jsonMapper().readValue(json, PlanExplain.class));
            } catch (JsonProcessingException e) {
                // A stored explain that does not parse as a PlanExplain fails the whole call, and
                // the union hash goes into the message.
                throw new IllegalStateException("Bad plan explain of " + group.getPlanUnionHash(), e);
            }
        }
        return group;
    }
}
