package com.pelbevia.client.consumer.common;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.remoting.RemotingSerializable;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.selector.filter.BooleanExpression;
import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.filter.Filterable;
import org.apache.activemq.artemis.selector.impl.SelectorParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

/**
 * The SQL expression of a subscription (subscribeBySql), parsed once and evaluated on the client: the
 * pull request (cmd 2034) and the heartbeat have no field for it, so the broker hands out every message
 * and the pulled ones that do not match are dropped (TLQClientAPIImpl.parseMessageInfo, like the tag
 * re-filter) and their offsets acknowledged.
 * <p>
 * The expression is a JMS-style selector (artemis-selector): e.g. {@code a > 1 AND b = 'x'}. Its
 * identifiers are the message's user properties (attr, or the JSON object of userAttr); a property
 * whose text is a number is compared as a number. A missing property is NULL, so a comparison with it
 * does not match.
 */
public final class SqlFilter {
    private static final Logger log = LoggerFactory.getLogger(SqlFilter.class);

    /**
     * Kept for logs and toString. Evaluation uses only the parsed selector.
     */
    private final String expression;
    private final BooleanExpression selector;

    private SqlFilter(String expression, BooleanExpression selector) {
        this.expression = expression;
        this.selector = selector;
    }

    /**
     * Parses the expression; an invalid one is refused with the parser's message.
     */
    public static SqlFilter compile(String expression) throws TLQClientException {
        try {
            return new SqlFilter(expression, SelectorParser.parse(expression));
        } catch (FilterException e) {
            // The parser's own error may be wrapped as the cause. Its message says what is wrong
            // with the expression, so it is preferred when present.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new TLQClientException("Invalid sql expression [" + expression + "]: " + cause.getMessage(), e);
        }
    }

    /**
     * Whether the message's user properties satisfy the expression; an expression that cannot be
     * evaluated on the message does not match.
     */
    public boolean matches(MessageExt message) {
        try {
            return selector.matches(new PropertiesView(userProperties(message)));
        } catch (FilterException | RuntimeException e) {
            log.warn("sql expression [{}] cannot be evaluated on message [{}]: {}", expression,
                    message.getMsgidOffset(), e.toString());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> userProperties(MessageExt message) {
        Map<String, Object> attr = message.getAttr();
        // attr takes precedence. userAttr is read only when attr is empty, even if both are set.
        if (!attr.isEmpty()) {
            return attr;
        }
        String userAttr = message.getUserAttr();
        // Only text that starts with '{' after trimming is tried as JSON. Any other userAttr gives
        // the message no properties.
        if (userAttr != null && userAttr.trim().startsWith("{")) {
            try {
                // Raw Map: values come as the JSON parser makes them, and selectorValue converts
                // each one when it is looked up.
                Map<String, Object> parsed = RemotingSerializable.fromJson(userAttr, Map.class);
                if (parsed != null) {
                    return parsed;
                }
            } catch (RuntimeException e) {
                log.debug("userAttr of message [{}] is not a JSON object", message.getMsgidOffset());
            }
        }
        // No properties at all: every identifier in the expression is NULL.
        return Collections.emptyMap();
    }

    /**
     * The value the selector sees: numbers as Long or Double (also when given as text), booleans as
     * they are, anything else as its text.
     */
    static Object selectorValue(Object value) {
        // Typed numbers and booleans pass unchanged. Integer, Short and Byte are not widened to
        // Long.
        if (value == null || value instanceof Boolean || value instanceof Long || value instanceof Integer
                || value instanceof Short || value instanceof Byte || value instanceof Double || value instanceof Float) {
            return value;
        }
        String text = String.valueOf(value);
        try {
            // Text "42" becomes 42L, "1.0" becomes 1L and "1e3" becomes 1000L. BigDecimal does not
            // trim, so " 42" with a space fails here and stays text.
            BigDecimal number = new BigDecimal(text);
            try {
                return number.longValueExact();
            } catch (ArithmeticException notAWholeLong) {
                return number.doubleValue();
            }
        } catch (NumberFormatException notANumber) {
            return text;
        }
    }

    private static final class PropertiesView implements Filterable {
        private final Map<String, Object> properties;

        PropertiesView(Map<String, Object> properties) {
            this.properties = properties;
        }

        @Override
        public <T> T getBodyAs(Class<T> type) {
            // The expression sees no body; only properties can be referenced.
            return null;
        }

        @Override
        public Object getProperty(SimpleString name) {
            // Converted at every lookup. An absent name gives null, which is NULL in the selector.
            return selectorValue(properties.get(name.toString()));
        }

        @Override
        public Object getLocalConnectionId() {
            return null;
        }
    }

    @Override
    public String toString() {
        return expression;
    }
}
