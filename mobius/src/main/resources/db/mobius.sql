-- Schema of the Mobius database: the tables, partition families and stored functions the DAO uses.
-- Load on a database without the two schemas:
--   psql -v ON_ERROR_STOP=1 -h 127.0.0.1 -U postgres -d <db> -f mobius.sql
-- Sessions must search mobius, sms_master (the DAO sets it through currentSchema in its JDBC URL).

create schema mobius;
create schema sms_master;

set search_path = mobius, sms_master;

--------------------------------------------------------------------------------------------------
-- sms_master: countries, operators, customers and their connections
--------------------------------------------------------------------------------------------------

-- Version number per table name, read at start-up from both schemas.
create table sms_master.table_scn (
    tab_name text primary key,
    scn bigint not null default 0
);

-- Countries; country_iso2 maps the API's country codes to country_id.
create table sms_master.country (
    country_id integer primary key,
    country_name text,
    country_iso2 text,
    country_code text
);

-- Dialling prefixes with the allowed number lengths of each country.
create table sms_master.country_code (
    code text,
    min_len integer,
    max_len integer,
    country_id integer
);

-- Mobile operators per country.
create table sms_master.operator (
    operator_id integer primary key,
    country_id integer,
    operator_name text
);

-- Customers; account_id names the customer's bill_account.
create table sms_master.customer (
    customer_id integer primary key,
    customer_enabled boolean not null default true,
    account_id integer
);

-- Connections; client_id is the customer, connection_type 3 a customer connection.
create table sms_master.customer_conn (
    id integer primary key,
    client_id integer,
    enabled boolean not null default true,
    connection_type integer,
    connection_subtype integer,
    bill_campaigns_on_delivery boolean not null default false,
    rate_plan_id integer,
    routing_group_id integer
);

--------------------------------------------------------------------------------------------------
-- mobius: reference data
--------------------------------------------------------------------------------------------------

-- Version number per table name of the mobius schema.
create table table_scn (
    tab_name text primary key,
    scn bigint not null default 0
);

-- Campaign limits per country, either country-wide (connection_id null) or for one connection.
create table country_capability (
    country_capability_id serial primary key,
    country_id integer not null,
    connection_id integer,
    max_number_of_running_campaigns integer not null default 0,
    schedule_times text,
    max_attachment_size bigint not null default 0,
    unique nulls not distinct (country_id, connection_id)
);

-- Current use of each capability, overwritten by the service.
create table country_stat (
    country_capability_id integer primary key,
    used_capacity integer not null default 0,
    used_tps integer not null default 0
);

-- Zip codes per country.
create table zip_code (
    id serial primary key,
    country text,
    code text
);

-- Named regular expressions that check lead fields collected in conversations.
create table lead_field_validator (
    id serial primary key,
    "name" text,
    regex text
);

-- Prompts for the AI conversations, by alias.
create table ai_prompt (
    ai_prompt_alias text primary key,
    ai_prompt_text text,
    creativity numeric not null default 0
);

--------------------------------------------------------------------------------------------------
-- mobius: customers, routing, users
--------------------------------------------------------------------------------------------------

-- Rate plans of customer connections.
create table customer_rate_plan (
    rate_plan_id integer primary key,
    rate_plan_name text
);

-- Vendor connections reached by each routing group.
create table routing_rule (
    routing_group_id integer,
    vendor_conn_id integer
);

-- Vendor connections; gateway_name is shown as the route name.
create table vendor_conn (
    id integer primary key,
    gateway_name text
);

-- Connection states; only joined, never read.
create table connection_status (
    id integer,
    connection_type integer
);

-- Callback settings per customer; a customer without a row has no usable connections.
create table account (
    customer_id integer primary key,
    callback_url_start text,
    callback_url_stop text,
    callback_url_help text,
    callback_url_delivery text,
    callback_url_reply text,
    callback_url_incoming text,
    callback_trigger_regular boolean not null default false,
    callback_trigger_api boolean not null default false
);

-- Users of the web and HTTP APIs, found by name or by API token.
create table web_user (
    web_user_id serial primary key,
    customer_id integer,
    user_name text,
    password text,
    api_token text,
    enabled boolean not null default true
);

--------------------------------------------------------------------------------------------------
-- mobius: billing
--------------------------------------------------------------------------------------------------

-- Platform price of one segment per customer; the valid row with the highest rate_id is in force.
create table customer_pl_rate (
    rate_id serial primary key,
    customer_id integer,
    fees numeric not null,
    currency_id text,
    start_date timestamptz not null,
    end_date timestamptz not null
);

-- Customer money: available = credit_limit + posted_balance - hold_amount.
create table bill_account (
    account_id serial primary key,
    currency_id text,
    credit_limit numeric not null default 0,
    posted_balance numeric not null default 0,
    hold_amount numeric not null default 0
);

