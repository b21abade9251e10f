package upm.smsplatform.mobius.services;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.commons.entities.CountryCapability;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.Account;
import upm.smsplatform.mobius.entities.AiPrompt;
import upm.smsplatform.mobius.entities.LeadFieldValidator;
import upm.smsplatform.mobius.entities.PlatformRate;
import upm.smsplatform.mobius.entities.ZipCode;

/**
 * Reference data cached from the database: accounts, country capabilities, lead field validators,
 * zip codes, AI prompts, platform rates and countries. Everything is loaded at start-up; syncConfig
 * reloads a table only when its change number in table_scn has moved. Each set is replaced as a
 * whole, so readers on other threads always see a complete set.
 */
@Component("configuration-service")
@Qualifier("configuration-service")
@DependsOn({"dao", "configuration"})
public class ConfigurationService {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    @Autowired
    @Qualifier("dao")
    private MobiusDAO dao;

    @Autowired
    @Qualifier("configuration")
    private Configuration configuration;

    public static class CountryCapabilityHolder {
        private final CountryCapability countryCapability;

        public CountryCapabilityHolder(CountryCapability countryCapability) {
            this.countryCapability = countryCapability;
        }

        public CountryCapability getCountryCapability() {
            return countryCapability;
        }
    }

    /**
     * GPT settings for one task: the instruction and temperature come from the system prompt, the
     * two message templates from the question and answer prompts, the rest from the configuration.
     */
    public static class ChatGPTConfig {
        private final Configuration configuration;
        private final AiPrompt instruction;
        private final AiPrompt question;
        private final AiPrompt answer;

        public ChatGPTConfig(Configuration configuration, AiPrompt instruction, AiPrompt question, AiPrompt answer) {
            this.configuration = configuration;
            this.instruction = instruction;
            this.question = question;
            this.answer = answer;
        }

        public String getChatGptKey() {
            return configuration.getChatGptKey();
        }

        public String getChatGptModel() {
            return configuration.getChatGptModel();
        }

        /**
         * Never null; blank means no proxy.
         */
        public String getChatGptProxy() {
            return configuration.getChatGptProxy();
        }

        public long getChatGptTimeout() {
            return configuration.getChatGptTimeout();
        }

        public String getChatGptFolder() {
            return configuration.getChatGptFolder();
        }

        public String getChatGptOpenAiUrl() {
            return configuration.getChatGptOpenAiUrl();
        }

        public String getChatGptYandexIamUrl() {
            return configuration.getChatGptYandexIamUrl();
        }

        public String getChatGptYandexCompletionUrl() {
            return configuration.getChatGptYandexCompletionUrl();
        }

        public String getChatGptInstruction() {
            return instruction.getText();
        }

        public double getChatGptTemperature() {
            return instruction.getCreativity();
        }

        public String getChatGptQuestionTemplate() {
            return question.getText();
        }

        public String getChatGptAnswerTemplate() {
            return answer.getText();
        }
    }

    private volatile Map<Integer, Account> accounts = Map.of();
    // Keyed by "countryId:connectionId"; the country-wide row has "countryId:null".
    private volatile Map<String, CountryCapabilityHolder> countryCapabilities = Map.of();
    private volatile Map<String, LeadFieldValidator> leadFieldValidators = Map.of();
    // "country:code" pairs plus bare codes, so a zip code can be checked with or without country.
    private volatile Set<String> zipCodes = Set.of();
    private volatile Map<String, AiPrompt> aiPrompts = Map.of();
    private volatile Map<Integer, PlatformRate> platformRates = Map.of();

    // Change numbers seen at the last sync; empty until the first load.
    private Map<String, Long> tablesScn = Map.of();

    @PostConstruct
    public void init() {
        logger.info("Initializing {}", this.getClass());
        syncConfig();
    }

    // A table is reloaded when its change number differs from the last one seen, which includes
    // the first call, when nothing has been seen yet. A table without a number is loaded once. A
    // failed load is forgotten, so the table is tried again on the next call.
    public synchronized void syncConfig() {
        Map<String, Long> scn;
        try {
            scn = dao.getTablesScn();
        } catch (Exception ex) {
            logger.error("Cannot read tables change numbers.", ex);
            return;
        }
        Map<String, Long> seen = new HashMap<>(tablesScn);

        for (String table : List.of("account", "country_capability", "lead_field_validator", "zip_code",
                "ai_prompt", "customer_pl_rate", "country", "web_user")) {
            if (seen.containsKey(table) && Objects.equals(seen.get(table), scn.get(table))) {
                continue;
            }
            try {
                loadTable(table);
                seen.put(table, scn.get(table));
            } catch (Exception ex) {
                logger.error("Cannot load {}.", table, ex);
                seen.remove(table);
            }
        }
        tablesScn = seen;
    }

