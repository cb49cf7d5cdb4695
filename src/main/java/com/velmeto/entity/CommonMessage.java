/*
 * Carries one flattened change message: its header fields, the changed rows as column maps in
 * data, and their earlier values in old.
 */
package com.velmeto.entity;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * @Description canal 推送到 kafka 的扁平消息
 */

@Data
public class CommonMessage {
    private String type;
    private String table;
    private String database;
    private List<Map<String, String>> data;
    private List<Map<String, String>> old;
    private Long ts;
    private String isDdl;
    private Long es;
}
