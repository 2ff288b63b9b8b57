package com.veldevel.ocp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the SQL performance module: every bean, and the schedules it runs by itself.
 */
@EnableScheduling
@SpringBootApplication
public class OcpPerfSqlApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpPerfSqlApplication.class, args);
    }
}
