/*
 * One parsed message, passed as the only argument to each listener; Lombok's Data generates its
 * accessors.
 */
package com.velmeto.entity;

import java.util.List;

import lombok.Data;

/**
 * @Description kafka 消息对象
 */

@Data
public class CommonResult {
    private  String type;
    private String table;
    private String database;
    private List<NewOldData> newOldData;
    private Long ts;
    private String isDdl;
    private Long es;
}