-- Bonus balances of an account; module 'BILLING' is the plain bonus.
create table bill_bonus (
    account_id integer,
    module_id text,
    posted_balance numeric not null default 0,
    hold_amount numeric not null default 0,
    exp_date timestamptz
);

-- Money a campaign run holds on its customer's account.
create table bill_hold (
    hold_id bigserial primary key,
    account_amount numeric not null default 0
);

-- Money a campaign run holds on bonus balances, several rows per hold.
create table bill_bonus_hold (
    hold_id bigint,
    bonus_amount numeric not null default 0
);

--------------------------------------------------------------------------------------------------
-- mobius: campaigns
--------------------------------------------------------------------------------------------------

-- Campaign ids, handed out by get_campaign_partition.
create sequence campaign_id_seq;

-- Campaigns; type is Campaign.CampaignType, campaign_status is CampaignStatus.
create table campaign (
    campaign_id integer primary key,
    type integer not null,
    campaign_uuid uuid,
    customer_id integer not null,
    web_user_id integer,
    campaign_name text,
    campaign_status integer not null default 0,
    campaign_status_string text,
    country_id integer,
    src_address text,
    campaign_description text,
    schedule_enabled boolean not null default false,
    schedule_tz text,
    schedule_times text,
    impression_url text,
    related_campaign_id integer,
    connection_id integer,
    reply_connection_id integer,
    priority integer not null default 0,
    attachment_id text,
    params jsonb,
    address_book_id integer,
    boost boolean not null default false,
    messages_total integer not null default 0,
    messages_sent_total integer not null default 0,
    messages_failed_total integer not null default 0,
    conversation_template text,
    message_templates jsonb,
    create_ts timestamptz not null default now(),
    start_ts timestamptz,
    stop_ts timestamptz
);

-- Runs of a campaign; a run with a null stop_ts is active and restored at start-up.
create table campaign_run (
    campaign_run_id serial primary key,
    campaign_id integer not null,
    customer_id integer not null,
    hold_id bigint,
    billed_amount_router jsonb not null default '{}',
    billed_amount_platform numeric not null default 0,
    stop_ts timestamptz
);

-- Keyword actions of a campaign; action_type is ReplyAction.KeywordAction.
create table reply_action (
    id bigserial primary key,
    action_type integer not null,
    campaign_id integer,
    message_template text
);

-- Keywords that trigger a reply action.
create table reply_keyword (
    reply_action_id bigint not null,
    keyword_text text
);

-- Images a customer attaches to campaigns.
create table attachment (
    attachment_id text,
    customer_id integer,
    attachment_name text,
    create_ts timestamptz not null default now(),
    last_use_ts timestamptz,
    primary key (customer_id, attachment_id)
);

-- Files a customer stored through the object store API.
create table stored_object (
    id text primary key,
    fs_id text,
    file_name text,
    content_type text,
    "size" bigint,
    customer_id integer,
    create_ts timestamptz not null default now()
);

-- Messages of all campaigns; get_campaign_partition adds one partition message_%06d per 1000
-- campaign ids. message_status is Message.MessageStatus, delivery_status the receipt state.
create table message (
    message_id text not null,
    campaign_id integer not null,
    customer_id integer,
    conversation_id text,
    customer_transaction_id text,
    batch_id integer,
    src_address text,
    dst_address text,
    message_text text,
    encoding text,
    total_segments integer,
    billed_segments integer,
    billed_amount_platform numeric,
    billed_amount_router jsonb,
    billed_amount numeric,
    ignore_stop_list boolean not null default false,
    placeholders jsonb,
    template_id integer,
    link_reference bigint,
    sim_phone_number text,
    address_id bigint,
    operator_id integer,
    mccmnc text,
    shortlink_domain text,
    shortlink_domain_hashtag text,
    create_ts timestamptz not null default now(),
    submit_ts timestamptz,
    submit_resp_ts timestamptz,
    delivery_status integer,
    delivery_ts timestamptz,
    message_status integer not null default 0
) partition by range (campaign_id);

-- Sender reads: new messages of one campaign in id order.
create index on message (campaign_id, message_status, message_id);

-- Duplicate check of API messages by the customer's transaction id.
create index on message (customer_id, customer_transaction_id);

-- Replies received for campaigns, stored by process_reply_log.
create table reply_log (
    reply_id text,
    reply_ts timestamptz,
    src_address text,
    dst_address text,
    reply_text text,
    encoding text,
    total_segments integer,
    customer_id integer,
    message_id text,
    campaign_id integer,
    country_id integer,
    reply_action integer,
    reply_action_id bigint,
    reply_keyword text,
    customer_fees jsonb,
    attachment_id text,
    conversation_state integer,
    operator_id integer
);

