/*
 * Parses yearly statistics from a JSON array. Each element carries a year, a year total and a
 * nested array of month entries, which Gson turns into MonthItem objects through the generic type
 * of monthStatistic. Callers walk the outer list by year and then each year's month list. Nothing
 * here checks that the month totals add up to the year total.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/***
 * @desc：月统计
 */
public class MonthlyStat {
    @SerializedName("YearNum")
    private int yearNum;
    @SerializedName("YearTotal")
    private double yearTotal;
    /**
     * Null when the JSON has no MonthStatistic key, so a loop over it needs a null check first.
     */
    @SerializedName("MonthStatistic")
    private List<MonthItem> monthStatistic;

    /**
     * 从json转换成链表
     *
     * @param json
     * @return
     */
    public static List<MonthlyStat> parseList(String json) {
        Type listTpye = new TypeToken<ArrayList<MonthlyStat>>() {
        }.getType();
        return new Gson().fromJson(json, listTpye);
    }

    /**
     * 得到年份
     *
     * @return
     */
    public int getYearNum() {
        return yearNum;
    }

    public double getYearTotal() {
        return yearTotal;
    }

    /**
     * 得到月统计
     *
     * @return
     */
    public List<MonthItem> getMonthStatistic() {
        return monthStatistic;
    }

    /**
     * 月统计数据
     */
    public static class MonthItem {
        @SerializedName("MonthNum")
        private int monthNum;
        /**
         * The JSON key is MonTotal, not MonthTotal; only that spelling fills this field.
         */
        @SerializedName("MonTotal")
        private double monthTotal;

        /**
         * 得到几月
         * @return
         */
        public int getMonthNum() {
            return monthNum;
        }

        /**
         * 得到本月统计
         */
        public double getMonthTotal() {
            return monthTotal;
        }
    }
}
