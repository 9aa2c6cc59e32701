/*
 * Answers top-plan queries with execution plan statistics, either as detail rows or as groups.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.model.PlanStatDetail;
import com.veldevel.ocp.perf.sql.model.PlanStatGroup;
import com.veldevel.ocp.perf.sql.param.QueryTopPlanParam;

import java.util.List;

public interface PlanRawStatService {

    List<PlanStatDetail> listPlan(QueryTopPlanParam param);

    List<PlanStatGroup> topPlanGroup(QueryTopPlanParam param);
}
