/*
 * Turns detailed or per-category accounting statistics into ready-to-draw line-chart data:
 * per-period points, legend entries, x-axis labels and the source lists behind them. Each
 * public-facing builder picks a label format from the period type (1 day, 2 week, 3 month, 4
 * year), aligns the start and end dates to period starts with alignToPeriodStart, then walks the
 * range with advancePeriod and builds one point per period through a matching build*Point helper.
 * Periods that start at or after the current time still count toward the total but get no point.
 * buildAxisLabels and sampleIndices then choose which of those periods get an axis label and where
 * each label sits.
 */
package com.lormevio.accounting.jz;

import android.support.annotation.IntRange;
import android.support.v4.util.ArrayMap;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.CategoryStats;
import com.lormevio.accounting.data.DetailedStats;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.ui.FormCurveView2;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Result;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class FormCurveBuilder {
    /**
     * Returns an empty Result when there are no daily stats at all, so neither builder ever runs
     * on an empty list. isTotal chooses between the three-line expense/income/balance curve and
     * one line per member.
     */
    static Result<MemberCurveData> buildCurve(DetailedStats ds, boolean isTotal, Date stTime, Date edTime, @IntRange(from = 1, to = 4) int curveStType, List<FormMember> fms, int curveType
    ) {
        if (ds == null || ds.getDailyStats() == null || ds.getDailyStats().size() == 0)
            return Result.empty();
        return Result.of(isTotal ? buildTotalCurve(ds, stTime, edTime, curveStType, curveType) : buildMemberCurve(ds, stTime, edTime, curveStType, fms, curveType)
        );
    }

    /**
     * Builds the total curve, whose points hold the three fixed keys also used by typeFlags.
     * curveType 2 keeps every form item; 0 and 1 keep only one flow direction.
     */
    private static MemberCurveData buildTotalCurve(DetailedStats ds, Date stTime, Date edTime, @IntRange(from = 1, to = 4) int curveStType, int curveType) {
        List<FormCurveView2.LineData> lines = new ArrayList<>(ds.getDailyStats().size());

        Calendar calendar = Calendar.getInstance();
        // Captured before the calendar is reused, so every period is compared with the same
        // moment.
        long now = calendar.getTimeInMillis();
        DateFormat format;
        // The point-label format depends on the period type; the default branch rejects any type
        // outside 1 to 4 before the helpers would do so.
        switch (curveStType) {
            case 1:
                calendar.setTime(stTime);
                int stYear = calendar.get(Calendar.YEAR);
                calendar.setTime(edTime);
                int edYear = calendar.get(Calendar.YEAR);
                // Daily labels include the year only when the range crosses a year boundary, for
                // example 2019-12-30 to 2020-01-02.
                if (stYear != edYear)
                    format = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                else
                    format = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                break;
            case 2:
                format = new SimpleDateFormat("MM.dd", Locale.getDefault());
                break;
            case 3:
                format = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
                break;
            case 4:
                format = new SimpleDateFormat("yyyy年", Locale.getDefault());
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType");
        }

        // The end is aligned first so the calendar is left holding the aligned start, which the
        // loop below then steps forward from.
        calendar.setTime(edTime);
        alignToPeriodStart(calendar, curveStType);
        long edMillis = calendar.getTimeInMillis();
        calendar.setTime(stTime);
        alignToPeriodStart(calendar, curveStType);
        long stMillis = calendar.getTimeInMillis();
        int count = 0;
        // The bound is inclusive, so an aligned end equal to the aligned start still gives count
        // 1.
        while (calendar.getTimeInMillis() <= edMillis) {
            count++;
            // Example: a daily range Monday to Sunday, viewed Wednesday at 10:00, gives count 7
            // but only three points (Monday, Tuesday, Wednesday), because Wednesday's midnight is
            // already past.
            if (calendar.getTimeInMillis() < now) {
                FormCurveView2.LineData point = buildTotalPoint(ds.getDailyStats(), count - 1, calendar.getTime(), format, curveStType);
                lines.add(point);
            }
            advancePeriod(calendar, curveStType);
        }

        // These key strings must match the ones buildTotalPoint writes and typeFlags returns, or
        // lookups by legend name will find nothing.
        List<FormCurveView2.LineType> legends = new ArrayList<>(3);
        legends.add(new FormCurveView2.LineType(false, "支出", 0xFF2B9139, false));
        legends.add(new FormCurveView2.LineType(false, "收入", 0xFFAE68CD, false));
        legends.add(new FormCurveView2.LineType(true, "结余", 0xFFFFA223, false));

        List<FormCurveView2.XAxisLabel> xAxisLabels = buildAxisLabels(new Date(stMillis), new Date(edMillis), curveStType, count);

        // For curveType 2 the caller gets the stats object's own map; otherwise a new map is built
        // with the same keys.
        Map<String, List<DetailedStats.FormItem>> itemsByKey = null;
        if (curveType == 2)
            itemsByKey = ds.getFormItems();
        else {
            itemsByKey = new HashMap<>(ds.getFormItems().size());
            for (Map.Entry<String, List<DetailedStats.FormItem>> entry : ds.getFormItems().entrySet()) {
                List<DetailedStats.FormItem> target = new ArrayList<>();
                itemsByKey.put(entry.getKey(), target);
                for (DetailedStats.FormItem item : entry.getValue()) {
                    // curveType 0 keeps flowType 1 items and curveType 1 keeps flowType 0 items.
                    // Any other curveType leaves every key mapped to an empty list.
                    if (curveType == 0 && item.flowType == 1)
                        target.add(item);
                    else if (curveType == 1 && item.flowType == 0)
                        target.add(item);
                }
            }
        }

        // For the total curve the entries are the daily stats exactly as supplied, unlike the
        // member curve, which returns per-date sums.
        return new MemberCurveData(legends, lines, count, xAxisLabels, ds.getDailyStats(), itemsByKey);
    }

    /**
     * Maps each of the three series keys to true only when isOut equals its position: 0 selects
     * the first key, 1 the second and 2 the third. Any other value yields three false entries.
     */
    public static Map<String, Boolean> typeFlags(int isOut) {
        Map<String, Boolean> flags = new HashMap<>(3);
        String[] keys = new String[]{"支出", "收入", "结余"};
        int len = keys.length;
        for (int i = 0; i < len; i++)
            flags.put(keys[i], isOut == i);
        return flags;
    }

    /**
     * Builds one line per member. Along the way it folds the per-member daily stats into one entry
     * per date and indexes each member's stat by period type, formatted date and member id for
     * buildMemberPoint.
     */
    private static MemberCurveData buildMemberCurve(DetailedStats ds, Date stTime, Date edTime, @IntRange(from = 1, to = 4) int curveStType, List<FormMember> p, int curveType) {
        List<FormCurveView2.LineData> lines = new ArrayList<>(ds.getDailyStats().size());

        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        DateFormat format;
        switch (curveStType) {
            case 1:
                calendar.setTime(stTime);
                int stYear = calendar.get(Calendar.YEAR);
                calendar.setTime(edTime);
                int edYear = calendar.get(Calendar.YEAR);
                if (stYear != edYear)
                    format = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                else
                    format = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                break;
            case 2:
                format = new SimpleDateFormat("MM.dd", Locale.getDefault());
                break;
            case 3:
                format = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
                break;
            case 4:
                format = new SimpleDateFormat("yyyy年", Locale.getDefault());
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType");
        }

        // Keys are curveStType + formatted date + memberId; buildMemberPoint rebuilds the same key
        // from each period start.
        Map<String, DetailedStats.DailyStat> itemMaps = new HashMap<>();
        Date last = null;
        double income = 0, expense = 0;
        List<DetailedStats.DailyStat> statList = new ArrayList<>();
        // Consecutive stats with the same date are summed into one statList entry. Equal dates
        // that are not adjacent in the list end up as separate entries.
        for (DetailedStats.DailyStat ds2 : ds.getDailyStats()) {
            if (last == null)
                last = ds2.date;
            else if (ds2.date.getTime() != last.getTime()) {
                statList.add(new DetailedStats.DailyStat(curveStType + DateUtil.getDateFormat().format(last), last, income, expense));
                last = ds2.date;
                income = 0;
                expense = 0;
            }
            income += ds2.income;
            expense += ds2.expense;
            // If two stats share date and member, the later one replaces the earlier in itemMaps,
            // although both still count in the date totals.
            itemMaps.put(curveStType + DateUtil.getDateFormat().format(ds2.date) + ds2.memberId, ds2);
        }
        // Flushes the final group. last is non-null here because buildCurve only calls this method
        // when there is at least one daily stat.
        statList.add(new DetailedStats.DailyStat(curveStType + DateUtil.getDateFormat().format(last), last, income, expense));


        calendar.setTime(edTime);
        alignToPeriodStart(calendar, curveStType);
        long edMillis = calendar.getTimeInMillis();
        calendar.setTime(stTime);
        alignToPeriodStart(calendar, curveStType);
        long stMillis = calendar.getTimeInMillis();
        int count = 0;
        while (calendar.getTimeInMillis() <= edMillis) {
            count++;
            if (calendar.getTimeInMillis() < now) {
                FormCurveView2.LineData point = buildMemberPoint(p, itemMaps, count - 1, calendar.getTime(), format, curveStType, curveType);
                lines.add(point);
            }
            advancePeriod(calendar, curveStType);
        }

        // One legend per member, in member order. The first flag is true only for curveType 2, the
        // same mode that shows income minus expense.
        List<FormCurveView2.LineType> legends = new ArrayList<>(p.size());
        for (FormMember fm : p) {
            FormCurveView2.LineType lt = new FormCurveView2.LineType(curveType == 2, fm.name, fm.color, false);
            legends.add(lt);
        }

        List<FormCurveView2.XAxisLabel> xAxisLabels = buildAxisLabels(new Date(stMillis), new Date(edMillis), curveStType, count);
        Map<String, List<DetailedStats.FormItem>> itemsByKey = null;
        if (curveType == 2)
            itemsByKey = ds.getFormItems();
        else {
            itemsByKey = new HashMap<>(ds.getFormItems().size());
            for (Map.Entry<String, List<DetailedStats.FormItem>> entry : ds.getFormItems().entrySet()) {
                List<DetailedStats.FormItem> target = new ArrayList<>();
                itemsByKey.put(entry.getKey(), target);
                for (DetailedStats.FormItem item : entry.getValue()) {
                    // Unlike the total curve, filtering here uses the item amounts: out > 0 for
                    // curveType 0 and in > 0 for curveType 1.
                    if (curveType == 0 && item.out > 0)
                        target.add(item);
                    else if (curveType == 1 && item.in > 0)
                        target.add(item);
                }
            }
        }
        // Returns the per-date sums built above, not the raw per-member stats.
        return new MemberCurveData(legends, lines, count, xAxisLabels, statList, itemsByKey);
    }

    /**
     * Same period walk as the total curve but with a single series named after the category. The
     * charge items from the stats are passed through unchanged as the detail map.
     */
    static Result<CategoryCurveData> buildCategoryCurve(CategoryStats stat, Date stTime, Date edTime, @IntRange(from = 1, to = 4) int curveStType, String category, int color) {
        if (stat == null || stat.getEntries() == null || stat.getEntries().size() == 0)
            return Result.empty();

        List<FormCurveView2.LineData> lines = new ArrayList<>(stat.getEntries().size());

        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        DateFormat format;
        switch (curveStType) {
            case 1:
                calendar.setTime(stTime);
                int stYear = calendar.get(Calendar.YEAR);
                calendar.setTime(edTime);
                int edYear = calendar.get(Calendar.YEAR);
                if (stYear != edYear)
                    format = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                else
                    format = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                break;
            case 2:
                format = new SimpleDateFormat("MM.dd", Locale.getDefault());
                break;
            case 3:
                format = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
                break;
            case 4:
                format = new SimpleDateFormat("yyyy年", Locale.getDefault());
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType");
        }

        calendar.setTime(edTime);
        alignToPeriodStart(calendar, curveStType);
        long edMillis = calendar.getTimeInMillis();
        calendar.setTime(stTime);
        alignToPeriodStart(calendar, curveStType);
        long stMillis = calendar.getTimeInMillis();
        int count = 0;
        while (calendar.getTimeInMillis() <= edMillis) {
            count++;
            if (calendar.getTimeInMillis() < now) {
                FormCurveView2.LineData point = buildCategoryPoint(stat.getEntries(), count - 1, calendar.getTime(), format, curveStType, category);
                lines.add(point);
            }
            advancePeriod(calendar, curveStType);
        }

        List<FormCurveView2.LineType> legends = new ArrayList<>(1);
        // The last LineType flag is true only here; both other builders pass false.
        legends.add(new FormCurveView2.LineType(false, category, color, true));

        List<FormCurveView2.XAxisLabel> xAxisLabels = buildAxisLabels(new Date(stMillis), new Date(edMillis), curveStType, count);

        // Entries and charge items are the stats object's own lists, so callers share them with
        // it.
        return Result.of(new CategoryCurveData(legends, lines, count, xAxisLabels, stat.getEntries(), stat.getChargeItems()));
    }

    /**
     * Moves the calendar back to the first moment of its period. It runs after
     * DateUtil.truncateToDay, so week, month and year starts land on that same truncated time of
     * day.
     */
    private static void alignToPeriodStart(Calendar calendar, int curveStType) {
        DateUtil.truncateToDay(calendar);
        switch (curveStType) {
            case 1:
                // 按天统计，最小间隔一天，所以不用处理
                break;
            case 2:
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                // Java's % keeps the sign of the dividend, so the offset is between -6 and 0 and
                // weeks start on Monday. Examples: Monday (2) gives 0, Tuesday (3) gives -1, and
                // Sunday (1) gives -6, back to the previous Monday.
                calendar.add(Calendar.DAY_OF_MONTH, -(dayOfWeek + 5) % 7);
                break;
            case 3:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case 4:
                // The three-argument set leaves the time fields that were already set.
                calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1);
                break;
            default:
                throw new IllegalArgumentException("illegal curveStType");
        }
    }

    /**
     * Steps by calendar fields rather than fixed milliseconds, so month and year lengths vary
     * correctly. Because starts are aligned to the 1st, month steps never hit a shorter month's
     * end.
     */
    private static void advancePeriod(Calendar calendar, int curveStType) {
        switch (curveStType) {
            case 1:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case 2:
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                break;
            case 3:
                calendar.add(Calendar.MONTH, 1);
                break;
            case 4:
                calendar.add(Calendar.YEAR, 1);
                break;
            default:
                throw new IllegalArgumentException("illegal curveStType");
        }
    }

    /**
     * Finds the daily stat whose date equals the period start and turns it into the three series
     * values, with zeros when there is none.
     */
    private static FormCurveView2.LineData buildTotalPoint(List<DetailedStats.DailyStat> stats, int index, Date start, DateFormat dateFormat, int curveStType) {
        long stTime = start.getTime();
        DetailedStats.DailyStat dailyStat = null;
        // The scan skips entries dated after start and stops at the first one that is not. It only
        // finds a match when the list runs from newest to oldest, and it rescans from the head for
        // each point.
        for (DetailedStats.DailyStat item : stats) {
            long itemTime = item.date.getTime();
            if (itemTime > stTime)
                continue;
            else if (itemTime == stTime)
                dailyStat = item;
            break;
        }
        ArrayMap<String, Double> datas = new ArrayMap<>(3);
        double remain;
        if (dailyStat == null) {
            remain = 0;
            datas.put("支出", 0d);
            datas.put("收入", 0d);
        } else {
            // Balance is income minus expense; for example income 120 and expense 45 give 75, and
            // a missing stat gives 0 for all three.
            remain = dailyStat.income - dailyStat.expense;
            datas.put("支出", dailyStat.expense);
            datas.put("收入", dailyStat.income);
        }
        datas.put("结余", remain);

        String label;
        switch (curveStType) {
            case 2:
                // week end: six days after the week start
                Date end = new Date(start.getTime() + 518400000L);
                // index + 1 is the 1-based period number. Example: the third week starting 03.04
                // becomes "3周：03.04~03.10".
                label = String.format(Locale.getDefault(), "%d周：%s~%s", index + 1, dateFormat.format(start), dateFormat.format(end));
                break;
            default:
                label = dateFormat.format(start);
                break;
        }
        return new FormCurveView2.LineData(label, datas);
    }

    /**
     * Reads each member's value for the period from itemMaps. A member with no stat for that date
     * gets 0.
     */
    private static FormCurveView2.LineData buildMemberPoint(List<FormMember> members, Map<String, DetailedStats.DailyStat> itemMaps, int index, Date start, DateFormat dateFormat, int curveStType, int curveType
    ) {
        ArrayMap<String, Double> datas = new ArrayMap<>(members.size());
        String sdate = DateUtil.getDateFormat().format(start);
        for (FormMember fm : members) {
            // The key only hits when a stat's date formats the same as the period start, which
            // ties the stat dates to aligned period starts.
            DetailedStats.DailyStat item = itemMaps.get(curveStType + sdate + fm.memberId);
            double value = 0.0;
            if (item != null) {
                // curveType 0 takes expense, 1 takes income, and anything else takes income minus
                // expense.
                if (curveType == 0)
                    value = item.expense;
                else if (curveType == 1)
                    value = item.income;
                else
                    value = item.income - item.expense;
            }

            // Values are keyed by member name, so two members with the same name collapse to the
            // last one.
            datas.put(fm.name, value);
        }

        String label;
        switch (curveStType) {
            case 2:
                // week end: six days after the week start
                Date end = new Date(start.getTime() + 518400000L);
                label = String.format(Locale.getDefault(), "%d周：%s~%s", index + 1, dateFormat.format(start), dateFormat.format(end));
                break;
            default:
                label = dateFormat.format(start);
                break;
        }
        return new FormCurveView2.LineData(label, datas);
    }

    /**
     * Same newest-first scan as buildTotalPoint, producing one value under the category name, or 0
     * when no entry starts exactly at this period.
     */
    private static FormCurveView2.LineData buildCategoryPoint(List<CategoryStats.CategoryEntry> stats, int index, Date start, DateFormat dateFormat, int curveStType, String category) {
        long stTime = start.getTime();
        CategoryStats.CategoryEntry categoryEntry = null;
        for (CategoryStats.CategoryEntry item : stats) {
            long itemTime = item.date.getTime();
            if (itemTime > stTime)
                continue;
            else if (itemTime == stTime)
                categoryEntry = item;
            break;
        }
        ArrayMap<String, Double> datas = new ArrayMap<>(1);
        datas.put(category, categoryEntry == null ? 0 : categoryEntry.money);

        String label;
        switch (curveStType) {
            case 2:
                // week end: six days after the week start
                Date end = new Date(start.getTime() + 518400000L);
                label = String.format(Locale.getDefault(), "%d周：%s~%s", index + 1, dateFormat.format(start), dateFormat.format(end));
                break;
            default:
                label = dateFormat.format(start);
                break;
        }
        return new FormCurveView2.LineData(label, datas);
    }

    /**
     * Builds the x-axis labels from the aligned range. line1 is the main text; line2 is a second
     * row (year or week number), or null when not needed.
     */
    private static List<FormCurveView2.XAxisLabel> buildAxisLabels(Date start, Date end, int curveStType, int count
    ) {
        DateFormat format1 = null, format2 = null;
        Calendar calendar = Calendar.getInstance();
        switch (curveStType) {
            case 1:
                calendar.setTime(start);
                int stYear = calendar.get(Calendar.YEAR);
                int stMonth = calendar.get(Calendar.MONTH);
                calendar.setTime(end);
                int edYear = calendar.get(Calendar.YEAR);
                int edMonth = calendar.get(Calendar.MONTH);
                // A daily range inside one month shows only the day; one inside a year adds the
                // month; one spanning years adds a year row.
                if (stYear == edYear && stMonth == edMonth) {
                    format1 = new SimpleDateFormat("dd日", Locale.getDefault());
                } else if (stYear == edYear) {
                    format1 = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                } else {
                    format1 = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                    format2 = new SimpleDateFormat("yyyy年", Locale.getDefault());
                }
                break;
            case 2:
                format1 = new SimpleDateFormat("MM.dd", Locale.getDefault());
                break;
            case 3:
                calendar.setTime(start);
                int stYear1 = calendar.get(Calendar.YEAR);
                calendar.setTime(end);
                int edYear1 = calendar.get(Calendar.YEAR);
                // Month labels get a year row only when the range crosses years.
                if (stYear1 != edYear1)
                    format2 = new SimpleDateFormat("yyyy年", Locale.getDefault());
                format1 = new SimpleDateFormat("MM月", Locale.getDefault());
                break;
        }
        // Weekly labels are wider, so at most about five are placed; other types allow about
        // seven.
        List<Integer> indexes = sampleIndices(count, (curveStType == 2) ? 5 : 7);
        List<FormCurveView2.XAxisLabel> labels = new ArrayList<>(indexes.size());

        String line1 = null, line2 = null;
        for (Integer index : indexes) {
            // Sampled indexes are 1-based, and index2 is the number of periods to step from the
            // aligned start.
            int index2 = index - 1;
            calendar.setTime(start);
            // Position along the axis as a fraction. Index 1 maps to 0 and index count maps to 1; a
            // single period sits in the middle, where the chart draws its one point.
            float value = count > 1 ? (float) index2 / (count - 1) : 0.5f;
            switch (curveStType) {
                case 1:
                    calendar.add(Calendar.DAY_OF_MONTH, index2);
                    line1 = format1.format(calendar.getTime());
                    line2 = format2 == null ? null : format2.format(calendar.getTime());
                    break;
                case 2:
                    // A week label shows the start and end dates, the end being six days later, as
                    // in the point labels.
                    calendar.add(Calendar.DAY_OF_MONTH, index2 * 7);
                    line1 = String.format("%s~%s", format1.format(calendar.getTime()), format1.format(new Date(calendar.getTimeInMillis() +
                            518400000L)));
                    // The second row is the 1-based week number, such as "3周".
                    line2 = index + "周";
                    break;
                case 3:
                    calendar.add(Calendar.MONTH, index2);
                    line1 = format1.format(calendar.getTime());
                    line2 = format2 == null ? null : format2.format(calendar.getTime());
                    break;
                case 4:
                    calendar.add(Calendar.YEAR, index2);
                    // Yearly labels are built from the calendar year directly, which is why case 4
                    // above sets no format.
                    line1 = calendar.get(Calendar.YEAR) + "年";
                    line2 = null;
                    break;
            }

            labels.add(new FormCurveView2.XAxisLabel(value, line1, line2));
        }
        return labels;
    }

    /**
     * Picks 1-based period indexes for labels. Up to expect periods all get one; otherwise it
     * looks for evenly spaced indexes plus the last one, trying the most segments first.
     */
    private static List<Integer> sampleIndices(int count, int expect) {
        List<Integer> indexes = new ArrayList<>();
        if (count <= expect) {
            for (int i = 0; i < count; i++)
                indexes.add(i + 1);
        } else {
            // Smallest allowed spacing as a fraction of the axis; for expect 7 it is 1/7.7, about
            // 0.13.
            float minGap = 1f / (expect * 1.1f);
            for (int i = expect - 2; i >= 1; i--) {
                int cc = i + 1;
                // count / cc is integer division before widening, so the gap is a whole number of
                // periods.
                float gap = count / cc;
                float gapPercent = (gap) / (float) count;
                // pos is the last evenly spaced index, i * gap + 1, before the final label at
                // count.
                int pos = (int) (i * gapPercent * count) + 1;
                float lastpercent = (float) (count - pos) / (float) count;
                // Rejects a layout if the spacing is too tight, if the last step to count is too
                // short, or if that step exceeds 1.2 gaps. Example: count 16, expect 7; i = 5
                // gives gap 2 (0.125, too tight), and i = 4 gives gap 3, pos 13, last step 3, so
                // it is accepted.
                if (gapPercent < minGap || lastpercent < minGap || (count - pos) / gap > 1.2f)
                    continue;
                for (int j = 0; j < cc; j++) {
                    indexes.add((int) (j * gapPercent * count) + 1);
                }
                // Count is appended after the evenly spaced indexes. The last-step check keeps it
                // apart from pos, so the example yields 1, 4, 7, 10, 13, 16.
                indexes.add(count);
                break;
            }
            // If no segment count passes, this list is empty and the axis gets no labels.
            return indexes;
        }
        return indexes;
    }

    /**
     * Holds what a total or member curve needs to draw. All lists are stored as passed, without
     * copying.
     */
    static class MemberCurveData {
        final List<FormCurveView2.LineType> legends;
        final List<FormCurveView2.LineData> points;
        /**
         * count is every period in the range, including ones not yet started, while points only
         * covers started periods, so count can exceed points.size().
         */
        final int count;
        final List<FormCurveView2.XAxisLabel> axisLabels;
        /**
         * Raw daily stats for the total curve, or per-date sums for the member curve.
         */
        final List<DetailedStats.DailyStat> entries;
        final Map<String, List<DetailedStats.FormItem>> itemsByKey;

        MemberCurveData(List<FormCurveView2.LineType> legends, List<FormCurveView2.LineData> points, int count, List<FormCurveView2.XAxisLabel> axisLabels, List<DetailedStats.DailyStat> entries, Map<String, List<DetailedStats.FormItem>> itemsByKey) {
            this.legends = legends;
            this.points = points;
            this.count = count;
            this.axisLabels = axisLabels;
            this.entries = entries;
            this.itemsByKey = itemsByKey;
        }
    }

    /**
     * Holds what a category curve needs to draw. itemsByKey comes straight from the category
     * stats' charge items.
     */
    static class CategoryCurveData {
        final List<FormCurveView2.LineType> legends;
        final List<FormCurveView2.LineData> points;
        final int count;
        final List<FormCurveView2.XAxisLabel> axisLabels;
        final List<CategoryStats.CategoryEntry> entries;
        final Map<String, List<ChargeItemData>> itemsByKey;

        CategoryCurveData(List<FormCurveView2.LineType> legends, List<FormCurveView2.LineData> points, int count, List<FormCurveView2.XAxisLabel> axisLabels, List<CategoryStats.CategoryEntry> entries, Map<String, List<ChargeItemData>> itemsByKey) {
            this.legends = legends;
            this.points = points;
            this.count = count;
            this.axisLabels = axisLabels;
            this.entries = entries;
            this.itemsByKey = itemsByKey;
        }
    }
}