-- Incoming messages on customer connections, stored by process_incoming_message_log.
create table incoming_message (
    id text,
    customer_id integer,
    customer_connection_id integer,
    src_address text,
    dst_address text,
    "text" text,
    "encoding" text,
    total_segments integer,
    ts timestamptz,
    customer_fees jsonb,
    attachment_id text
);

--------------------------------------------------------------------------------------------------
-- mobius: stop list and conversations
--------------------------------------------------------------------------------------------------

-- Every opt-out request, also when the number was already on the stop list.
create table stop_log (
    stop_log_id bigserial primary key,
    stop_log_ts timestamptz not null default now(),
    customer_id integer,
    country_id integer,
    phone_number text,
    reply_action integer
);

-- Numbers a customer must not send to; one row per customer and number.
create table stop_list (
    stop_list_id serial primary key,
    stop_log_id bigint,
    stop_log_ts timestamptz not null,
    customer_id integer not null,
    country_id integer,
    phone_number text not null,
    user_comments text,
    unique (customer_id, phone_number)
);

-- Conversations with a subscriber; state is Conversation.State.
create table conversation (
    id serial primary key,
    campaign_id integer,
    phone_number text,
    system_phone_number text,
    state integer not null,
    create_ts timestamptz not null,
    chat jsonb,
    "result" jsonb
);

-- Outcomes of opt-in conversations, stored by process_opt_in.
create table opt_in_log (
    campaign_id integer,
    verification_result integer,
    keyword1 text,
    keyword2 text,
    phone_number text,
    operator_id integer,
    conversation_id integer,
    system_phone_number text,
    create_ts timestamptz not null default now()
);

--------------------------------------------------------------------------------------------------
-- mobius: phonebooks and contacts
--------------------------------------------------------------------------------------------------

-- Phonebook folders of a customer.
create table phone_book_folder (
    folder_id serial primary key,
    folder text,
    customer_id integer
);

-- Phonebooks; contact_id_seq counts the contact ids handed out in the phonebook. A folder that
-- holds phonebooks cannot be deleted.
create table phone_book (
    phone_book_id serial primary key,
    phone_book_ts timestamptz not null default now(),
    customer_id integer,
    country_id integer,
    phone_book_name text,
    contact_id_seq integer not null default 0,
    folder_id integer references phone_book_folder (folder_id)
);

-- Contacts of all phonebooks; phonebook p owns ids p * 10^9 up to (p + 1) * 10^9 - 1, and
-- create_contact_partitions adds one partition contact_%07d per 10^6 ids.
create table contact (
    contact_id bigint primary key,
    phone_book_id integer,
    phone_number text not null,
    state text,
    tz text,
    first_name text,
    last_name text,
    gender text,
    custom_1 text,
    custom_2 text,
    custom_3 text,
    opt_in_data text,
    last_send_ts timestamptz,
    last_click_ts timestamptz,
    last_send_campaign_id integer,
    last_click_campaign_id integer,
    last_campaign_ts timestamptz,
    last_campaign_id integer,
    last_click_submit_delta integer,
    dnc_status integer,
    last_dnc_ts timestamptz,
    last_mnp_ts timestamptz,
    operator_name text,
    is_mobile boolean,
    nl_status integer,
    provision_status integer,
    online_status integer,
    roaming_status integer,
    last_hlr_ts timestamptz
) partition by range (contact_id);

-- Duplicate check of imported numbers.
create index on contact (phone_number);

-- Contacts a drip campaign has already taken.
create table drip_campaign_log (
    contact_id bigint,
    campaign_id integer,
    primary key (contact_id, campaign_id)
);

--------------------------------------------------------------------------------------------------
-- mobius: short links and domains
--------------------------------------------------------------------------------------------------

-- Numeric ids of short links; the public link id is the id in base 62.
create sequence shortlink_link_id_seq;

-- References that group the short links of one message.
create sequence shortlink_message_reference_seq;

-- Short links of campaign messages; shortlink_id is the link's numeric id under the name the use
-- counter is updated by.
create table shortlink (
    link_id bigint primary key,
    shortlink_id bigint generated always as (link_id) stored,
    campaign_id integer,
    position integer,
    message_reference bigint,
    campaign_count integer not null default 0
);

-- Hashtags that pick a set of short-link domains.
create table shortlink_hashtag (
    hashtag_id serial primary key,
    hashtag text
);

-- Domains of each hashtag.
create table shortlink_hashtag_domain (
    hashtag_id integer,
    domain_id integer
);

-- Short-link domains of a customer; only verified and enabled ones are used.
create table shortlink_domain (
    domain_id serial primary key,
    customer_id integer,
    domain_name text,
    verify_result boolean not null default false,
    enabled boolean not null default true
);

