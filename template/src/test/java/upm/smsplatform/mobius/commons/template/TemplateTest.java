/*
 * Checks the Template helpers through their results: bracket placeholders filled from a value map
 * and then a default map, rotation expressions in braces expanded with a seeded Random, and link
 * placeholders filled either from the campaign's own short links or from third-party short URLs.
 * Each test builds its inputs inline and compares whole output strings, so a change to spacing,
 * scheme or host form in Template shows up as a failed equality.
 */
package upm.smsplatform.mobius.commons.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import upm.smsplatform.mobius.commons.entities.CampaignShortLink;

class TemplateTest {

    @Test
    void placeholdersTakeValuesThenDefaults() {
        // "city" maps to "", so its default is used; "code" has neither a value nor a default and
        // stays as "[code]".
        Map<String, String> values = Map.of("first_name", "Ann", "city", "");
        // A HashMap rather than Map.of, because Map.of rejects null values and "gone" needs one.
        Map<String, String> defaults = new HashMap<>();
        defaults.put("city", "your city");
        defaults.put("gone", null);

        // "" counts as missing; a default of null removes the placeholder; no default keeps it.
        assertEquals("Hi Ann from your city, [code] !",
                Template.replaceTemplate("Hi [first_name] from [city], [code] [gone]!", values, defaults));
        // An unclosed "[a" is left as it is, and null value and default maps are accepted.
        assertEquals("[a [b] c", Template.replaceTemplate("[a [b] c", null, null));
        // A value of null counts as missing too.
        Map<String, String> nullValue = new HashMap<>();
        nullValue.put("city", null);
        assertEquals("Hi your city", Template.replaceTemplate("Hi [city]", nullValue, defaults));
    }

    @Test
    void rotationExpandsEachExpression() {
        // The letter picks the character set and the digit the length: a is lower case, A upper
        // case, d digits, w lower case and digits, W upper case and digits. Plain text in braces
        // stays without its braces, and "{}" gives nothing.
        String out = Template.replaceRotate("x{a3}-{A2}-{d4}-{w5}-{W5}-{hello}-{}y", new Random(7));
        assertTrue(out.matches("x[a-z]{3}-[A-Z]{2}[-][0-9]{4}-[a-z0-9]{5}-[A-Z0-9]{5}-hello-y"), out);
    }

    @Test
    void rotationPicksEveryOptionOfAListLiterally() {
        // One seeded Random over 50 draws must hit all three options; "$1" coming back unchanged
        // shows an option is inserted literally and not as a regex group reference.
        Random rnd = new Random(42);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            seen.add(Template.replaceRotate("{red|green|$1}", rnd));
        }
        assertEquals(Set.of("red", "green", "$1"), seen);
    }

    @Test
    void ownLinksFillTheirPlaceholdersAndBareLink() throws Exception {
        // 8M0kX is 123456789 in base 62, 21i3v9 the same id in base 36; b is 37, 11 in base 36.
        List<CampaignShortLink> links = List.of(link("link1", "8M0kX"), link("link2", "b"));
        // One pattern cache is shared by both calls below, so the second call runs with whatever
        // the first one stored.
        Map<String, Pattern> cache = new HashMap<>();
        String message = "Go [link] or [link1], more [link2] [link3]";

        // With both flags false the text is domain plus "/" plus the stored id; bare [link] takes
        // the first link's id; [link3] has no link and stays.
        assertEquals("Go example.com/8M0kX or example.com/8M0kX, more example.com/b [link3]",
                Template.replaceURLs(message, "example.com", links, cache, false, false));
        assertEquals("Go https://21i3v9.example.com or https://21i3v9.example.com, more https://11.example.com [link3]",
                Template.replaceURLs(message, "example.com", links, cache, true, true));
    }

    @Test
    void thirdPartyLinksFillTheirPlaceholdersAndBareLink() {
        Map<String, String> links = new HashMap<>(Map.of("link1", "sho.rt/x", "link2", "sho.rt/y"));
        String message = "[link] [link1] [link2] [link3]";

        assertEquals("https://sho.rt/x https://sho.rt/x https://sho.rt/y [link3]",
                Template.replaceURLs(message, links, new HashMap<>(), true));
        assertEquals("sho.rt/x sho.rt/x sho.rt/y [link3]",
                Template.replaceURLs(message, links, new HashMap<>(), false));
    }

    /**
     * Builds a CampaignShortLink by reading JSON with the placeholder and position 1, then sets
     * its short link id.
     */
    private static CampaignShortLink link(String placeholder, String linkId) throws Exception {
        CampaignShortLink link = new ObjectMapper().readValue(
                String.format("{\"placeholder\": \"%s\", \"position\": 1}", placeholder), CampaignShortLink.class);
        link.setLinkId(linkId);
        return link;
    }
}
