/*
 * Reads typed values from row maps whose values are all strings, and each reader hands a parser to
 * get.
 */
package com.velmeto.util;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class CanalGetUtils {

    public static Float getFloat(Map<String, String> map, String key) {
        return get(map, key, Float::parseFloat);
    }

    public static Double getDouble(Map<String, String> map, String key) {
        return get(map, key, Double::parseDouble);
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, and gives false for any
     * other value that is present.
     */
    public static Boolean getBoolean(Map<String, String> map, String key) {
        return get(map, key, Boolean::parseBoolean);
    }

    public static Integer getInteger(Map<String, String> map, String key) {
        return get(map, key, Integer::parseInt);
    }

    public static Long getLong(Map<String, String> map, String key) {
        return get(map, key, Long::parseLong);
    }

    public static BigDecimal getBigDecimal(Map<String, String> map, String key) {
        return get(map, key, BigDecimal::new);
    }

    /**
     * A missing key or a null value returns null without calling fun. A value the parser rejects,
     * such as "abc" for getInteger, throws instead of returning null.
     */
    public static <T> T get(Map<String, String> map, String key, Function<String, T> fun) {
        return Optional.ofNullable(map.get(key)).map(fun).orElse(null);
    }
}
