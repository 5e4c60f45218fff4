package io.sylalio.mods.mm.recipe.flex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.Nullable;

/**
 * An input pattern paired with an output item template, positional by regex group.
 *
 * <p>The {@code item} is an item id in which {@code $1}..{@code $N} are replaced by the regex
 * capture groups, and {@code {ns}} / {@code {path}} by the input id's namespace and path:
 * <pre>
 *   match: "(.*)_essence",       item: "{ns}:$1_seeds"            (capture group)
 *   match: ".*",                 item: "{ns}:{path}"
 * </pre>
 *
 * <p>A {@code match} that does not compile, or a blank {@code item}, fails when parsed.
 */
public record FlexTemplate(Pattern match, String item) {

    /**
     * Builds a template from a rule's JSON.
     *
     * <p>{@code match} is compiled here, so a bad regex fails at parse time.
     *
     * @param match the JSON's {@code match}, or null or empty to match any path
     * @param item  the JSON's {@code item} template
     * @throws RuntimeException when the template is missing or blank or {@code match} is not a valid regex
     */
    public static FlexTemplate parse(@Nullable String match, @Nullable String item) {
        if (item == null || item.isBlank()) {
            throw new RuntimeException("Flex entry needs an 'item' template, e.g. \"{ns}:$1_essence\"");
        }
        try {
            // Without a match, "(.*)" accepts any path and exposes the whole path as $1.
            return new FlexTemplate(Pattern.compile(match == null || match.isEmpty() ? "(.*)" : match), item);
        } catch (PatternSyntaxException e) {
            throw new RuntimeException("Flex 'match' is not a valid regex: " + match, e);
        }
    }

    /**
     * Fills {@code item} out from the regex capture of {@code path} and the {@code ns}/{@code path}
     * tokens.
     *
     * @return the filled-in item string, or null when {@code path} does not match this rule
     */
    @Nullable
    public String apply(String namespace, String path) {
        // matches() needs the whole path to match: "(.*)_essence" does not match
        // "x_essence_block".
        Matcher m = match.matcher(path);
        if (!m.matches()) {
            return null;
        }
        String out = item.replace("{ns}", namespace).replace("{path}", path);
        // Highest group first, so "$1" does not eat the start of "$10".
        for (int g = m.groupCount(); g >= 1; g--) {
            String group = m.group(g);
            // String.replace is literal, not regex. A group that took no part in the match is null
            // and becomes empty text: "(a)?(b)" on "b" turns $1 into "". A $N above the group
            // count is left as written.
            out = out.replace("$" + g, group == null ? "" : group);
        }
        return out;
    }
}