-- The Domain rows the library selects, read from shortlink_domain.
create view domain as
    select domain_id, customer_id, domain_name, verify_result, enabled from shortlink_domain;

-- Use of a domain by a campaign, kept for the domain cooldown.
create table shortlink_domain_usage_info (
    id serial primary key,
    domain text,
    customer_id integer,
    campaign_id integer,
    connection_id integer,
    routes_group text,
    start_use_time timestamptz not null,
    number_of_messages_sent integer not null default 0
);

-- Cooldown state per route.
create table route_cooldown_info (
    route_key text primary key,
    last_cooldown_start_time timestamptz,
    used_domains_count integer not null default 0,
    last_update timestamptz
);

--------------------------------------------------------------------------------------------------
-- mobius: delivery-receipt cache
--------------------------------------------------------------------------------------------------

-- Receipts per message part not yet complete, reloaded at start-up.
create table dlr_cache (
    id bigserial primary key,
    message_id text not null,
    part_number integer not null,
    router_message_id text,
    state integer,
    ts timestamptz not null,
    unique (message_id, part_number)
);

--------------------------------------------------------------------------------------------------
-- Functions
--------------------------------------------------------------------------------------------------

-- Creates the session's staging tables of the COPY flows; each empties at commit. The reply and
-- incoming staging tables have the columns of the tables they are stored in.
create function create_temp_tabs() returns void language plpgsql as $$
begin
    create temporary table if not exists temp_message (
        message_id text,
        message_status integer,
        encoding text,
        total_segments integer,
        billed_segments integer,
        billed_amount_router jsonb,
        operator_id integer,
        mccmnc text,
        customer_fees jsonb,
        customer_currency_id text,
        submit_ts timestamptz,
        submit_resp_ts timestamptz,
        sim_phone_number text,
        message_text text,
        shortlink_domain text,
        shortlink_domain_hashtag text,
        template_id integer,
        link_reference bigint
    ) on commit delete rows;

    create temporary table if not exists temp_message_delivery (
        message_id text,
        delivery_status integer,
        delivery_ts timestamptz
    ) on commit delete rows;

    create temporary table if not exists temp_reply_log (like mobius.reply_log) on commit delete rows;

    create temporary table if not exists temp_insert_message (
        message_id text,
        campaign_id integer,
        dst_address text,
        message_text text,
        encoding text,
        total_segments integer,
        src_address text,
        customer_id integer,
        ignore_stop_list boolean,
        conversation_id text,
        customer_transaction_id text,
        placeholders jsonb,
        batch_id integer,
        address_id bigint,
        link_reference bigint
    ) on commit delete rows;

    create temporary table if not exists temp_incoming_message (like mobius.incoming_message) on commit delete rows;
end;
$$;

-- Hands out the next campaign id and makes sure its message partition exists.
create function get_campaign_partition(i_customer_id integer, i_unused integer, out o_campaign_id integer)
language plpgsql as $$
declare
    v_part integer;
begin
    o_campaign_id := nextval('campaign_id_seq');
    v_part := o_campaign_id / 1000;
    execute format('create table if not exists mobius.%I partition of mobius.message (primary key (message_id)) for values from (%s) to (%s)',
                   'message_' || lpad(v_part::text, greatest(6, length(v_part::text)), '0'),
                   v_part * 1000, (v_part + 1) * 1000);
end;
$$;

-- Starts a run of the campaign: CAMPAIGN_NOT_FOUND, CAMPAIGN_ALREADY_RUNNING or OK with the new run.
create function start_campaign(i_campaign_id integer, i_web_user_id integer, s_start_ts text,
                               out o_error_code text, out o_campaign_run_id integer, out o_customer_conn_id integer,
                               out o_campaign_status integer, out o_priority integer)
language plpgsql as $$
declare
    v_customer_id integer;
begin
    select customer_id, connection_id, campaign_status, priority
      into v_customer_id, o_customer_conn_id, o_campaign_status, o_priority
      from campaign where campaign_id = i_campaign_id for update;
    if not found then
        o_error_code := 'CAMPAIGN_NOT_FOUND';
        return;
    end if;
    if exists (select 1 from campaign_run where campaign_id = i_campaign_id and stop_ts is null) then
        o_error_code := 'CAMPAIGN_ALREADY_RUNNING';
        return;
    end if;

    insert into campaign_run (campaign_id, customer_id, hold_id, billed_amount_router, billed_amount_platform, stop_ts)
    values (i_campaign_id, v_customer_id, null, '{}', 0, null)
    returning campaign_run_id into o_campaign_run_id;

    -- 1 is CampaignStatus.STARTING
    o_campaign_status := 1;
    update campaign set start_ts = coalesce(s_start_ts::timestamptz, now()), campaign_status = o_campaign_status
     where campaign_id = i_campaign_id;
    o_error_code := 'OK';
