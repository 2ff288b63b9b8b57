/*
 * Kinds of SQL alarm; slow SQL is the only one.
 */
package com.veldevel.ocp.alarm.model;

public enum SqlAlarmType {
    SlowSql
}
