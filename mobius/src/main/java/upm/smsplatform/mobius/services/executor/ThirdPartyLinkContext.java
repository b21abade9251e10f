/*
 * Holds shared state for one batch of third-party short links: a placeholder-to-URL map filled
 * through putUrl, a set of keys whose requests are in flight, a message counter and a
 * CampaignShortLink list. isReady turns true once the map holds at least linksCount entries, so
 * with a count of zero it is ready from the start. The map, key set and counter are concurrent
 * structures; the link reference, generating flag and list have no synchronization here.
 */
package upm.smsplatform.mobius.services.executor;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import upm.smsplatform.mobius.commons.entities.CampaignShortLink;

class ThirdPartyLinkContext {
    private final Map<String, String> holderToLinkMap;
    private final int linksCount;
    private final AtomicInteger numberOfMessagesGenerated = new AtomicInteger(0);
    private Long linkReference;
    private boolean linksGenerating;
    /**
     * Links domain.
     */
    private final String domain;
    private final String hashTag;
    private final LinkedList<CampaignShortLink> shortLinks = new LinkedList<>();
    private final Set<String> requestInProgressSet = ConcurrentHashMap.newKeySet();

    public ThirdPartyLinkContext(int linksCount, String domain, String hashTag) {
        this.linksCount = linksCount;
        this.holderToLinkMap = new ConcurrentHashMap<>(linksCount);
        this.domain = domain;
        this.hashTag = hashTag;
    }

    /**
     * Returns the count before incrementing, so the first caller gets 0 and each caller gets a
     * distinct number.
     */
    public int getNumberOfMessagesAndIncrement() {
        return numberOfMessagesGenerated.getAndIncrement();
    }

    public String getUrl(String placeholder) {
        return holderToLinkMap.get(placeholder);
    }

    public void putUrl(String placeholder, String url) {
        holderToLinkMap.put(placeholder, url);
    }

    public boolean isReady() {
        return holderToLinkMap.size() >= linksCount;
    }

    public Map<String, String> getLinks() {
        return holderToLinkMap;
    }

    public Long getLinkReference() {
        return linkReference;
    }

    public void setLinkReference(Long linkReference) {
        this.linkReference = linkReference;
    }

    public String getDomain() {
        return domain;
    }

    public String getHashTag() {
        return hashTag;
    }

    public boolean isInProgress(String key) {
        return requestInProgressSet.contains(key);
    }

    /**
     * A key added here stays marked until setNotInProgress removes it; adding it twice has no
     * extra effect.
     */
    public void setInProgress(String key) {
        this.requestInProgressSet.add(key);
    }

    public void setNotInProgress(String key) {
        this.requestInProgressSet.remove(key);
    }

    public LinkedList<CampaignShortLink> getShortLinks() {
        return shortLinks;
    }

    public boolean isLinksGenerating() {
        return linksGenerating;
    }

    public void setLinksGenerating(boolean linksGenerating) {
        this.linksGenerating = linksGenerating;
    }
}
