package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonFactory {

    /**
     * ObjectMapper is thread-safe once configured, so one instance can serve every caller.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * One shared mapper; callers must not reconfigure it.
     */
    public static ObjectMapper jsonMapper() {
        return JSON_MAPPER;
    }
}