end;
$$;

-- Holds the price of 100 more segments for the run: OK with the new hold, LOW_BALANCE or
-- CAMPAIGN_RUN_NOT_FOUND with the previous one.
create function campaign_run_increase_hold(i_campaign_run_id integer, i_prev_hold_amount numeric,
                                           out o_error_code text, out o_hold_amount numeric)
language plpgsql as $$
declare
    v_customer_id integer;
    v_hold_id bigint;
    v_account_id integer;
    v_available numeric;
    v_step numeric;
begin
    o_hold_amount := i_prev_hold_amount;
    -- The run is locked first, as post_charge and stop_campaign lock it before the hold and the
    -- account, so the two cannot wait on each other.
    select customer_id, hold_id into v_customer_id, v_hold_id from campaign_run where campaign_run_id = i_campaign_run_id for update;
    if not found then
        o_error_code := 'CAMPAIGN_RUN_NOT_FOUND';
        return;
    end if;

    v_step := coalesce((select fees from customer_pl_rate
                         where customer_id = v_customer_id and start_date <= now() and now() < end_date
                         order by rate_id desc limit 1), 0) * 100;

    select a.account_id, a.credit_limit + a.posted_balance - a.hold_amount into v_account_id, v_available
      from sms_master.customer c join bill_account a on a.account_id = c.account_id
     where c.customer_id = v_customer_id
       for update of a;
    if coalesce(v_available, 0) < v_step then
        o_error_code := 'LOW_BALANCE';
        return;
    end if;

    if v_hold_id is null then
        insert into bill_hold (account_amount) values (0) returning hold_id into v_hold_id;
        update campaign_run set hold_id = v_hold_id where campaign_run_id = i_campaign_run_id;
    end if;
    update bill_hold set account_amount = account_amount + v_step where hold_id = v_hold_id;
    update bill_account set hold_amount = hold_amount + v_step where account_id = v_account_id;

    o_hold_amount := coalesce(i_prev_hold_amount, 0) + v_step;
    o_error_code := 'OK';
end;
$$;

-- Charges a platform amount to the customer's account at once and adds it to the run when one is
-- given; the same amount, as far as the run still holds money, is released from the hold.
create function post_charge(i_customer_id integer, i_campaign_run_id integer, i_amount numeric)
returns void language plpgsql as $$
declare
    v_hold_id bigint;
    v_release numeric := 0;
begin
    if i_campaign_run_id is not null then
        update campaign_run set billed_amount_platform = billed_amount_platform + i_amount
         where campaign_run_id = i_campaign_run_id
        returning hold_id into v_hold_id;
        select least(account_amount, i_amount) into v_release from bill_hold where hold_id = v_hold_id;
        update bill_hold set account_amount = account_amount - coalesce(v_release, 0) where hold_id = v_hold_id;
    end if;
    update bill_account a
       set posted_balance = a.posted_balance - i_amount, hold_amount = a.hold_amount - coalesce(v_release, 0)
      from sms_master.customer cu
     where cu.customer_id = i_customer_id and a.account_id = cu.account_id;
end;
$$;

-- Ends the run: sets the campaign's status and releases what the run still holds. Charges were
-- posted as they arose.
create function stop_campaign(i_campaign_run_id integer, i_campaign_status integer, i_campaign_status_string text,
                              out o_error_code text)
language plpgsql as $$
declare
    v_run campaign_run%rowtype;
    v_account_id integer;
    v_hold numeric;
begin
    select * into v_run from campaign_run where campaign_run_id = i_campaign_run_id and stop_ts is null for update;
    if not found then
        o_error_code := 'CAMPAIGN_RUN_NOT_FOUND';
        return;
    end if;

    update campaign_run set stop_ts = now() where campaign_run_id = i_campaign_run_id;
    update campaign
       set campaign_status = i_campaign_status, campaign_status_string = i_campaign_status_string, stop_ts = now()
     where campaign_id = v_run.campaign_id;

    select account_id into v_account_id from sms_master.customer where customer_id = v_run.customer_id;
    select account_amount into v_hold from bill_hold where hold_id = v_run.hold_id;
    update bill_account set hold_amount = hold_amount - coalesce(v_hold, 0) where account_id = v_account_id;
    update bill_hold set account_amount = 0 where hold_id = v_run.hold_id;

    o_error_code := 'OK';
end;
$$;

