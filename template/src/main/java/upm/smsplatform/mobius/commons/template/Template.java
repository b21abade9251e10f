package upm.smsplatform.mobius.commons.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.text.WordUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;

/**
 * Static helpers for message text: [placeholder] substitution, short-link URL insertion and random
 * {…} expansions.
 */
public class Template {

    private static final Logger logger = LogManager.getLogger(Template.class.getName());

    public static final String RegexpLinkFormat = "(?m)\\[%s\\]";
    /**
     * Matches {aN}, {AN}, {dN}, {wN}, {WN} or an option list split by '|'. Options cannot contain
     * '|' or '}', and an empty {} also matches.
     */
    private static final Pattern RegexpRotate = Pattern.compile(
            "(?m)\\{(?:a(\\d+)|A(\\d+)|d(\\d+)|w(\\d+)|W(\\d+)|((?:[^|}]*\\|)*(?:[^|}]*)))\\}");
    private static final Pattern RegexpCapitalAlpha = Pattern.compile("(?m)^A(\\d+)$");
    private static final Pattern RegexpSmallAlpha = Pattern.compile("(?m)^a(\\d+)$");
    private static final Pattern RegexpNumeric = Pattern.compile("(?m)^d(\\d+)$");
    private static final Pattern RegexpCapitalAlphaNumeric = Pattern.compile("(?m)^W(\\d+)$");
    private static final Pattern RegexpSmallAlphaNumeric = Pattern.compile("(?m)^w(\\d+)$");

    private static final String[] AlphaSmallChars = "abcdefghijklmnopqrstuvwxyz"
            .chars().mapToObj(codePoint -> Character.toString(codePoint))
            .collect(Collectors.toList()).toArray(new String[]{});
    private static final String[] AlphaCapitalChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .chars().mapToObj(codePoint -> Character.toString(codePoint))
            .collect(Collectors.toList()).toArray(new String[]{});
    private static final String[] NumChars = "0123456789"
            .chars().mapToObj(codePoint -> Character.toString(codePoint))
            .collect(Collectors.toList()).toArray(new String[]{});


    /**
     * Copies first, then second. For 26 letters and 10 digits the result holds 36 symbols, letters
     * first.
     */
    private static String[] merge(String[] first, String[] second) {
        int fal = first.length;
        int sal = second.length;
        String[] result = new String[fal + sal];
        System.arraycopy(first, 0, result, 0, fal);
        System.arraycopy(second, 0, result, fal, sal);
        return result;
    }

    private static final String[] AlphanumSmallChars = merge(AlphaSmallChars, NumChars);
    private static final String[] AlphanumCapitalChars = merge(AlphaCapitalChars, NumChars);

    /**
     * Replace the contents of a message template.
     * You can supply a list of values (key-value). It will search and replace the content
     * of the template surrounded by '[' and ']'.
     * E.g. If value map contains ['link', 'https://short.example/shortlink'] and you apply the replacement
     * over the following template 'This message includes a url in [link]', then it becomes
     * 'This message includes a url in https://short.example/shortlink'.
     * If for any of [placeholder] no value exists, it will be replaced by the content of the same placeholder
     * within default value map.
     *
     * @param template Template message which may content placeholders
     * @param values   Any list of key-values that shows something like ['placeholder', 'value to replace'].
     * @param defaults Any list of key-values that shows something like ['placeholder', 'value to replace'].
     * @return A new string with all placeholder replaced with their contents.
     */
    public static String replaceTemplate(String template, Map<String, String> values, Map<String, String> defaults) {
        StringBuilder placeHolder = new StringBuilder();
        StringBuilder result = new StringBuilder();
        StringBuilder target = result;

        for (char r : template.toCharArray()) {
            if (r == '[') {
                // A second '[' before ']' abandons the open placeholder. Its '[' and text are
                // emitted literally and a new placeholder starts, so "a [b [c]" resolves only "c".
                if (target == placeHolder) {
                    result.append('[');
                    result.append(placeHolder);
                }
                placeHolder = new StringBuilder();
                target = placeHolder;
            } else if (r == ']' && target == placeHolder) {
                String s = "";
                if (values != null) {
                    s = Optional.ofNullable(values.get(placeHolder.toString())).orElse("");
                }

                boolean hasDefault = false;
                // An empty string or null in values counts as missing and falls through to defaults.
                if (s.isEmpty() && defaults != null) { //If there is no value for the placeholder
                    hasDefault = defaults.containsKey(placeHolder.toString());
                    if (hasDefault) {
                        s = defaults.get(placeHolder.toString());
                    }
                    // A default key mapped to null or "" removes the placeholder instead of
                    // keeping it.
                    if (s == null) {
                        s = "";
                    }
                }

                //If the result is empty and has not default, then it should keep [placeholder]
                if (s.isEmpty() && !hasDefault) {
                    result.append('[');
                    result.append(placeHolder);
                    result.append(']');
                } else {
                    result.append(s);
                }

                placeHolder = new StringBuilder();
                target = result;
            } else {
                // Also reached for a ']' with no open '[', which stays as literal text.
                target.append(r);
            }
        }

        //Unclosed placeholder: keep it as literal text
        if (target == placeHolder) {
            result.append('[');
            result.append(placeHolder.toString());
        }

        return result.toString();
    }

