package com.pelbevia.client.common;

import com.pelbevia.client.exception.TLQClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers and topic/tag pattern matching.
 */
public class UtilAll {

    /**
     * True for null, empty, or whitespace only.
     */
    public static boolean isBlank(String str) {
        // A null string counts as blank, so callers need no separate null check.
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * The names that match a topic/tag pattern, in list order. The pattern is a list of
     * alternatives separated by "," or "||"; in an alternative "*" matches any run of characters
     * without a ".", "#" matches any run of characters, everything else matches itself.
     *
     * @throws TLQClientException when the pattern is blank
     */
    public static List<String> matcherTopic(String regex, List<String> topics) throws TLQClientException {
        if (isBlank(regex)) {
            throw new TLQClientException("The specified regex is blank", null);
        }
        List<Pattern> patterns = new ArrayList<>();
        // Only "," and "||" separate alternatives; a single "|" stays a literal character. A
        // pattern made only of separators, such as ",", passes the blank check but gives no
        // alternatives, so nothing matches.
        for (String alternative : regex.split(",|\\|\\|")) {
            // Empty pieces from ",," or a trailing separator are skipped. Trimming means spaces
            // around a separator are not part of the name.
            if (!isBlank(alternative)) {
                patterns.add(Pattern.compile(toJavaRegex(alternative.trim())));
            }
        }
        List<String> matched = new ArrayList<>();
        // The blank pattern check comes first, so a blank pattern throws even when topics is null.
        if (topics == null) {
            return matched;
        }
        for (String topic : topics) {
            // Null names are skipped, not matched.
            if (topic == null) {
                continue;
            }
            for (Pattern pattern : patterns) {
                // matches() needs the whole name to fit. break adds a name once even when several
                // alternatives match, but duplicate names in the list stay duplicated.
                if (pattern.matcher(topic).matches()) {
                    matched.add(topic);
                    break;
                }
            }
        }
        return matched;
    }

    /**
     * Literal runs go through Pattern.quote, so "." or "+" match only themselves. For example
     * "order.*" becomes \Qorder.\E[^.]*, which matches "order.a" but not "order.a.b"; "order.#"
     * matches both.
     */
    private static String toJavaRegex(String wildcard) {
        StringBuilder sb = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < wildcard.length(); i++) {
            char c = wildcard.charAt(i);
            if (c == '*' || c == '#') {
                if (literal.length() > 0) {
                    sb.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                sb.append(c == '*' ? "[^.]*" : ".*");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            sb.append(Pattern.quote(literal.toString()));
        }
        return sb.toString();
    }
}