-- Applies temp_message (the submit results) to the campaign's messages and counts the newly SENT and
-- FAILED ones on the campaign. A status from a receipt (100 and up) is kept. A message newly SENT
-- costs total_segments x the customer's rate, charged through post_charge, unless the connection
-- bills on delivery.
create function process_submit_log(i_campaign_id integer, i_campaign_run_id integer, i_billed_amount_router jsonb)
returns void language plpgsql as $$
declare
    v_customer_id integer;
    v_rate numeric;
    v_bill_on_submit boolean;
    v_amount numeric;
    v_sent integer;
    v_failed integer;
begin
    select c.customer_id,
           (select r.fees from customer_pl_rate r
             where r.customer_id = c.customer_id and r.start_date <= now() and now() < r.end_date
             order by r.rate_id desc limit 1),
           not coalesce(cc.bill_campaigns_on_delivery, false)
      into v_customer_id, v_rate, v_bill_on_submit
      from campaign c left join sms_master.customer_conn cc on cc.id = c.connection_id
     where c.campaign_id = i_campaign_id;

    with src as (
        select t.*, m.message_status as old_status,
               case when t.message_status = 1 and m.message_status <> 1 and v_bill_on_submit
                    then t.total_segments * coalesce(v_rate, 0) end as charge
          from temp_message t
          join message m on m.campaign_id = i_campaign_id and m.message_id = t.message_id
    ), upd as (
        update message m
           set message_status = case when m.message_status >= 100 then m.message_status else s.message_status end,
               encoding = s.encoding,
               total_segments = s.total_segments,
               billed_segments = s.billed_segments,
               billed_amount_router = s.billed_amount_router,
               operator_id = s.operator_id,
               mccmnc = s.mccmnc,
               submit_ts = s.submit_ts,
               submit_resp_ts = s.submit_resp_ts,
               sim_phone_number = s.sim_phone_number,
               message_text = s.message_text,
               shortlink_domain = s.shortlink_domain,
               shortlink_domain_hashtag = s.shortlink_domain_hashtag,
               template_id = s.template_id,
               link_reference = s.link_reference,
               billed_amount = coalesce(s.charge, m.billed_amount),
               billed_amount_platform = coalesce(s.charge, m.billed_amount_platform)
          from src s
         where m.campaign_id = i_campaign_id and m.message_id = s.message_id
        returning s.message_status, s.old_status, s.charge
    )
    select coalesce(sum(charge), 0),
           count(*) filter (where message_status = 1 and old_status <> 1),
           count(*) filter (where message_status = 2 and old_status <> 2)
      into v_amount, v_sent, v_failed
      from upd;

    update campaign_run set billed_amount_router = i_billed_amount_router where campaign_run_id = i_campaign_run_id;
    if v_amount <> 0 then
        perform post_charge(v_customer_id, i_campaign_run_id, v_amount);
    end if;
    if v_sent + v_failed > 0 then
        update campaign
           set messages_sent_total = messages_sent_total + v_sent, messages_failed_total = messages_failed_total + v_failed
         where campaign_id = i_campaign_id;
    end if;
end;
$$;

-- Applies temp_message_delivery (the receipts) to the campaign's messages. message_status becomes
-- 100 + delivery_status, except 9 (SKIPPED, 8) and 10 (FILTERED, 7). When the connection bills on
-- delivery a newly DELIVERED message is charged through post_charge, with the active run if any.
create function process_dlr_log_new(i_campaign_id integer)
returns void language plpgsql as $$
declare
    v_customer_id integer;
    v_rate numeric;
    v_bill_on_delivery boolean;
    v_amount numeric;
begin
    select c.customer_id,
           (select r.fees from customer_pl_rate r
             where r.customer_id = c.customer_id and r.start_date <= now() and now() < r.end_date
             order by r.rate_id desc limit 1),
           coalesce(cc.bill_campaigns_on_delivery, false)
      into v_customer_id, v_rate, v_bill_on_delivery
      from campaign c left join sms_master.customer_conn cc on cc.id = c.connection_id
     where c.campaign_id = i_campaign_id;

    with src as (
        select d.message_id, d.delivery_status, d.delivery_ts,
               case when v_bill_on_delivery and d.delivery_status = 2 and m.delivery_status is distinct from 2
                    then m.total_segments * coalesce(v_rate, 0) end as charge
          from temp_message_delivery d
          join message m on m.campaign_id = i_campaign_id and m.message_id = d.message_id
    ), upd as (
        update message m
           set delivery_status = s.delivery_status,
               delivery_ts = s.delivery_ts,
               message_status = case s.delivery_status when 9 then 8 when 10 then 7 else 100 + s.delivery_status end,
               billed_amount = coalesce(s.charge, m.billed_amount),
               billed_amount_platform = coalesce(s.charge, m.billed_amount_platform)
          from src s
         where m.campaign_id = i_campaign_id and m.message_id = s.message_id
        returning s.charge
    )
    select coalesce(sum(charge), 0) into v_amount from upd;

    if v_amount <> 0 then
        perform post_charge(v_customer_id,
                            (select campaign_run_id from campaign_run where campaign_id = i_campaign_id and stop_ts is null),
                            v_amount);
    end if;
