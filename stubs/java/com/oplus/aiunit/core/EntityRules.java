/*
 * Part of the AI unit service stand-in: the plain rules by which the cloud_entity_extraction unit
 * reads a text (the cloud's models are not here). Times become timex strings ("yyyy-MM-ddTHH:mm:ss");
 * a meeting is a line with a meeting word and a time; a to-do a line with a reminder word; a bill a
 * line with a payment word and an amount; a food order a pickup code; a camera preset the lines of
 * its labelled values.
 */
package com.oplus.aiunit.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EntityRules {
    private static final Pattern FULL_DATE = Pattern.compile("(\\d{4})[-/.年](\\d{1,2})[-/.月](\\d{1,2})[日号]?");
    private static final Pattern MONTH_DAY = Pattern.compile("(\\d{1,2})月(\\d{1,2})[日号]");
    private static final Pattern CLOCK = Pattern.compile("(\\d{1,2})[:：](\\d{2})");
    private static final Pattern HOUR = Pattern.compile("(上午|中午|下午|晚上)?(\\d{1,2})点(半|(\\d{1,2})分)?");
    private static final Pattern HOUR_EN = Pattern.compile("(\\d{1,2})\\s?(am|pm)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MEETING = Pattern.compile("会议|开会|例会|meeting", Pattern.CASE_INSENSITIVE);
    private static final Pattern TODO = Pattern.compile("待办|提醒|记得|别忘|截止|todo|remember to|deadline", Pattern.CASE_INSENSITIVE);
    private static final Pattern PAYMENT = Pattern.compile("支付|付款|收款|转账|到账|退款|充值|paid|payment|received|refund", Pattern.CASE_INSENSITIVE);
    private static final Pattern INCOME = Pattern.compile("收款|到账|退款|received|refund", Pattern.CASE_INSENSITIVE);
    private static final Pattern AMOUNT = Pattern.compile("(?:¥|￥|RMB|CNY|\\$)\\s?(\\d+(?:\\.\\d{1,2})?)|(\\d+(?:\\.\\d{1,2})?)\\s?元");
    private static final Pattern MERCHANT = Pattern.compile("(?:商户|商家|收款方|merchant|payee)[:：\\s]+(.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PICKUP = Pattern.compile("(?:取餐码|取餐号|取茶号|取件码|pickup code)[:：\\s]*([A-Za-z0-9-]{2,10})", Pattern.CASE_INSENSITIVE);
    private static final Pattern ORDER_STATE = Pattern.compile("制作中|待取餐|已完成|已取消|preparing|ready|completed|cancelled", Pattern.CASE_INSENSITIVE);
    private static final Pattern STORE = Pattern.compile(".*(?:店|store|shop).*", Pattern.CASE_INSENSITIVE);
    private static final Pattern SENSITIVE = Pattern.compile("\\b\\d{17}[\\dXx]\\b|\\b\\d{16,19}\\b");
    private static final String[][] PRESET_LABELS = {
            {"预设", "presetName"}, {"滤镜", "filterType"}, {"强度", "filterIntensity"}, {"柔光", "softLight"},
            {"色调", "tonality"}, {"饱和度", "saturation"}, {"冷暖", "coldWarm"}, {"青品", "cyanMagenta"},
            {"锐度", "sharpness"}, {"暗角", "vignette"}};

    private EntityRules() {
    }

    static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /** The date and time a line names as a timex, or null when it names neither. */
    static String timex(String line, Calendar now) {
        Calendar day = (Calendar) now.clone();
        boolean hasDate = true;
        Matcher m;
        if ((m = FULL_DATE.matcher(line)).find()) {
            day.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
        } else if ((m = MONTH_DAY.matcher(line)).find()) {
            day.set(Calendar.MONTH, Integer.parseInt(m.group(1)) - 1);
            day.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(2)));
        } else if (line.contains("后天")) {
            day.add(Calendar.DAY_OF_MONTH, 2);
        } else if (line.contains("明天") || line.toLowerCase(Locale.ROOT).contains("tomorrow")) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            hasDate = line.contains("今天") || line.toLowerCase(Locale.ROOT).contains("today");
        }
        int hour = -1;
        int minute = 0;
        if ((m = CLOCK.matcher(line)).find()) {
            hour = Integer.parseInt(m.group(1));
            minute = Integer.parseInt(m.group(2));
        } else if ((m = HOUR.matcher(line)).find()) {
            hour = Integer.parseInt(m.group(2));
            minute = "半".equals(m.group(3)) ? 30 : m.group(4) != null ? Integer.parseInt(m.group(4)) : 0;
            if (m.group(1) != null && !m.group(1).equals("上午") && hour < 12) {
                hour += 12;
            }
        } else if ((m = HOUR_EN.matcher(line)).find()) {
            hour = Integer.parseInt(m.group(1)) % 12 + (m.group(2).equalsIgnoreCase("pm") ? 12 : 0);
        }
        if (!hasDate && hour < 0) {
            return null;
        }
        String date = String.format(Locale.ROOT, "%04d-%02d-%02d",
                day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        return hour < 0 || hour > 23 || minute > 59 ? date : String.format(Locale.ROOT, "%sT%02d:%02d:00", date, hour, minute);
    }

    private static JSONObject timeNew(String timex, String line) throws JSONException {
        return new JSONObject().put("timex", new JSONArray().put(new JSONArray().put(timex))).put("origin_time", line);
    }

    /** Schedules ("meeting", "todo") as {"type", "detail"}. */
    static JSONArray schedules(List<String> lines, Calendar now) throws JSONException {
        JSONArray out = new JSONArray();
        for (String line : lines) {
            String timex = timex(line, now);
            if (MEETING.matcher(line).find() && timex != null) {
                out.put(new JSONObject().put("type", "meeting").put("detail", new JSONObject()
                        .put("theme", line).put("time", timex).put("timeNew", timeNew(timex, line)).put("meetingDetails", "")));
            } else if (TODO.matcher(line).find()) {
                JSONObject todo = new JSONObject().put("theme", line);
                todo.put("timeNew", timex == null ? JSONObject.NULL : timeNew(timex, line));
                out.put(new JSONObject().put("type", "todo").put("detail", todo));
            }
        }
        return out;
    }

    static JSONArray bills(List<String> lines, Calendar now) throws JSONException {
        JSONArray out = new JSONArray();
        String merchant = "";
        for (String line : lines) {
            Matcher m = MERCHANT.matcher(line);
            if (m.find()) {
                merchant = m.group(1).trim();
            }
        }
        for (String line : lines) {
            Matcher pay = PAYMENT.matcher(line);
            Matcher amount = AMOUNT.matcher(line);
            if (pay.find() && amount.find()) {
                String time = timex(line, now);
                out.put(new JSONObject()
                        .put("amount", amount.group(1) != null ? amount.group(1) : amount.group(2))
                        .put("transactionType", INCOME.matcher(line).find() ? "income" : "expenses")
                        .put("transactionStatus", line.contains("成功") ? pay.group() + "成功" : pay.group())
                        .put("merchant", merchant)
                        .put("transactionTime", time == null ? "" : time));
            }
        }
        return out;
    }

    static JSONArray caterOrders(List<String> lines, Calendar now) throws JSONException {
        JSONArray out = new JSONArray();
        String text = String.join("\n", lines);
        Matcher code = PICKUP.matcher(text);
        if (!code.find()) {
            return out;
        }
        Matcher state = ORDER_STATE.matcher(text);
        String store = "";
        String time = null;
        for (String line : lines) {
            if (store.isEmpty() && STORE.matcher(line).matches()) {
                store = line;
            }
            if (time == null) {
                time = timex(line, now);
            }
        }
        return out.put(new JSONObject()
                .put("pickupCode", code.group(1))
                .put("orderStatus", state.find() ? state.group() : "")
                .put("orderTime", time == null ? "" : time)
                .put("merchantName", store)
                .put("brand", store)
                .put("productName", ""));
    }

    /** A camera preset when at least two of its labels ("滤镜: 胶片" ...) are on the page. */
    static JSONArray masterParams(List<String> lines) throws JSONException {
        JSONObject preset = new JSONObject();
        int found = 0;
        for (String[] label : PRESET_LABELS) {
            preset.put(label[1], "");
            for (String line : lines) {
                Matcher m = Pattern.compile(label[0] + "[:：\\s]+(\\S+)").matcher(line);
                if (m.find()) {
                    preset.put(label[1], m.group(1));
                    found++;
                    break;
                }
            }
        }
        for (String field : new String[]{"mappingFilterType", "mappingSoftLight", "mappingVignette"}) {
            preset.put(field, "");
        }
        return found >= 2 ? new JSONArray().put(preset) : new JSONArray();
    }

    /** 1 when the text holds an identity or bank card number, else 0. */
    static int securityCode(String text) {
        return SENSITIVE.matcher(text).find() ? 1 : 0;
    }
}
