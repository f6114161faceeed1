/*
 * Tests SqlFilter expressions compiled once and matched against message attributes, whether set
 * one by one with putAttr or given as the JSON text of the user attributes.
 */
package com.pelbevia.client.consumer.common;

import com.pelbevia.client.message.MessageExt;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlFilterTest {

    private static MessageExt withA(Object a) {
        MessageExt message = new MessageExt();
        message.putAttr("a", a);
        return message;
    }

    @Test
    void numbersCompareAsNumbersWhateverTheirForm() {
        // "a > 1" matches 2 as an int, a long or a string, and BigDecimal 1.5; "1" is not greater,
        // "x" is not a number, and a message without a is never matched.
        SqlFilter filter = SqlFilter.compile("a > 1");
        assertTrue(filter.matches(withA(2)));
        assertTrue(filter.matches(withA(2L)));
        assertTrue(filter.matches(withA("2")));
        assertTrue(filter.matches(withA(new BigDecimal("1.5"))));
        assertFalse(filter.matches(withA(0)));
        assertFalse(filter.matches(withA("1")));
        assertFalse(filter.matches(withA("x")));
        assertFalse(filter.matches(new MessageExt()));
    }

    @Test
    void textAndLogicAndTheJsonOfUserAttr() {
        SqlFilter filter = SqlFilter.compile("b = 'x' AND (a BETWEEN 1 AND 3 OR c IS NULL)");
        MessageExt message = new MessageExt();
        // The string "2" counts as between 1 and 3, and an absent c satisfies IS NULL. With a=5
        // and c set, both sides of the OR fail. Text that is not JSON gives no match rather than
        // an exception.
        message.setUserAttr("{\"a\":\"2\",\"b\":\"x\"}");
        assertTrue(filter.matches(message));
        message.setUserAttr("{\"a\":5,\"b\":\"x\",\"c\":true}");
        assertFalse(filter.matches(message));
        message.setUserAttr("not json");
        assertFalse(filter.matches(message));
    }
}