    /**
     * Build and replace all URLs in a message. The method assumes that all short links in the message
     * comes from the platform's own backoffice.
     *
     * @param message     Message to replace the shortlinks
     * @param domain      Domain to use with short links
     * @param shortLinks  List of short links available in the message
     * @param useSubdomain `true`to user subdomain, otherwise uses a path segment
     * @param addProtocol  `true` to add protocol (https)
     * @param regexpLinkMap A reusable map containing placeholder-regexp
     * @return The new message containing the urls
     */
    public static String replaceURLs(String message, String domain, List<CampaignShortLink> shortLinks,
                                     Map<String, Pattern> regexpLinkMap, boolean addProtocol, boolean useSubdomain) {

        //Replace [link] placeholder
        Optional<CampaignShortLink> link = shortLinks.stream()
                .filter(i->"link1".equals(i.getPlaceholder()))
                .findFirst();

        // The "link1" short link also fills a bare [link] placeholder. This runs before the loop,
        // which then handles [link1] and the rest.
        if(link.isPresent()) {
            CampaignShortLink shortLink = link.get();

            // regexpLinkMap is filled as a cache keyed by placeholder, so it must be mutable. The
            // placeholder becomes regex source between literal brackets.
            Pattern pattern = regexpLinkMap.computeIfAbsent("link",
                    k -> Pattern.compile(String.format(RegexpLinkFormat, "link")));
            message = replaceUrl(pattern, message, domain, shortLink.getLinkId(), addProtocol, useSubdomain);
        }

        for(CampaignShortLink shortLink : shortLinks) {
            Pattern pattern = regexpLinkMap.computeIfAbsent(shortLink.getPlaceholder(),
                    k -> Pattern.compile(String.format(RegexpLinkFormat, shortLink.getPlaceholder())));
            message = replaceUrl(pattern, message, domain, shortLink.getLinkId(), addProtocol, useSubdomain);
        }
        return message;
    }