end;
$$;

-- Stores temp_reply_log in reply_log; a STOP reply (reply_action 1) also puts the sender on the
-- campaign customer's stop list.
create function process_reply_log(i_campaign_id integer)
returns void language plpgsql as $$
begin
    insert into reply_log (reply_id, reply_ts, src_address, dst_address, reply_text, encoding, total_segments,
                           customer_id, message_id, campaign_id, country_id, reply_action, reply_action_id,
                           reply_keyword, customer_fees, attachment_id, conversation_state, operator_id)
    select reply_id, reply_ts, src_address, dst_address, reply_text, encoding, total_segments,
           customer_id, message_id, campaign_id, country_id, reply_action, reply_action_id,
           reply_keyword, customer_fees, attachment_id, conversation_state, operator_id
      from temp_reply_log;

    with s as (
        insert into stop_log (stop_log_ts, customer_id, country_id, phone_number, reply_action)
        select coalesce(t.reply_ts, now()), c.customer_id, c.country_id, t.src_address, t.reply_action
          from temp_reply_log t join campaign c on c.campaign_id = i_campaign_id
         where t.reply_action = 1 and t.src_address is not null
        returning stop_log_id, stop_log_ts, customer_id, country_id, phone_number
    )
    insert into stop_list (stop_log_ts, customer_id, country_id, phone_number, stop_log_id)
    select stop_log_ts, customer_id, country_id, phone_number, stop_log_id from s
    on conflict do nothing;
end;
$$;

-- Stores temp_incoming_message in incoming_message.
create function process_incoming_message_log()
returns void language plpgsql as $$
begin
    insert into incoming_message (id, customer_id, customer_connection_id, src_address, dst_address, "text", "encoding",
                                  total_segments, ts, customer_fees, attachment_id)
    select id, customer_id, customer_connection_id, src_address, dst_address, "text", "encoding",
           total_segments, ts, customer_fees, attachment_id
      from temp_incoming_message;
end;
$$;

-- Inserts temp_insert_message (API messages) as new messages, one result row per staged row. A
-- message whose transaction id the customer already used is not inserted; r_duplicate_with names
-- the earlier message. Inserted rows are added to the campaign's messages_total.
create function process_insert_messages(i_customer_id integer, i_campaign_id integer)
returns table (r_batch_id integer, r_message_id text, r_duplicate_with text, r_customer_transaction_id text)
language plpgsql as $$
begin
    return query
    with src as (
        select t.*,
               (select min(m.message_id) from message m
                 where m.customer_id = i_customer_id
                   and m.customer_transaction_id = nullif(btrim(t.customer_transaction_id), '')) as duplicate_with
          from temp_insert_message t
    ), ins as (
        insert into message (message_id, campaign_id, customer_id, conversation_id, customer_transaction_id, batch_id,
                             src_address, dst_address, message_text, encoding, total_segments, ignore_stop_list,
                             placeholders, link_reference, address_id, create_ts, message_status)
        select message_id, i_campaign_id, customer_id, conversation_id, customer_transaction_id, batch_id,
               src_address, dst_address, message_text, encoding, total_segments, coalesce(ignore_stop_list, false),
               placeholders, link_reference, address_id, now(), 0
          from src
         where duplicate_with is null
        returning 1
    ), cnt as (
        update campaign set messages_total = messages_total + (select count(*) from ins)
         where campaign_id = i_campaign_id
    )
    select batch_id, message_id, duplicate_with, customer_transaction_id from src;
end;
$$;

-- Inserts one new message into the campaign with the next id after the campaign's highest, adds it
-- to messages_total and returns the id.
create function insert_campaign_message(i_customer_id integer, i_campaign_id integer, i_src_address text,
                                        i_dst_address text, i_encoding text, i_ignore_stop_list boolean,
                                        i_message_text text, i_placeholders jsonb, i_total_segments integer,
                                        i_link_reference bigint)
returns text language plpgsql as $$
declare
    v_max_id text;
    v_message_id text;
begin
    -- Updating the campaign first also makes concurrent calls for the campaign wait for each other.
    update campaign set messages_total = messages_total + 1 where campaign_id = i_campaign_id;
    select max(message_id) into v_max_id from message where campaign_id = i_campaign_id;
    v_message_id := format('M%s-%s', lpad(i_campaign_id::text, 9, '0'),
                           lpad((coalesce(substr(v_max_id, 12)::bigint, 0) + 1)::text, 12, '0'));

    insert into message (message_id, campaign_id, customer_id, src_address, dst_address, message_text, encoding,
                         total_segments, ignore_stop_list, placeholders, link_reference, create_ts, message_status)
    values (v_message_id, i_campaign_id, i_customer_id, i_src_address, i_dst_address, i_message_text, i_encoding,
            i_total_segments, coalesce(i_ignore_stop_list, false), i_placeholders, i_link_reference, now(), 0);
    return v_message_id;
