/*
 * Starts the Spring Boot application with scheduling turned on, so methods marked for scheduled
 * runs are triggered.
 */
package com.veldevel.ocp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class SqlDiagnosisApplication {

    public static void main(String[] args) {
        SpringApplication.run(SqlDiagnosisApplication.class, args);
    }
}
