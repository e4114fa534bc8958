/*
 * Computes the epoch milliseconds of today's midnight in the JVM's default time zone.
 */
package com.renbeto.framework.agent.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日期处理工具类
 */
public class DateUtil {

    /**
     * 日志记录类
     */
    private static final Logger logger = LoggerFactory.getLogger(DateUtil.class);

    /**
     * 获取当前年月日0时0分0秒的毫秒数值
     */
    public static long getNowYearMonthDayMillisecond () {
        // Built per call, so no SimpleDateFormat instance is ever shared between threads.
        SimpleDateFormat yearMonthDayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        long time = 0L;
        try {
            String currentDayTime = yearMonthDayDateFormat.format(new Date());
            // Formatting to a bare date and parsing it back drops the time of day, so 15:40 on any
            // day yields that day's 00:00.
            time = yearMonthDayDateFormat.parse(currentDayTime).getTime();
        } catch (Exception e) {
            logger.error("日期转换异常:", e);
        }
        // Stays 0 if parsing failed, so callers see the epoch rather than an exception.
        return time;
    }
}
