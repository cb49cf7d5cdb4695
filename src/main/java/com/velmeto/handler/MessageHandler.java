/*
 * Turns one JSON change message into a CommonResult whose rows are paired as new and old maps.
 * handler parses the JSON, fills each update row's old map with its unchanged columns, renames
 * every key to camel case, and then getCommonResult copies the header fields and builds the pairs
 * through getNewOldDataList. Every step works on the same CommonMessage and changes it in place,
 * so later steps see the earlier changes.
 */
package com.velmeto.handler;

import com.alibaba.fastjson.JSON;
import com.velmeto.entity.CommonMessage;
import com.velmeto.entity.CommonResult;
import com.velmeto.entity.NewOldData;
import com.velmeto.enums.CanalMessageTypeEnums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MessageHandler {

    /**
     * The type string is compared with the enum's update value, so filling runs only for updates,
     * while key renaming and result building run for every type.
     */
    public static CommonResult handler(String json) {
        log.info("jsonValue is: {}", json);
        CommonMessage commonMessage = JSON.parseObject(json, CommonMessage.class);
        if (commonMessage.getType().equals(CanalMessageTypeEnums.UPDATE.getType())) {
            // 如果是更新，补全字段.
            dataConversion(commonMessage);
        }
        // 字段名转换成驼峰命名
        dataMapConversionDto(commonMessage);
        return getCommonResult(commonMessage);
    }

    /**
     * 如果是更新，旧数据中缺少的字段用新数据中对应位置的值补全.
     *
     * @param commonMessage 消息
     */
    private static void dataConversion(CommonMessage commonMessage) {
        // 拿到新数据
        List<Map<String, String>> data = commonMessage.getData();
        // 拿到旧数据
        List<Map<String, String>> old = commonMessage.getOld();
        // Rows are paired by index, so old.get(i) is read for every index of data. Only keys
        // missing from the old map are added: data {id=1, name=b} with old {name=a} turns old into
        // {name=a, id=1}, and changed columns keep their old value.
        for (int i = 0; i < data.size(); i++) {
            // 遍历新数据
            Map<String, String> newMap = data.get(i);
            // 遍历老数据.
            Map<String, String> oldMap = old.get(i);
            for (String key : newMap.keySet()) {
                if (!oldMap.containsKey(key)) {
                    // 用新的值补全老的值.
                    oldMap.put(key, newMap.get(key));
                }
            }
        }
    }

    private static void dataMapConversionDto(CommonMessage commonMessage) {
        if (commonMessage.getData() != null) {
            List<Map<String, String>> camelDataMapList = new ArrayList<>();
            for (Map<String, String> stringMap : commonMessage.getData()) {
                Map<String, String> camelMap = toCamelCase(stringMap);
                camelDataMapList.add(camelMap);
            }
            commonMessage.setData(camelDataMapList);
        }
        // Each list is replaced by newly built maps rather than rewritten in place; an empty old
        // list is left as it is.
        if (commonMessage.getOld() != null && commonMessage.getOld().size() > 0) {
            List<Map<String, String>> camelOldMapList = new ArrayList<>();
            for (Map<String, String> stringMap : commonMessage.getOld()) {
                Map<String, String> camelMap = toCamelCase(stringMap);
                camelOldMapList.add(camelMap);
            }
            commonMessage.setOld(camelOldMapList);
        }

    }

    private static Map<String, String> toCamelCase(Map<String, String> map) {
        HashMap<String, String> newMap = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Keys are lowercased before splitting, so USER_NAME and user_name both become
            // userName; if two keys of one map end up equal, the HashMap keeps only one of them.
            String newKey = key.toLowerCase();
            StringBuffer sbf = new StringBuffer();
            // 转换成驼峰命名
            if (newKey.contains("_")) {
                // Each part after the first gets an uppercase first letter, so user_name splits
                // into [user, name] and joins to userName. The length check skips empty parts, so
                // a__b gives aB, and split drops trailing empty parts, so name_ gives name.
                String[] split = newKey.split("_");
                for (int i = 0; i < split.length; i++) {
                    char[] ch = split[i].toCharArray();
                    if (i > 0 && ch.length > 0) {
                        ch[0] = Character.toUpperCase(ch[0]);
                    }
                    sbf.append(ch);
                }
            } else {
                sbf.append(newKey);
            }
            newMap.put(sbf.toString(), value);
        }
        return newMap;
    }

    private static CommonResult getCommonResult(CommonMessage commonMessage) {
        log.info("commonMessage is {}", JSON.toJSONString(commonMessage));
        // A delete carries its rows in data, and moving them to old lets getNewOldDataList read
        // them as the before-image; the log line above still shows them in data.
        if (Objects.equals(commonMessage.getType(), CanalMessageTypeEnums.DELETE.getType())) {
            List<Map<String, String>> data = commonMessage.getData();
            commonMessage.setOld(data);
            commonMessage.setData(null);
        }
        CommonResult commonResult = new CommonResult();
        commonResult.setType(commonMessage.getType());
        commonResult.setTable(commonMessage.getTable());
        commonResult.setDatabase(commonMessage.getDatabase());
        commonResult.setTs(commonMessage.getTs());
        commonResult.setIsDdl(commonMessage.getIsDdl());
        commonResult.setEs(commonMessage.getEs());
        // 处理newOldDataList
        List<NewOldData> newOldDataList = getNewOldDataList(commonMessage);
        commonResult.setNewOldData(newOldDataList);
        log.info("commonResult is: {}", JSON.toJSONString(commonResult));
        return commonResult;
    }

    private static List<NewOldData> getNewOldDataList(CommonMessage commonMessage) {
        List<NewOldData> newOldDataList = new ArrayList<>();
        if (Objects.equals(commonMessage.getType(), CanalMessageTypeEnums.UPDATE.getType())) {
            // Only as many rows as both lists hold are paired, so 3 data rows with 2 old rows
            // leave the third data row unpaired.
            int size = Math.min(commonMessage.getData().size(), commonMessage.getOld().size());
            for (int i = 0; i < size; i++) {
                NewOldData newOldData = new NewOldData();
                // 遍历新老数据，新老数据是一一对应的.
                Map<String, String> dataMap = commonMessage.getData().get(i);
                Map<String, String> oldMap = commonMessage.getOld().get(i);
                newOldData.setData(dataMap);
                newOldData.setOld(oldMap);
                newOldDataList.add(newOldData);
            }
        } else if (Objects.equals(commonMessage.getType(), CanalMessageTypeEnums.DELETE.getType())) {
            for (int i = 0; i < commonMessage.getOld().size(); i++) {
                NewOldData newOldData = new NewOldData();
                // 遍历新老数据，新老数据是一一对应的.
                Map<String, String> oldMap = commonMessage.getOld().get(i);
                newOldData.setData(null);
                newOldData.setOld(oldMap);
                newOldDataList.add(newOldData);
            }
        } else if (commonMessage.getData() != null) {
            for (int i = 0; i < commonMessage.getData().size(); i++) {
                NewOldData newOldData = new NewOldData();
                // 遍历新老数据，新老数据是一一对应的.
                Map<String, String> dataMap = commonMessage.getData().get(i);
                newOldData.setData(dataMap);
                newOldData.setOld(null);
                newOldDataList.add(newOldData);
            }
        }
        return newOldDataList;
    }
}
