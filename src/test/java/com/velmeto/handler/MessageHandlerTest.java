/*
 * Unit tests for MessageHandler.handler, which turns one canal JSON string into a CommonResult.
 * They pin down how header fields are copied and how column names are camel-cased. They also cover
 * how new and old rows pair up per change type, and the empty row list for DDL.
 */
package com.velmeto.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velmeto.entity.CommonResult;
import com.velmeto.entity.NewOldData;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MessageHandlerTest {

    @Test
    void insertCopiesHeaderAndCamelCasesColumns() {
        // Upper-case underscore columns ID and USER_NAME become id and userName; es and ts keep
        // their epoch-millisecond values as Long.
        CommonResult result = MessageHandler.handler("{\"data\":[{\"ID\":\"1\",\"USER_NAME\":\"tom\"}],"
                + "\"database\":\"shop\",\"es\":1700000000000,\"isDdl\":false,\"old\":null,"
                + "\"table\":\"user\",\"ts\":1700000000123,\"type\":\"INSERT\"}");
        assertEquals("INSERT", result.getType());
        assertEquals("shop", result.getDatabase());
        assertEquals("user", result.getTable());
        // isDdl is a JSON boolean, yet it is read back as the string false.
        assertEquals("false", result.getIsDdl());
        assertEquals(1700000000000L, result.getEs());
        assertEquals(1700000000123L, result.getTs());
        assertEquals(1, result.getNewOldData().size());
        assertEquals(Map.of("id", "1", "userName", "tom"), result.getNewOldData().get(0).getData());
        // An INSERT with old null leaves the pair's old map null.
        assertNull(result.getNewOldData().get(0).getOld());
    }

    @Test
    void updateCompletesOldWithUnchangedColumns() {
        // Each data entry pairs with the old entry at the same index, and old lists only the
        // changed columns.
        CommonResult result = MessageHandler.handler("{\"type\":\"UPDATE\",\"table\":\"user\","
                + "\"data\":[{\"id\":\"1\",\"user_name\":\"jerry\"},{\"id\":\"2\",\"user_name\":\"anna\"}],"
                + "\"old\":[{\"user_name\":\"tom\"},{\"user_name\":\"ann\"}]}");
        assertEquals(2, result.getNewOldData().size());
        NewOldData second = result.getNewOldData().get(1);
        assertEquals(Map.of("id", "2", "userName", "anna"), second.getData());
        // old is completed from data: for row 2, id 2 comes from the new row and userName ann from
        // its old entry.
        assertEquals(Map.of("id", "2", "userName", "ann"), second.getOld());
    }

    @Test
    void deleteMovesRowToOld() {
        CommonResult result = MessageHandler.handler("{\"type\":\"DELETE\",\"table\":\"user\","
                + "\"data\":[{\"id\":\"1\",\"user_name\":\"tom\"}],\"old\":null}");
        assertEquals(1, result.getNewOldData().size());
        // A DELETE row appears only under old, with data null.
        assertNull(result.getNewOldData().get(0).getData());
        assertEquals(Map.of("id", "1", "userName", "tom"), result.getNewOldData().get(0).getOld());
    }

    @Test
    void ddlHasNoRows() {
        CommonResult result = MessageHandler.handler("{\"data\":null,\"database\":\"shop\",\"isDdl\":true,\"old\":null,"
                + "\"sql\":\"ALTER TABLE user ADD age INT\",\"table\":\"user\",\"type\":\"ALTER\"}");
        assertEquals("ALTER", result.getType());
        assertEquals("true", result.getIsDdl());
        // data null yields an empty list rather than null.
        assertEquals(0, result.getNewOldData().size());
    }
}