    private static String replaceUrl(Pattern pattern, String message, String domain, String linkId,
                                     boolean addProtocol, boolean useSubdomain) {

        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            String url = matcher.group();
            String shortLinkUrl = buildUrl(domain, linkId, addProtocol, useSubdomain);
            // String.replace is literal and replaces every occurrence, so all copies of one
            // placeholder get the same URL.
            message = message.replace(url, shortLinkUrl);
        }
        return message;
    }

    /**
     * Build and replace all external links in a message. The method assumes that all short links in the message
     * comes from any external provider.
     *
     * @param message     Message to replace the shortlinks
     * @param thirdPartyShortLinks  List of short links available in the message and provided by a third-party provider
     * @param regexpLinkMap A reusable map containing placeholder-regexp
     * @param addProtocol  `true` to add protocol (https)
     * @return The new message containing the urls
     */
    public static String replaceURLs(String message,
                                     Map<String, String> thirdPartyShortLinks,
                                     Map<String, Pattern> regexpLinkMap,
                                     boolean addProtocol) {

        //Replace [link] placeholder
        Optional<Map.Entry<String, String>> link = thirdPartyShortLinks.entrySet().stream()
                .filter(i->"link1".equals(i.getKey()))
                .findFirst();

        if(link.isPresent()) {
            // Adds a "link" entry to the caller's map only when none exists, so the map must be
            // mutable and an existing "link" value is kept.
            thirdPartyShortLinks.computeIfAbsent("link", k -> link.get().getValue());
        }

        for(Map.Entry<String, String> shortLink : thirdPartyShortLinks.entrySet()) {
            Pattern pattern = regexpLinkMap.computeIfAbsent(shortLink.getKey(),
                    k -> Pattern.compile(String.format(RegexpLinkFormat, shortLink.getKey())));
            Matcher matcher = pattern.matcher(message);
            while(matcher.find()) {
                String url = matcher.group();
                message = message.replace(url, (addProtocol ? "https://" : "") + shortLink.getValue());
            }
        }
        return message;
    }

    /**
     * Build and replace all URLs in a message. The method assumes that all short links in the message
     * comes from the platform's own backoffice.
     *
     * @param message     Message to replace the shortlinks
     * @param hosts       Domains available for url's creation
     * @param shortLinks  List of short links available in the message
     * @param useSubdomain `true`to user subdomain, otherwise uses a path segment
     * @param addProtocol  `true` to add protocol (https)
     * @param regexpLinkMap A reusable map containing placeholder-regexp
     * @param rnd Random to select a random domain from the available domains
     * @return The new message containing the urls
     */
    public static String replaceURLs(String message, List<String> hosts, List<CampaignShortLink> shortLinks,
                                     Map<String, Pattern> regexpLinkMap, boolean addProtocol, boolean useSubdomain, Random rnd) {
        //Use random domain

        String domain = hosts.get(rnd.nextInt(hosts.size()));
        // The domain above is chosen once per call, so every link in the message shares it. An
        // empty hosts list makes nextInt(0) throw.
        return replaceURLs(message, domain, shortLinks, regexpLinkMap, addProtocol, useSubdomain);
    }

    public static String buildUrl(String domain, String shortLinkId, boolean protocol, boolean useSubdomain) {
        StringBuilder url = new StringBuilder();

        if (protocol) {
            url.append("https://");
        }

        if (useSubdomain) {
            // The id is decoded and re-encoded with shortLinkEncodeCi, so the subdomain label may
            // differ from shortLinkId.
            long iid = ShortLinkEncoderDecoder.shortLinkDecode(shortLinkId);
            url.append(ShortLinkEncoderDecoder.shortLinkEncodeCi(iid));
            url.append('.');
        }

        //Append domain
        url.append(domain);

        //Path segment style
        if(!useSubdomain) {
            url.append('/');
            url.append(shortLinkId);
        }

        return url.toString();
    }

    private static void escapeDomains(String[] domains) {
        for (int i = 0; i < domains.length; i++) {
            // Escapes '$' and '\' so replaceAll inserts the option text literally.
            domains[i] = Matcher.quoteReplacement(domains[i]);
        }

    }

    /**
     * Replace/execute any expression {...} in a message.
     *
     * @param message Message containing {...} expressions
     * @param rnd Random used to pick the generated characters or options
     * @return The message with all {..} replacements.
     */
    public static String replaceRotate(String message, Random rnd) {
        Matcher matcher = RegexpRotate.matcher(message);
        // Each returned string is used as replacement text, where '$' and '\' have meaning. Only
        // the option texts can contain them, and those are quoted.
        return matcher.replaceAll(matchResutl -> {

            String[] domain = new String[]{};
            int count = 0;

            String match = matchResutl.group();
            // Removes the surrounding braces, so the sub-patterns see only the inner text.
            match = match.substring(1, match.length() - 1);

            try {
                if(match.isEmpty()) {
                    return "";
                }

                if(RegexpSmallAlpha.matcher(match).find()) {
                    domain = AlphaSmallChars;
                    count = Integer.parseInt(match.substring(1));
                }
                else if(RegexpCapitalAlpha.matcher(match).find()) {
                    domain = AlphaCapitalChars;
                    count = Integer.parseInt(match.substring(1));
                }
                else if(RegexpNumeric.matcher(match).find()) {
                    domain = NumChars;
                    count = Integer.parseInt(match.substring(1));
                }
                else if(RegexpSmallAlphaNumeric.matcher(match).find()) {
                    domain = AlphanumSmallChars;
                    count = Integer.parseInt(match.substring(1));
                }
                else if(RegexpCapitalAlphaNumeric.matcher(match).find()) {
                    domain = AlphanumCapitalChars;
                    count = Integer.parseInt(match.substring(1));
                }
                else {
                    // A limit of -1 keeps trailing empty options, so {a|b|} has three options and
                    // may yield "".
                    domain = match.split("\\|", -1);
                    escapeDomains(domain);
                    count = 1;
                }
            } catch (NumberFormatException ex) {
                // If the digits overflow an int, the symbol set is already assigned but count
                // stays 0, so the expression becomes an empty string.
                logger.error("replaceRotate error.", ex);
            }


            // An option list with no '|' has one entry and is returned unchanged, so {hello}
            // becomes "hello".
            if(domain.length == 1) {
                return domain[0];
            }
            else if(domain.length > 1){
                StringBuilder builder = new StringBuilder();

                for(int i = 0; i < count; ++i) {
                    // Picks a uniform index. For 36 symbols, nextInt(3600) gives 0..3599, and
                    // dividing by 100 gives 0..35 with 100 values each.
                    builder.append(domain[rnd.nextInt(domain.length * 100) / 100]);
                }
                return builder.toString();
            }
            else {
                return match;
            }
        });
    }

    /**
     * Only the first space-separated word is capitalized fully, so "hELLO wORLD" becomes "Hello
     * wORLD". split drops trailing empty tokens, so trailing spaces are lost.
     */
    public static String toCapitalize(String s) {
        ArrayList<String> words = new ArrayList<>();
        boolean isFirst = true;
        for(String word: s.split(" ")) {
            if(isFirst) {
                words.add(WordUtils.capitalizeFully(word));
                isFirst = false;
            }
            else {
                words.add(word);
            }
        }

        return String.join(" ", words);
    }
}
