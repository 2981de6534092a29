package com.quarelor.frphimc.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Map;

/** 房间协议用的 JSON 小工具：转义字符串、解析一行、按键取值。解析交给 Gson。 */
public final class MiniJson {

  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private MiniJson() {}

  /** 带引号、已转义的 JSON 字符串字面量。 */
  public static String quote(String s) {
    return GSON.toJson(s);
  }

  /** 解析为 Map、List、String、Number、Boolean 或 null；不是 JSON 时抛异常。 */
  public static Object parse(String s) throws IOException {
    return GSON.getAdapter(Object.class).fromJson(s);
  }

  /** 对象 o 里 key 的整数值；缺失或类型不符时返回 def。 */
  public static int optInt(Object o, String key, int def) {
    Object v = o instanceof Map<?, ?> m ? m.get(key) : null;
    return v instanceof Number n ? n.intValue() : def;
  }

  /** 对象 o 里 key 的字符串值；缺失或类型不符时返回 def。 */
  public static String optStr(Object o, String key, String def) {
    Object v = o instanceof Map<?, ?> m ? m.get(key) : null;
    return v instanceof String s ? s : def;
  }
}
