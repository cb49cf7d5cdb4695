/*
 * Checks that CanalGetUtils parses a present column into a BigDecimal, scale included, and gives
 * null for a column missing from the row.
 */
package com.velmeto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CanalGetUtilsTest {

    @Test
    void readsTypedValueAndNullForMissingColumn() {
        Map<String, String> row = Map.of("price", "9.50");
        assertEquals(new BigDecimal("9.50"), CanalGetUtils.getBigDecimal(row, "price"));
        assertNull(CanalGetUtils.getLong(row, "id"));
    }
}
