/*
 * Pairs one row's column values after a change (data) with its values before it (old); either side
 * may be null.
 */
package com.velmeto.entity;

import java.util.Map;

import lombok.Data;

/**
 * @Description 一行数据的新值和旧值
 */

@Data
public class NewOldData {
    private Map<String, String> data;
    private Map<String, String> old;
}