    private void loadTable(String table) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Loading {}.", table);
        }
        switch (table) {
            case "account" -> {
                Map<Integer, Account> map = new HashMap<>();
                dao.getAccounts().forEach(a -> map.put(a.getCustomerId(), a));
                accounts = map;
            }
            case "country_capability" -> {
                Map<String, CountryCapabilityHolder> map = new HashMap<>();
                for (CountryCapability c : dao.getCountryCapabilities()) {
                    map.put(c.getCountryId() + ":" + c.getConnectionId(), new CountryCapabilityHolder(c));
                }
                countryCapabilities = map;
            }
            case "lead_field_validator" -> {
                Map<String, LeadFieldValidator> map = new HashMap<>();
                dao.getAllLeadFieldValidators().forEach(v -> map.put(v.getName(), v));
                leadFieldValidators = map;
            }
            case "zip_code" -> {
                Set<String> set = new HashSet<>();
                for (ZipCode z : dao.getZipCodes()) {
                    set.add(z.getCode());
                    set.add(z.getCountry() + ":" + z.getCode());
                }
                zipCodes = set;
            }
            case "ai_prompt" -> {
                Map<String, AiPrompt> map = new HashMap<>();
                dao.getAiPrompts().forEach(p -> map.put(p.getId(), p));
                aiPrompts = map;
            }
            case "customer_pl_rate" -> {
                Map<Integer, PlatformRate> map = new HashMap<>();
                dao.getPlatformRates().forEach(r -> map.merge(r.getCustomerId(), r,
                        (a, b) -> a.getRateId() > b.getRateId() ? a : b));
                platformRates = map;
            }
            // Countries are read for their side effect too: the DAO keeps the ISO code map that
            // insertStopList needs.
            case "country" -> dao.getCountries();
            case "web_user" -> dao.invalidateWebUsersCache();
            default -> throw new IllegalArgumentException(table);
        }
    }

    // A customer without an account row gets an Account with only the customer id set.
    public Account getAccountSettings(int customerId) {
        Account account = accounts.get(customerId);
        if (account == null) {
            account = new Account();
            account.setCustomerId(customerId);
        }
        return account;
    }

    // The row of this connection first, then the country-wide row.
    public Optional<CountryCapabilityHolder> getCountryCapabilities(int countryId, Integer connectionId) {
        Map<String, CountryCapabilityHolder> map = countryCapabilities;
        CountryCapabilityHolder holder = map.get(countryId + ":" + connectionId);
        if (holder == null) {
            holder = map.get(countryId + ":null");
        }
        return Optional.ofNullable(holder);
    }

    // The template's validator is the name of a stored validator; a string that names none is
    // taken as the regular expression itself. null means any value is accepted.
    public LeadFieldValidator getLeadFieldValidator(String validator) {
        LeadFieldValidator leadFieldValidator = leadFieldValidators.get(validator);
        if (leadFieldValidator == null) {
            try {
                leadFieldValidator = new LeadFieldValidator(0, validator, validator);
            } catch (PatternSyntaxException ex) {
                logger.error("Invalid lead field validator: {}", validator, ex);
            }
        }
        return leadFieldValidator;
    }

    // Without a zip country any stored code matches.
    public boolean checkZipCode(String zipCountry, String value) {
        String code = value.strip();
        return zipCodes.contains(zipCountry != null ? zipCountry + ":" + code : code);
    }

    // Empty when GPT has no key or one of the three prompts is missing.
    public Optional<ChatGPTConfig> getChatGPTConfig(String systemAlias, String questionAlias, String answerAlias) {
        Map<String, AiPrompt> prompts = aiPrompts;
        if (Strings.isBlank(configuration.getChatGptKey()) || !prompts.containsKey(systemAlias)
                || !prompts.containsKey(questionAlias) || !prompts.containsKey(answerAlias)) {
            return Optional.empty();
        }
        return Optional.of(new ChatGPTConfig(configuration, prompts.get(systemAlias), prompts.get(questionAlias),
                prompts.get(answerAlias)));
    }

    // The platform charge of one segment for the customer, from the rate in force now; zero
    // without one.
    public BigDecimal getPlatformRate(int customerId) {
        PlatformRate rate = platformRates.get(customerId);
        Instant now = Instant.now();
        if (rate == null || rate.getStartDate().isAfter(now) || !rate.getEndDate().isAfter(now)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(rate.getRate());
    }
}
