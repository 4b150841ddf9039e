/*
 * Calls that each statistics module implements; StatisticsManager forwards only sendArgsEventByMap
 * to its modules, and none of the other methods is called there.
 */
package com.statistics;

import java.util.Map;

/**
 * 统计模块接口, 由 StatisticsManager 分发
 */
public interface StatisticsInterface {
    void accountReister();

    void pay();

    void startLevel(String level);

    void finishLevel(String level);

    void failLevel(String level);

    void use(String item, int number, int price);

    void sendArgsEvent(String event);

    void sendArgsEventByMap(String event, Map<String, String> args);

    void sendEvent(String event);

    void sendArgsCounterEvent(String event, int counter);

    void appendArg(String key, String value);

    void clearArgs();

    void onPageEnd(String viewName);

    void onPageStart(String viewName);
}