end;
$$;

-- Hands out i_count contact ids in a row in the phonebook and creates their missing partitions;
-- no row when the phonebook does not exist.
create function create_contact_partitions(i_phone_book_id integer, i_count integer)
returns table (o_min_contact_id bigint, o_max_contact_id bigint)
language plpgsql as $$
declare
    v_prev_seq bigint;
begin
    update phone_book set contact_id_seq = contact_id_seq + i_count
     where phone_book_id = i_phone_book_id
    returning contact_id_seq - i_count into v_prev_seq;
    if not found then
        return;
    end if;

    o_min_contact_id := i_phone_book_id * 1000000000::bigint + v_prev_seq + 1;
    o_max_contact_id := o_min_contact_id + i_count - 1;
    for v_part in o_min_contact_id / 1000000 .. o_max_contact_id / 1000000 loop
        execute format('create table if not exists mobius.%I partition of mobius.contact for values from (%s) to (%s)',
                       'contact_' || lpad(v_part::text, greatest(7, length(v_part::text)), '0'),
                       v_part * 1000000::bigint, (v_part + 1) * 1000000::bigint);
    end loop;
    return next;
end;
$$;

-- Registers one short link of a message and returns its public id (base 62 over 0-9A-Za-z) and the
-- message reference; a null reference starts a new one.
create function get_shortlink(i_campaign_id integer, i_position integer, i_message_reference bigint,
                              out o_link_id text, out o_message_reference bigint)
language plpgsql as $$
declare
    v_link_id bigint;
    v_rest bigint;
begin
    v_link_id := nextval('shortlink_link_id_seq');
    o_message_reference := coalesce(i_message_reference, nextval('shortlink_message_reference_seq'));
    insert into shortlink (link_id, campaign_id, position, message_reference)
    values (v_link_id, i_campaign_id, i_position, o_message_reference);

    -- Most significant digit first; id 0 would be '0'.
    o_link_id := '';
    v_rest := v_link_id;
    loop
        o_link_id := substr('0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz', (v_rest % 62)::integer + 1, 1) || o_link_id;
        v_rest := v_rest / 62;
        exit when v_rest = 0;
    end loop;
end;
$$;

-- Next numeric short-link id; volatile, so every row of one query gets its own.
create function get_shortlink_url_next_link_id() returns bigint language sql volatile as $$
    select nextval('shortlink_link_id_seq');
$$;

-- Stores the outcome of an opt-in conversation (1 completed, 2 opted out, 3 error or timed out, 0 other).
create function process_opt_in(i_campaign_id integer, i_verification_result integer, i_keyword1 text, i_keyword2 text,
                               i_phone_number text, i_operator_id integer, i_conversation_id integer,
                               i_system_phone_number text)
returns void language plpgsql as $$
begin
    insert into opt_in_log (campaign_id, verification_result, keyword1, keyword2, phone_number, operator_id,
                            conversation_id, system_phone_number)
    values (i_campaign_id, i_verification_result, i_keyword1, i_keyword2, i_phone_number, i_operator_id,
            i_conversation_id, i_system_phone_number);
end;
$$;

-- Raises the table's number in the table_scn of its schema on every change, which makes
-- ConfigurationService.syncConfig reload the table.
create function bump_table_scn() returns trigger language plpgsql as $$
begin
    execute format('insert into %I.table_scn (tab_name, scn) values ($1, 1) '
                   'on conflict (tab_name) do update set scn = table_scn.scn + 1', tg_table_schema)
        using tg_table_name;
    return null;
end;
$$;

create trigger bump_table_scn after insert or update or delete on sms_master.country
    for each statement execute function bump_table_scn();
create trigger bump_table_scn after insert or update or delete on account
    for each statement execute function bump_table_scn();
create trigger bump_table_scn after insert or update or delete on country_capability
    for each statement execute function bump_table_scn();
create trigger bump_table_scn after insert or update or delete on lead_field_validator
    for each statement execute function bump_table_scn();
create trigger bump_table_scn after insert or update or delete on zip_code
    for each statement execute function bump_table_scn();
create trigger bump_table_scn after insert or update or delete on ai_prompt
    for each statement execute function bump_table_scn();
create trigger bump_table_scn after insert or update or delete on customer_pl_rate
    for each statement execute function bump_table_scn();
create trigger bump_table_scn after insert or update or delete on web_user
    for each statement execute function bump_table_scn();
