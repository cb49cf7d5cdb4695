/*
 * Names two canal row-change kinds, each holding its upper-case string in type.
 */
package com.velmeto.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * @Description canal 消息类型
 */

@Getter
@AllArgsConstructor
public enum CanalMessageTypeEnums {
    UPDATE("UPDATE"),
    DELETE("DELETE");

    private final String type;
}
