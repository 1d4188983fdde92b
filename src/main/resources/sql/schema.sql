-- Schema of the main database (PostgreSQL). Names are unquoted, so they are folded to lower case.
-- Apply to an empty database, then seed.sql.

-- Ids are handed out in blocks from pps_sequences, or from this sequence when DB_ID_SEQUENCER_MODE is db-sequence.
CREATE SEQUENCE connectid START WITH 100000 INCREMENT BY 100;

CREATE TABLE pps_access_keys (
    access_key VARCHAR(60) NOT NULL,
    acl_id BIGINT,
    parent_acl_id BIGINT,
    action VARCHAR(60),
    date_expired TIMESTAMP,
    PRIMARY KEY (access_key)
);
CREATE TABLE pps_accounts (
    account_id BIGINT NOT NULL,
    name VARCHAR(255),
    domain_name VARCHAR(255),
    type BIGINT,
    status CHAR(1),
    zone_id BIGINT,
    payment_type BIGINT,
    tos_status CHAR(1),
    schema_version BIGINT,
    date_expired TIMESTAMP,
    date_created TIMESTAMP,
    date_modified TIMESTAMP,
    disabled TIMESTAMP,
    sales_contact_id BIGINT,
    asset_id BIGINT,
    acl_id BIGINT,
    time_zone_id BIGINT,
    serial_key VARCHAR(4000),
    PRIMARY KEY (account_id)
);
CREATE TABLE pps_account_features (
    account_id BIGINT NOT NULL,
    feature_id BIGINT NOT NULL,
    date_begin TIMESTAMP,
    date_end TIMESTAMP,
    PRIMARY KEY (account_id, feature_id)
);
CREATE TABLE pps_account_history (
    principal_id BIGINT,
    history_id BIGINT,
    account_id BIGINT,
    change_list TEXT,
    date_modified TIMESTAMP
);
CREATE TABLE pps_account_permissions (
    account_id BIGINT,
    permission_id BIGINT,
    name VARCHAR(60),
    permissions_granted BIGINT,
    permissions_denied BIGINT
);
CREATE TABLE pps_account_preferences (
    account_id BIGINT,
    preference_category VARCHAR(60),
    preference_value VARCHAR(4000),
    date_modified TIMESTAMP
);
CREATE TABLE pps_account_shared_secrets (
    account_id BIGINT,
    shared_secret VARCHAR(256),
    date_created TIMESTAMP
);
CREATE TABLE pps_account_tos (
    account_id BIGINT,
    principal_id BIGINT,
    version_acceptance VARCHAR(60),
    date_accepted TIMESTAMP,
    duedate_acceptance TIMESTAMP,
    date_created TIMESTAMP
);
CREATE TABLE pps_acls (
    acl_id BIGINT NOT NULL,
    parent_acl_id BIGINT,
    owner_principal_id BIGINT,
    byte_count BIGINT,
    asset_id BIGINT,
    PRIMARY KEY (acl_id)
);
CREATE TABLE pps_acl_entries (
    acl_id BIGINT NOT NULL,
    principal_id BIGINT NOT NULL,
    permission_id BIGINT,
    filename VARCHAR(4000),
    asset_id BIGINT,
    target_acl_id BIGINT,
    action_id BIGINT,
    template_id BIGINT,
    PRIMARY KEY (acl_id, principal_id)
);
CREATE TABLE pps_acl_fields (
    acl_id BIGINT NOT NULL,
    field_id BIGINT NOT NULL,
    value VARCHAR(4000),
    PRIMARY KEY (acl_id, field_id)
);
CREATE TABLE pps_acl_multi_fields (
    acl_id BIGINT,
    field_id BIGINT,
    value VARCHAR(4000),
    description VARCHAR(4000),
    disabled TIMESTAMP,
    df_id BIGINT
);
CREATE TABLE pps_acl_preferences (
    acl_id BIGINT NOT NULL,
    lang BIGINT,
    time_zone_id BIGINT,
    PRIMARY KEY (acl_id)
);
CREATE TABLE pps_acl_quotas (
    acl_id BIGINT NOT NULL,
    quota_id BIGINT NOT NULL,
    "LIMIT" BIGINT,
    soft_limit BIGINT,
    used BIGINT,
    threshold_pct BIGINT,
    threshold_absolute BIGINT,
    email_notif SMALLINT,
    login_notif SMALLINT,
    monthly_emails SMALLINT,
    date_begin TIMESTAMP,
    date_end TIMESTAMP,
    PRIMARY KEY (acl_id, quota_id)
);
CREATE TABLE pps_acl_quotas_history (
    history_id BIGINT NOT NULL,
    acl_id BIGINT,
    quota_id BIGINT,
    "LIMIT" BIGINT,
    soft_limit BIGINT,
    date_begin TIMESTAMP,
    date_end TIMESTAMP,
    PRIMARY KEY (history_id)
);
CREATE TABLE pps_acl_rollup (
    parent_acl_id BIGINT NOT NULL,
    acl_id BIGINT NOT NULL,
    depth BIGINT,
    PRIMARY KEY (acl_id, parent_acl_id)
);
CREATE TABLE pps_acl_tags (
    acl_id BIGINT,
    tag_id BIGINT
);
CREATE TABLE pps_acl_tele_providers (
    acl_id BIGINT,
    provider_id BIGINT,
    provider_status CHAR(1),
    recording_source VARCHAR(60),
    remote_recording SMALLINT
);
CREATE TABLE pps_actions (
    action_id BIGINT NOT NULL,
    action_type_id BIGINT,
    zone_id BIGINT,
    status CHAR(1),
    target_acl_id BIGINT,
    template_id BIGINT,
    schedule VARCHAR(120),
    date_scheduled TIMESTAMP,
    date_completed TIMESTAMP,
    body TEXT,
    date_modified TIMESTAMP,
    PRIMARY KEY (action_id)
);
CREATE TABLE pps_action_principal_status (
    action_id BIGINT,
    principal_id BIGINT,
    status CHAR(1)
);
CREATE TABLE pps_assets (
    asset_id BIGINT NOT NULL,
    physical_path VARCHAR(254),
    byte_count BIGINT,
    byte_count_compressed BIGINT,
    file_count BIGINT,
    asset_info_bitset BIGINT,
    date_created TIMESTAMP,
    date_end TIMESTAMP,
    default_user_form_sco_id BIGINT,
    PRIMARY KEY (asset_id)
);
CREATE TABLE pps_asset_annotations (
    asset_id BIGINT,
    filename VARCHAR(254),
    annotation_type BIGINT,
    byte_count BIGINT,
    principal_id BIGINT,
    date_created TIMESTAMP
);
CREATE TABLE pps_asset_entries (
    asset_id BIGINT,
    filename VARCHAR(254),
    width BIGINT,
    height BIGINT,
    mime_type VARCHAR(64),
    filename_html5 VARCHAR(254),
    filename_swf VARCHAR(254),
    parameters VARCHAR(2048)
);
CREATE TABLE pps_asset_hosts (
    asset_id BIGINT,
    host_id BIGINT,
    status CHAR(1),
    physical_path VARCHAR(4000)
);
CREATE TABLE pps_asset_interactions (
    interaction_id BIGINT NOT NULL,
    source_interaction_id BIGINT,
    asset_id BIGINT,
    name VARCHAR(64),
    interaction_type BIGINT,
    display_seq BIGINT,
    description VARCHAR(2048),
    is_required SMALLINT,
    input_data_type BIGINT,
    default_value VARCHAR(100),
    sco_id BIGINT,
    version BIGINT,
    PRIMARY KEY (interaction_id)
);
CREATE TABLE pps_asset_responses (
    interaction_id BIGINT,
    response VARCHAR(64),
    description VARCHAR(2048),
    display_seq BIGINT,
    native_quiz_correct_answer SMALLINT
);
CREATE TABLE pps_asset_storage_history (
    history_id BIGINT,
    asset_id BIGINT,
    storage_volume_id BIGINT,
    physical_path VARCHAR(1024),
    date_created TIMESTAMP
);
CREATE TABLE pps_asset_storage_status (
    storage_volume_id BIGINT,
    asset_id BIGINT,
    physical_path VARCHAR(1024),
    file_name VARCHAR(512),
    bytes BIGINT,
    asset_digest VARCHAR(256),
    date_stored TIMESTAMP,
    date_last_accessed TIMESTAMP,
    disabled TIMESTAMP
);
CREATE TABLE pps_asset_user_questions (
    question_id BIGINT,
    sco_id BIGINT,
    description VARCHAR(2048),
    transcript_id BIGINT,
    date_created TIMESTAMP
);
CREATE TABLE pps_asset_user_question_responses (
    question_id BIGINT,
    description VARCHAR(2048),
    transcript_id BIGINT,
    date_created TIMESTAMP,
    response_id BIGINT
);
CREATE TABLE pps_attendee_units_usage (
    consumption_id BIGINT,
    asset_id BIGINT,
    user_id BIGINT,
    session_id BIGINT,
    sco_id BIGINT,
    date_created TIMESTAMP
);
CREATE TABLE pps_aws_instances (
    aws_host_id BIGINT NOT NULL,
    name VARCHAR(255),
    external_name VARCHAR(255),
    type BIGINT,
    health_status CHAR(1),
    status CHAR(1),
    seminar_id BIGINT,
    seminar_session_id BIGINT,
    aws_instance_id VARCHAR(255),
    date_acquired TIMESTAMP,
    date_end TIMESTAMP,
    date_meeting_end TIMESTAMP,
    PRIMARY KEY (aws_host_id)
);
CREATE TABLE pps_campaigns_map (
    mapping_id BIGINT NOT NULL,
    account_id BIGINT,
    campaign_id VARCHAR(255),
    campaign_alias VARCHAR(255),
    description VARCHAR(1000),
    disabled TIMESTAMP,
    PRIMARY KEY (mapping_id)
);
CREATE TABLE pps_ccapp_provider (
    ccapp_provider_id BIGINT,
    token VARCHAR(50),
    sco_id BIGINT,
    account_id BIGINT,
    principal_id BIGINT,
    date_modified TIMESTAMP,
    disabled TIMESTAMP
);
CREATE TABLE pps_channel_tickets (
    channel_ticket VARCHAR(128),
    asset_id BIGINT,
    sco_id BIGINT,
    ncc_cluster_url VARCHAR(1024),
    recording_sco_ids VARCHAR(4000),
    date_created TIMESTAMP
);
CREATE TABLE pps_cloud_stor_providers (
    cloud_stor_provider_id BIGINT,
    cloud_stor_provider_name VARCHAR(255),
    cloud_stor_provider_url VARCHAR(1024),
    disabled TIMESTAMP
);
CREATE TABLE pps_cloud_stor_provider_details (
    account_id BIGINT,
    cloud_stor_provider_id BIGINT
);
CREATE TABLE pps_cloud_stor_request (
    cloud_stor_request_id BIGINT,
    cloud_stor_consumer_id VARCHAR(255),
    cloud_stor_provider VARCHAR(255),
    cloud_stor_key VARCHAR(1024),
    cloud_stor_key_expires TIMESTAMP,
    cloud_stor_access_token VARCHAR(4000),
    transcript_id BIGINT,
    user_id BIGINT
);
CREATE TABLE pps_config (
    section VARCHAR(16) NOT NULL,
    name VARCHAR(128) NOT NULL,
    value VARCHAR(2048),
    init_vector VARCHAR(256),
    PRIMARY KEY (section, name)
);
CREATE TABLE pps_corrupt_index_hosts (
    account_id BIGINT,
    host_id BIGINT,
    asset_id BIGINT
);
CREATE TABLE pps_cq_templates (
    template_id BIGINT,
    account_id BIGINT,
    principal_id BIGINT,
    name VARCHAR(256),
    display_name VARCHAR(256),
    path VARCHAR(256),
    template_type CHAR(1),
    access CHAR(1),
    is_shared SMALLINT,
    date_created TIMESTAMP,
    date_modified TIMESTAMP,
    disabled TIMESTAMP,
    is_responsive_template SMALLINT
);
CREATE TABLE pps_credit_history (
    approve_principal_id BIGINT
);
CREATE TABLE pps_current_transcripts (
    transcript_id BIGINT NOT NULL,
    asset_id BIGINT,
    principal_id BIGINT,
    session_id BIGINT,
    sco_id BIGINT,
    ticket VARCHAR(16),
    status CHAR(1),
    time_aicc BIGINT,
    score BIGINT,
    bytes_up BIGINT,
    bytes_down BIGINT,
    permission_id BIGINT,
    date_created TIMESTAMP,
    date_closed TIMESTAMP,
    max_score BIGINT,
    data_field_id BIGINT,
    audit_id BIGINT,
    recordcreated TIMESTAMP,
    PRIMARY KEY (transcript_id)
);
CREATE TABLE pps_current_transcript_details (
    transcript_id BIGINT,
    interaction_id BIGINT,
    score BIGINT,
    score_raw BIGINT,
    score_max BIGINT,
    score_min BIGINT,
    response VARCHAR(2048),
    date_created TIMESTAMP,
    recordcreated TIMESTAMP
);
CREATE TABLE pps_custom_pods_tracking_details (
    content_id BIGINT,
    parent_id BIGINT,
    custom_pod_id VARCHAR(64),
    custom_pod_version_id VARCHAR(64),
    custom_pod_version_string VARCHAR(64),
    custom_pod_name VARCHAR(254),
    connect_min_version VARCHAR(64),
    connect_max_version VARCHAR(64),
    action_type BIGINT,
    disabled TIMESTAMP,
    date_created TIMESTAMP,
    date_modified TIMESTAMP
);
CREATE TABLE pps_email_aliases (
    email_alias_id BIGINT NOT NULL,
    group_id BIGINT,
    name VARCHAR(255),
    email VARCHAR(255),
    disabled TIMESTAMP,
    PRIMARY KEY (email_alias_id)
);
CREATE TABLE pps_email_alias_groups (
    group_id BIGINT NOT NULL,
    account_id BIGINT,
    alias_group_type VARCHAR(255),
    group_description VARCHAR(1000),
    disabled TIMESTAMP,
    PRIMARY KEY (group_id)
);
CREATE TABLE pps_email_details (
    action_id BIGINT,
    email_alias_id BIGINT
);
CREATE TABLE pps_encoder_errors (
    error_id BIGINT,
    error_code VARCHAR(255),
    error_message VARCHAR(4000),
    retry_number BIGINT,
    retry_wait_minutes BIGINT
);
CREATE TABLE pps_encoder_job_error_records (
    record_id BIGINT NOT NULL,
    job_id BIGINT,
    error_id BIGINT,
    encoder_service_job_id VARCHAR(255),
    date_created TIMESTAMP,
    PRIMARY KEY (record_id)
);
CREATE TABLE pps_enum_activity_types (
    activity_type_id BIGINT,
    description VARCHAR(4000)
);
CREATE TABLE pps_enum_data_hosts (
    host_id BIGINT NOT NULL,
    type BIGINT,
    name VARCHAR(60),
    external_name VARCHAR(60),
    rtmp_sequence VARCHAR(512),
    license VARCHAR(60),
    ticket VARCHAR(30),
    status CHAR(1),
    zone_id BIGINT,
    pool_id BIGINT,
    connections BIGINT,
    load_factor BIGINT,
    date_expired TIMESTAMP,
    config_update_required SMALLINT,
    is_dedicated_for_seminar SMALLINT,
    designated_function BIGINT,
    PRIMARY KEY (host_id)
);
CREATE TABLE pps_enum_quotas (
    type BIGINT,
    quota_id BIGINT
);
CREATE TABLE pps_enum_time_zones (
    time_zone_id BIGINT NOT NULL,
    lang_id BIGINT NOT NULL,
    name VARCHAR(255),
    java_id VARCHAR(60),
    is_active SMALLINT,
    PRIMARY KEY (time_zone_id, lang_id)
);
CREATE TABLE pps_enum_zones (
    zone_id BIGINT NOT NULL,
    zone_value VARCHAR(4000),
    zone_description VARCHAR(4000),
    PRIMARY KEY (zone_id)
);
CREATE TABLE pps_event_details (
    event_id BIGINT,
    speaker_name VARCHAR(60),
    speaker_brief_overview VARCHAR(500),
    speaker_detailed_overview VARCHAR(1000),
    event_listing VARCHAR(254),
    event_banner_small VARCHAR(254),
    event_banner_large VARCHAR(254),
    speaker_image VARCHAR(254),
    cq_event_template BIGINT,
    email_campaign_id VARCHAR(64),
    event_category BIGINT,
    registration_type BIGINT,
    password_bypass SMALLINT,
    is_registration_limit_enabled SMALLINT,
    registration_limit BIGINT,
    threshold_reg_limit_pct BIGINT,
    event_version BIGINT,
    event_status BIGINT,
    list_content_id BIGINT,
    show_in_catalog SMALLINT,
    event_listing_alt_text VARCHAR(4000),
    event_banner_small_alt_text VARCHAR(4000),
    event_banner_large_alt_text VARCHAR(4000),
    remote_cq_template SMALLINT DEFAULT 0
);
CREATE TABLE pps_event_templates (
    event_template_id BIGINT,
    account_id BIGINT,
    event_template_name VARCHAR(256),
    event_template_status CHAR(1)
);
CREATE TABLE pps_ext_enum_status (
    name VARCHAR(4000),
    status CHAR(1)
);
CREATE TABLE pps_ext_enum_type (
    type BIGINT,
    name VARCHAR(4000)
);
CREATE TABLE pps_ext_enum_utype (
    name VARCHAR(4000),
    type BIGINT
);
CREATE TABLE pps_fields (
    field_id BIGINT,
    display_seq BIGINT,
    account_id BIGINT,
    name VARCHAR(60),
    comments VARCHAR(256),
    field_type BIGINT,
    object_type BIGINT,
    is_primary SMALLINT,
    is_required SMALLINT,
    permission_id BIGINT,
    disabled TIMESTAMP,
    where_sql TEXT,
    order_by_sql BIGINT
);
CREATE TABLE pps_field_names (
    field_id BIGINT,
    xml_name VARCHAR(60),
    version BIGINT,
    t_field VARCHAR(4000)
);
CREATE TABLE pps_group_members (
    group_id BIGINT NOT NULL,
    principal_id BIGINT NOT NULL,
    PRIMARY KEY (group_id, principal_id)
);
CREATE TABLE pps_group_member_rollup (
    group_id BIGINT,
    principal_id BIGINT,
    depth BIGINT,
    parents VARCHAR(4000)
);
CREATE TABLE pps_helpmap (
    help_id BIGINT,
    lang BIGINT,
    url VARCHAR(2048)
);
CREATE TABLE pps_hosted_principal_history (
    principal_id BIGINT
);
CREATE TABLE pps_identity_tickets (
    transcript_id BIGINT,
    token VARCHAR(512),
    status CHAR(1),
    date_created TIMESTAMP
);
CREATE TABLE pps_idp_fields (
    idp_id BIGINT,
    field_id BIGINT,
    value VARCHAR(512)
);
CREATE TABLE pps_idp_social_provider (
    social_id BIGINT,
    name VARCHAR(255),
    scope VARCHAR(1024)
);
CREATE TABLE pps_idp_social_provider_details (
    account_id BIGINT,
    social_id BIGINT,
    event_id BIGINT
);
CREATE TABLE pps_keys (
    version_id BIGINT NOT NULL,
    name VARCHAR(32),
    key_value VARCHAR(500),
    algorithm VARCHAR(32),
    key_size BIGINT,
    key_mode VARCHAR(64),
    key_format VARCHAR(32),
    enabled SMALLINT,
    date_modified TIMESTAMP,
    PRIMARY KEY (version_id)
);
CREATE TABLE pps_layout_interactions (
    sco_id BIGINT,
    asset_id BIGINT,
    layout_interaction_data TEXT
);
CREATE TABLE pps_learning_path (
    curriculum_id BIGINT,
    current_sco_id BIGINT,
    target_sco_id BIGINT,
    path_type BIGINT
);
CREATE TABLE pps_meeting_assignments (
    sco_id BIGINT,
    primary_host_id BIGINT,
    secondary_host_id BIGINT,
    date_modified TIMESTAMP,
    date_created TIMESTAMP
);
CREATE TABLE pps_namedvc_rooms (
    room_id BIGINT,
    license_id BIGINT,
    principal_id BIGINT
);
CREATE TABLE pps_named_webinar_license_allocation (
    principal_id BIGINT,
    license_id BIGINT,
    group_id BIGINT,
    sco_id BIGINT,
    disabled TIMESTAMP
);
CREATE TABLE pps_omniture_account (
    account_id BIGINT,
    user_name VARCHAR(256),
    shared_secret VARCHAR(256),
    adobe_provided_report_suite_id VARCHAR(256),
    custom_report_suite_id VARCHAR(256),
    visitor_namespace VARCHAR(1024),
    tracking_server VARCHAR(1024),
    endpoint VARCHAR(1024),
    lang BIGINT,
    adobe_provided BIGINT,
    is_in_use BIGINT,
    company_name VARCHAR(256),
    account_status VARCHAR(256),
    init_vector VARCHAR(256),
    ims_client_id VARCHAR(256),
    ims_client_secret VARCHAR(256),
    company_id VARCHAR(256),
    ims_org_id VARCHAR(256),
    ims_base_url VARCHAR(1024),
    ims_init_vector VARCHAR(256),
    opt_out_meeting SMALLINT,
    opt_out_login SMALLINT,
    report BIGINT,
    suite VARCHAR(4000),
    id BIGINT,
    tendpoint VARCHAR(4000),
    tadobe_provided VARCHAR(4000),
    taccount_status CHAR(1)
);
CREATE TABLE pps_omniture_sco_tracking_details (
    sco_id BIGINT,
    reports_tracking_signature VARCHAR(4000),
    reports_fetching_signature VARCHAR(4000)
);
CREATE TABLE pps_order_history (
    principal_id BIGINT
);
CREATE TABLE pps_password_history (
    user_id BIGINT,
    date_created TIMESTAMP,
    password_history_id BIGINT,
    password VARCHAR(4000),
    password_salt VARCHAR(4000)
);
CREATE TABLE pps_permissions (
    permission_id BIGINT NOT NULL,
    permission_bit_enum BIGINT,
    permissions_denied BIGINT,
    permissions_granted BIGINT,
    PRIMARY KEY (permission_id)
);
CREATE TABLE pps_permission_activities (
    sco_id BIGINT,
    asset_id BIGINT,
    principal_id BIGINT,
    date_created TIMESTAMP,
    activity_type_id BIGINT,
    activity_id BIGINT
);
CREATE TABLE pps_pod_engagement_resource (
    event_sco_id BIGINT
);
CREATE TABLE pps_pod_interaction_detail (
    sco_id BIGINT,
    pod_interaction_detail_id BIGINT,
    pod_interaction_detail_data VARCHAR(4000),
    asset_id BIGINT,
    date_created TIMESTAMP,
    date_modified TIMESTAMP
);
CREATE TABLE pps_principals (
    principal_id BIGINT NOT NULL,
    account_id BIGINT,
    name VARCHAR(60),
    type BIGINT,
    has_children SMALLINT,
    is_primary SMALLINT DEFAULT 0,
    is_hidden SMALLINT DEFAULT 0,
    description VARCHAR(750),
    login VARCHAR(60),
    ext_login VARCHAR(254),
    tos_status CHAR(1),
    disabled TIMESTAMP,
    score BIGINT,
    recordcreated TIMESTAMP,
    PRIMARY KEY (principal_id)
);
-- a login names one principal of an account
CREATE UNIQUE INDEX pps_principals_account_login ON pps_principals (account_id, login);
CREATE TABLE pps_principal_tos (
    principal_id BIGINT,
    version_acceptance VARCHAR(60),
    date_accepted TIMESTAMP,
    date_created TIMESTAMP
);
CREATE TABLE pps_product_notifications (
    notification_id BIGINT NOT NULL,
    account_id BIGINT,
    notification_type VARCHAR(60),
    notification_message VARCHAR(4000),
    notification_version BIGINT,
    start_date TIMESTAMP,
    end_date TIMESTAMP,
    PRIMARY KEY (notification_id)
);
CREATE TABLE pps_recording_captions (
    sco_id BIGINT,
    recording_caption_name VARCHAR(255),
    version BIGINT,
    recording_caption_source BIGINT,
    is_diarised SMALLINT,
    is_cumulative SMALLINT,
    is_original SMALLINT,
    caption TEXT,
    filename VARCHAR(4000),
    transcript TEXT
);
CREATE TABLE pps_recording_conversion_jobs (
    job_id BIGINT NOT NULL,
    sco_id BIGINT,
    source_sco_id BIGINT,
    account_id BIGINT,
    principal_id BIGINT,
    job_status CHAR(1),
    encoder_service_job_id VARCHAR(255),
    encoder_service_job_status VARCHAR(255),
    encoder_service_job_progress BIGINT,
    encoder_service_job_params TEXT,
    encoder_service_error_code VARCHAR(255),
    encoder_service_error_message VARCHAR(4000),
    rec_service_host_name VARCHAR(255),
    rec_service_ip_address VARCHAR(255),
    credit_minute BIGINT DEFAULT 0,
    debit_minute BIGINT,
    retry_number BIGINT,
    date_retry TIMESTAMP,
    date_created TIMESTAMP,
    date_modified TIMESTAMP,
    disabled TIMESTAMP,
    PRIMARY KEY (job_id)
);
CREATE TABLE pps_refresh_tokens (
    token_id BIGINT,
    user_id BIGINT,
    session_id BIGINT,
    status CHAR(1),
    token_url VARCHAR(2048),
    token_param_name VARCHAR(255),
    token_param_value VARCHAR(4000),
    date_created TIMESTAMP,
    date_expired TIMESTAMP
);
CREATE TABLE pps_report_descriptors (
    report_id BIGINT,
    owner_id BIGINT,
    name VARCHAR(64),
    description VARCHAR(256),
    report VARCHAR(3500),
    date_created TIMESTAMP
);
CREATE TABLE pps_report_export_templates (
    template_id BIGINT NOT NULL,
    account_id BIGINT,
    report_type BIGINT,
    template_name VARCHAR(255),
    exclude_header SMALLINT,
    is_default_template SMALLINT,
    is_system_defined_template SMALLINT,
    delimiter_to_merge_columns VARCHAR(10),
    disabled TIMESTAMP,
    PRIMARY KEY (template_id)
);
CREATE TABLE pps_report_export_template_columns (
    template_column_id BIGINT NOT NULL,
    template_id BIGINT,
    column_sequence_number BIGINT,
    header_id BIGINT,
    header_custom_name VARCHAR(255),
    column_default_value VARCHAR(1000),
    is_user_defined_column SMALLINT,
    PRIMARY KEY (template_column_id)
);
CREATE TABLE pps_resume_data (
    transcript_id BIGINT,
    interaction_id BIGINT,
    response TEXT,
    date_created TIMESTAMP
);
CREATE TABLE pps_saml_assertions (
    account_id BIGINT,
    saml_nonce VARCHAR(4000),
    expiration_time TIMESTAMP
);
CREATE TABLE pps_saml_idp (
    account_id BIGINT,
    entity_id VARCHAR(1024),
    login_url VARCHAR(2048),
    sso_domain VARCHAR(255),
    sp_certificate TEXT,
    sp_private_key TEXT,
    on_demand_user_provisioning SMALLINT,
    auto_redirect SMALLINT,
    disabled TIMESTAMP
);
CREATE TABLE pps_saml_idp_templates (
    template_id BIGINT,
    saml_name VARCHAR(4000),
    disabled TIMESTAMP,
    account_id BIGINT
);
CREATE TABLE pps_scos (
    sco_id BIGINT NOT NULL,
    account_id BIGINT,
    folder_id BIGINT,
    type BIGINT,
    icon BIGINT,
    name VARCHAR(255),
    description VARCHAR(4000),
    url_path VARCHAR(255),
    lang BIGINT,
    version BIGINT,
    source_sco_id BIGINT,
    display_seq BIGINT,
    max_retries BIGINT,
    date_begin TIMESTAMP,
    date_end TIMESTAMP,
    date_created TIMESTAMP,
    date_modified TIMESTAMP,
    disabled TIMESTAMP,
    session_id BIGINT,
    client_type BIGINT,
    url VARCHAR(4000),
    sections VARCHAR(4000),
    is_mobile SMALLINT,
    PRIMARY KEY (sco_id)
);
-- a url-path names one live sco of an account (the lookups by url-path read one row; a second is a Duplicate)
CREATE UNIQUE INDEX pps_scos_account_url_path ON pps_scos (account_id, url_path) WHERE disabled IS NULL;
CREATE TABLE pps_sco_active_hosts (
    sco_id BIGINT,
    host_id BIGINT,
    status CHAR(1),
    date_created TIMESTAMP,
    date_modified TIMESTAMP
);
CREATE TABLE pps_sco_activities_progress (
    sco_id BIGINT,
    progress BIGINT,
    date_modified TIMESTAMP
);
CREATE TABLE pps_sco_assets (
    sco_id BIGINT,
    version BIGINT,
    asset_type BIGINT,
    asset_id BIGINT,
    deleted SMALLINT,
    base_license_type VARCHAR(60),
    elevated_license_id BIGINT,
    elevated_license_date_start TIMESTAMP
);
CREATE TABLE pps_sco_interactions (
    sco_id BIGINT,
    interaction_id BIGINT
);
CREATE TABLE pps_sco_lead_criteria (
    sco_id BIGINT,
    criteria_rule TEXT,
    date_modified TIMESTAMP
);
CREATE TABLE pps_sco_locks (
    sco_id BIGINT
);
CREATE TABLE pps_sco_receipts (
    url_path VARCHAR(250),
    sco_id BIGINT,
    user_id BIGINT,
    receipt_action_id BIGINT,
    date_expired TIMESTAMP,
    date_created TIMESTAMP
);
CREATE TABLE pps_sco_shortcuts (
    acl_id BIGINT,
    sco_id BIGINT,
    type BIGINT
);
CREATE TABLE pps_sequences (
    start_value BIGINT,
    end_value BIGINT,
    host_id BIGINT NOT NULL,
    name VARCHAR(4000),
    PRIMARY KEY (host_id)
);
CREATE TABLE pps_service_hosts (
    service_host_id BIGINT NOT NULL,
    type BIGINT,
    name VARCHAR(60),
    external_name VARCHAR(60),
    status CHAR(1),
    connections BIGINT,
    requested_connections BIGINT,
    load_factor BIGINT,
    date_expired TIMESTAMP,
    config_update_required SMALLINT,
    cpu_usage BIGINT,
    memory_usage BIGINT,
    total_connections BIGINT,
    PRIMARY KEY (service_host_id)
);
CREATE TABLE pps_sip_devices (
    device_id VARCHAR(4000),
    device_name VARCHAR(4000),
    sip_address VARCHAR(4000),
    user_name VARCHAR(4000),
    password VARCHAR(4000),
    resolution BIGINT,
    account_id BIGINT,
    disabled TIMESTAMP
);
CREATE TABLE pps_social_tracking (
    id BIGINT,
    event_id BIGINT,
    participant_id BIGINT,
    idp_source VARCHAR(255)
);
CREATE TABLE pps_storage_volumes (
    storage_volume_id BIGINT NOT NULL,
    name VARCHAR(255),
    url VARCHAR(2048),
    prefix VARCHAR(1024),
    region VARCHAR(60),
    vol_type BIGINT,
    vol_status BIGINT,
    vol_order VARCHAR(10),
    PRIMARY KEY (storage_volume_id)
);
CREATE TABLE pps_tags (
    tag_id BIGINT NOT NULL,
    group_id BIGINT,
    tag_name VARCHAR(255),
    tag_description VARCHAR(1000),
    disabled TIMESTAMP,
    PRIMARY KEY (tag_id)
);
CREATE TABLE pps_tag_group (
    group_id BIGINT NOT NULL,
    account_id BIGINT,
    group_type VARCHAR(255),
    group_description VARCHAR(1000),
    disabled TIMESTAMP,
    PRIMARY KEY (group_id)
);
CREATE TABLE pps_telephony_tokens (
    transcript_id BIGINT,
    sco_id BIGINT,
    token VARCHAR(2056),
    ticket VARCHAR(15),
    date_created TIMESTAMP
);
CREATE TABLE pps_tele_profile_conf_numbers (
    profile_id BIGINT,
    conf_number VARCHAR(64),
    location VARCHAR(64),
    number_type VARCHAR(64),
    list_order BIGINT
);
CREATE TABLE pps_tele_providers (
    provider_id BIGINT NOT NULL,
    class_name VARCHAR(256),
    adaptor_id VARCHAR(64),
    name VARCHAR(64),
    info_url VARCHAR(1024),
    provider_type BIGINT,
    disabled TIMESTAMP,
    provider_status CHAR(1),
    default_recording_source BIGINT,
    token_prefix VARCHAR(8),
    token_postfix VARCHAR(8),
    token_length BIGINT,
    max_sub_confs BIGINT,
    max_users_per_sub_conf BIGINT,
    use_provider_uv SMALLINT,
    use_backup_provider SMALLINT,
    PRIMARY KEY (provider_id)
);
CREATE TABLE pps_tele_provider_conf_numbers (
    provider_id BIGINT,
    conf_number VARCHAR(64),
    location VARCHAR(64),
    setting_name VARCHAR(128)
);
CREATE TABLE pps_tele_provider_dial_in_info (
    provider_id BIGINT,
    sequence_number BIGINT,
    field_id BIGINT,
    name VARCHAR(64),
    value VARCHAR(256),
    step_type BIGINT
);
CREATE TABLE pps_tele_provider_fields (
    field_id BIGINT,
    provider_id BIGINT,
    display_in_meeting BIGINT,
    required SMALLINT,
    user_specified SMALLINT,
    input_type BIGINT,
    is_hidden SMALLINT,
    name VARCHAR(64),
    is_xml_configured SMALLINT,
    disabled TIMESTAMP
);
CREATE TABLE pps_tele_provider_messages (
    provider_id BIGINT,
    lang_id BIGINT,
    message_code VARCHAR(255),
    message_text VARCHAR(4000),
    lang_id_code VARCHAR(4000)
);
CREATE TABLE pps_tele_provider_settings (
    provider_id BIGINT
);
CREATE TABLE pps_tele_user_profiles (
    profile_id BIGINT,
    provider_id BIGINT,
    principal_id BIGINT,
    profile_name VARCHAR(64),
    profile_status CHAR(1),
    disabled TIMESTAMP,
    hide_toll_free SMALLINT
);
CREATE TABLE pps_threshold_exceeded (
    threshold_record_id BIGINT,
    acl_id BIGINT,
    quota_id BIGINT,
    record_date TIMESTAMP,
    sco_id BIGINT,
    peak_used BIGINT,
    threshold_pct BIGINT,
    threshold_absolute BIGINT,
    count BIGINT
);
CREATE TABLE pps_training_license_activity (
    id BIGINT NOT NULL,
    account_id BIGINT,
    sco_id BIGINT,
    transcript_id BIGINT,
    session_id BIGINT,
    status CHAR(1),
    reserved_licenses BIGINT,
    start_date TIMESTAMP,
    end_date TIMESTAMP,
    PRIMARY KEY (id)
);
CREATE TABLE pps_transcripts (
    transcript_id BIGINT NOT NULL,
    asset_id BIGINT,
    principal_id BIGINT,
    session_id BIGINT,
    sco_id BIGINT,
    ticket VARCHAR(16),
    status CHAR(1),
    time_aicc BIGINT,
    score BIGINT,
    bytes_up BIGINT,
    bytes_down BIGINT,
    permission_id BIGINT,
    date_created TIMESTAMP,
    date_closed TIMESTAMP,
    max_score BIGINT,
    data_field_id BIGINT,
    audit_id BIGINT,
    type BIGINT,
    tree_id BIGINT,
    acl_id BIGINT,
    parent_acl_id BIGINT,
    attempt_count BIGINT,
    icon BIGINT,
    name VARCHAR(4000),
    curriculum_id BIGINT,
    current_sco_id BIGINT,
    target_sco_id BIGINT,
    path_type BIGINT,
    recordcreated TIMESTAMP,
    PRIMARY KEY (transcript_id)
);
CREATE TABLE pps_transcript_counts (
    acl_id BIGINT,
    transcript_count BIGINT,
    minutes BIGINT,
    date_created TIMESTAMP,
    transcript_mobile_count BIGINT,
    icon BIGINT
);
CREATE TABLE pps_transcript_details (
    transcript_id BIGINT,
    interaction_id BIGINT,
    score BIGINT,
    response VARCHAR(2048),
    date_created TIMESTAMP,
    date_modified TIMESTAMP,
    score_raw BIGINT,
    score_max BIGINT,
    score_min BIGINT,
    recordcreated TIMESTAMP
);
CREATE TABLE pps_trees (
    tree_id BIGINT NOT NULL,
    account_id BIGINT,
    type BIGINT,
    name VARCHAR(60),
    physical_path VARCHAR(250),
    PRIMARY KEY (tree_id)
);
CREATE TABLE pps_trial_account_history (
    email VARCHAR(4000),
    date_created TIMESTAMP,
    disabled TIMESTAMP,
    product VARCHAR(4000),
    adobe_id VARCHAR(4000)
);
CREATE TABLE pps_users (
    user_id BIGINT NOT NULL,
    password VARCHAR(64),
    password_key VARCHAR(30),
    password_expires TIMESTAMP,
    password_salt VARCHAR(32),
    login_attempts BIGINT,
    login_attempt_timeout TIMESTAMP,
    unlock_date TIMESTAMP,
    opt_out_key VARCHAR(64),
    opt_out_key_expires TIMESTAMP,
    opt_out_updated TIMESTAMP,
    date_key_expires TIMESTAMP,
    PRIMARY KEY (user_id)
);
CREATE TABLE pps_user_download_content (
    transcript_id BIGINT,
    sco_id BIGINT,
    content_name VARCHAR(1024),
    date_created TIMESTAMP
);
CREATE TABLE pps_user_preferences (
    user_id BIGINT,
    preference_category VARCHAR(60),
    preference_path VARCHAR(1024),
    preference_value VARCHAR(4000),
    date_modified TIMESTAMP
);
CREATE TABLE pps_user_product_notifications (
    principal_id BIGINT,
    notification_id BIGINT,
    notification_version BIGINT,
    status CHAR(1),
    date_notified TIMESTAMP
);
CREATE TABLE pps_user_sessions (
    session_id BIGINT NOT NULL,
    user_id BIGINT,
    name VARCHAR(60),
    session_cookie VARCHAR(2048),
    ip_address VARCHAR(2048),
    challenge VARCHAR(64),
    client_type BIGINT,
    date_created TIMESTAMP,
    tracking BIGINT,
    disabled TIMESTAMP,
    is_mobile SMALLINT,
    PRIMARY KEY (session_id)
);
CREATE TABLE pps_user_session_desktop_clients (
    session_id BIGINT,
    os VARCHAR(32),
    cpu_arch VARCHAR(16),
    browser VARCHAR(32),
    language VARCHAR(16)
);
CREATE TABLE pps_user_session_mobile_clients (
    session_id BIGINT,
    mobile_os VARCHAR(32),
    cpu_type VARCHAR(16),
    client_version VARCHAR(16),
    run_time VARCHAR(32),
    device_type VARCHAR(16),
    device_name VARCHAR(32),
    language VARCHAR(16)
);
CREATE TABLE pps_weblinks (
    sco_id BIGINT,
    weblink_url VARCHAR(2048),
    user_id BIGINT,
    date_modified TIMESTAMP
);

-- SQL Server functions the DAL's SQL names and PostgreSQL lacks.
-- BINARY_CHECKSUM of one string: equal strings, case included, give equal checksums.
CREATE FUNCTION binary_checksum(v TEXT) RETURNS INTEGER LANGUAGE SQL IMMUTABLE AS $$ SELECT ('x' || left(md5(v), 8))::bit(32)::int $$;
-- A datetime plus (minus) n is n days later (earlier), and a datetime difference cast to INT counts days (rounded).
CREATE FUNCTION timestamp_plus_days(t TIMESTAMP, n BIGINT) RETURNS TIMESTAMP LANGUAGE SQL IMMUTABLE AS $$ SELECT t + n * INTERVAL '1 day' $$;
CREATE OPERATOR + (LEFTARG = TIMESTAMP, RIGHTARG = BIGINT, FUNCTION = timestamp_plus_days);
CREATE FUNCTION timestamp_minus_days(t TIMESTAMP, n BIGINT) RETURNS TIMESTAMP LANGUAGE SQL IMMUTABLE AS $$ SELECT t - n * INTERVAL '1 day' $$;
CREATE OPERATOR - (LEFTARG = TIMESTAMP, RIGHTARG = BIGINT, FUNCTION = timestamp_minus_days);
CREATE FUNCTION interval_days(i INTERVAL) RETURNS INTEGER LANGUAGE SQL IMMUTABLE AS $$ SELECT CAST(ROUND(EXTRACT(EPOCH FROM i) / 86400) AS INTEGER) $$;
-- (casts belong to the whole database, which may hold it from another schema already)
DO $$ BEGIN CREATE CAST (INTERVAL AS INTEGER) WITH FUNCTION interval_days(INTERVAL); EXCEPTION WHEN duplicate_object THEN NULL; END $$;
-- An id compared with a string (pps_acl_fields.value) by = or < compares the string converted to a number, as SQL Server does.
CREATE FUNCTION bigint_eq_text(a BIGINT, b TEXT) RETURNS BOOLEAN LANGUAGE SQL IMMUTABLE AS $$ SELECT a = b::BIGINT $$;
CREATE FUNCTION text_eq_bigint(a TEXT, b BIGINT) RETURNS BOOLEAN LANGUAGE SQL IMMUTABLE AS $$ SELECT a::BIGINT = b $$;
CREATE OPERATOR = (LEFTARG = BIGINT, RIGHTARG = TEXT, FUNCTION = bigint_eq_text, COMMUTATOR = =);
CREATE OPERATOR = (LEFTARG = TEXT, RIGHTARG = BIGINT, FUNCTION = text_eq_bigint, COMMUTATOR = =);
CREATE FUNCTION text_lt_bigint(a TEXT, b BIGINT) RETURNS BOOLEAN LANGUAGE SQL IMMUTABLE AS $$ SELECT a::BIGINT < b $$;
CREATE OPERATOR < (LEFTARG = TEXT, RIGHTARG = BIGINT, FUNCTION = text_lt_bigint);
-- A string plus a string joins them; a datetime difference cast to FLOAT counts days with their fraction.
CREATE FUNCTION varchar_concat(a VARCHAR, b VARCHAR) RETURNS VARCHAR LANGUAGE SQL IMMUTABLE AS $$ SELECT a || b $$;
CREATE OPERATOR + (LEFTARG = VARCHAR, RIGHTARG = VARCHAR, FUNCTION = varchar_concat);
CREATE FUNCTION interval_days_float(i INTERVAL) RETURNS DOUBLE PRECISION LANGUAGE SQL IMMUTABLE AS $$ SELECT EXTRACT(EPOCH FROM i) / 86400 $$;
DO $$ BEGIN CREATE CAST (INTERVAL AS DOUBLE PRECISION) WITH FUNCTION interval_days_float(INTERVAL); EXCEPTION WHEN duplicate_object THEN NULL; END $$;
-- A boolean parameter written to a SMALLINT (SQL Server BIT) column is stored as 1 or 0.
CREATE FUNCTION bool_smallint(b BOOLEAN) RETURNS SMALLINT LANGUAGE SQL IMMUTABLE STRICT AS $$ SELECT CAST(CASE WHEN b THEN 1 ELSE 0 END AS SMALLINT) $$;
DO $$ BEGIN CREATE CAST (BOOLEAN AS SMALLINT) WITH FUNCTION bool_smallint(BOOLEAN) AS ASSIGNMENT; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
-- The transpile hook's IF ... ELSE inserts the rows its branches return here; none is kept, and the count is the
-- row count of the branch that ran.
CREATE VIEW if_branch_rows AS SELECT 1 AS n WHERE false;
CREATE FUNCTION if_branch_row() RETURNS TRIGGER LANGUAGE plpgsql AS $$ BEGIN RETURN NEW; END $$;
CREATE TRIGGER if_branch_rows INSTEAD OF INSERT ON if_branch_rows FOR EACH ROW EXECUTE FUNCTION if_branch_row();
-- '' in a CASE next to a typed value (the transpile hook passes that value): '' read as its type, 0 for a number as SQL Server reads it.
CREATE FUNCTION empty_string_as(v ANYELEMENT) RETURNS ANYELEMENT LANGUAGE plpgsql IMMUTABLE AS $$
BEGIN v := ''; RETURN v; EXCEPTION WHEN invalid_text_representation THEN RETURN 0; END $$;

-- Database routines the DAL calls by name (DBUtilityQueries.getSqlForCommand finds them in the DB_OWNER schema:
-- a procedure is called with {call ...}, a function read with SELECT * FROM ...).
-- A meeting's or recording's access level is its public-access (-10) and logged-in-access (-12) entries, as
-- permissions-update writes them one by one (permission 14 view-hidden, 2 view, 1 denied, no row for none).
-- modify_access_level: of scos, those at source_level are set to target_level (levels[i] is public_perms[i] with
-- member_perms[i]; a sco open to anyone is at the first level whatever its logged-in entry); the scos changed.
CREATE FUNCTION modify_access_level(scos BIGINT[], levels VARCHAR[], public_perms BIGINT[], member_perms BIGINT[],
    source_level VARCHAR, target_level VARCHAR) RETURNS BIGINT[] LANGUAGE plpgsql AS $$
DECLARE
    s INTEGER := array_position(levels, source_level);
    t INTEGER := array_position(levels, target_level);
    changed BIGINT[];
BEGIN
    SELECT coalesce(array_agg(id), '{}') INTO changed FROM unnest(scos) id
     WHERE (SELECT permission_id FROM pps_acl_entries WHERE acl_id = id AND principal_id = -10) IS NOT DISTINCT FROM public_perms[s]
       AND (s = 1 OR (SELECT permission_id FROM pps_acl_entries WHERE acl_id = id AND principal_id = -12) IS NOT DISTINCT FROM member_perms[s]);
    DELETE FROM pps_acl_entries WHERE acl_id = ANY (changed) AND principal_id IN (-10, -12);
    INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id)
        SELECT id, e.principal_id, e.permission_id FROM unnest(changed) id,
            (VALUES (-10, public_perms[t]), (-12, member_perms[t])) e (principal_id, permission_id)
         WHERE e.permission_id IS NOT NULL;
    RETURN changed;
END $$;
-- ScoDAL.bulkModifyMeetingsAccessLevel: the account's meetings (bulk-modify-meetings-access-level's levels); the count,
-- error number 0 and no message.
CREATE PROCEDURE BulkModifyMeetingsAccessLevel(account_id BIGINT, source_level VARCHAR, target_level VARCHAR,
    OUT meeting_count INTEGER, OUT error_number INTEGER, OUT error_message VARCHAR) LANGUAGE plpgsql AS $$
BEGIN
    meeting_count := cardinality(modify_access_level(ARRAY(SELECT s.sco_id FROM pps_scos s
        WHERE s.account_id = BulkModifyMeetingsAccessLevel.account_id AND s.type = 3 AND s.disabled IS NULL),
        ARRAY['anyone', 'accepted-guests', 'registered-users', 'account-members-only', 'account-members-and-accepted-guests'],
        ARRAY[14, NULL, 1, 1, NULL], ARRAY[NULL, NULL, NULL, 2, 2], source_level, target_level));
    error_number := 0;
END $$;
-- ScoDAL.bulkModifyRecordingsAccessLevel: the account's recordings (icons archive and mp4-archive); a passcode given
-- (already encrypted) is stored on each changed recording with its init vector, as ACLDAL.updateRecPasscodeAndInitVector does.
CREATE PROCEDURE BulkModifyRecordingsAccessLevel(account_id BIGINT, source_level VARCHAR, target_level VARCHAR,
    passcode VARCHAR, init_vector VARCHAR, OUT recording_count INTEGER, OUT error_number INTEGER, OUT error_message VARCHAR)
    LANGUAGE plpgsql AS $$
DECLARE
    changed BIGINT[] := modify_access_level(ARRAY(SELECT s.sco_id FROM pps_scos s
        WHERE s.account_id = BulkModifyRecordingsAccessLevel.account_id AND s.icon IN (8, 1034) AND s.disabled IS NULL),
        ARRAY['public', 'account-members-only', 'private'], ARRAY[2, NULL, NULL], ARRAY[NULL, 2, NULL], source_level, target_level);
BEGIN
    IF passcode IS NOT NULL THEN
        DELETE FROM pps_acl_fields WHERE acl_id = ANY (changed) AND field_id IN (223, 406);
        INSERT INTO pps_acl_fields (acl_id, field_id, value)
            SELECT id, f.field_id, f.value FROM unnest(changed) id, (VALUES (223, passcode), (406, init_vector)) f (field_id, value);
    END IF;
    recording_count := cardinality(changed);
    error_number := 0;
END $$;
-- ReportingDAL.getMarketoBulkReport: the events of the accounts linked to Marketo (is-marketo true or 1) with the
-- account's Marketo id, the event's status and the capacity Marketo gave it.
CREATE FUNCTION CreateComprehensiveMarketoReport() RETURNS TABLE (account_id BIGINT, ref_marketo_account_id VARCHAR,
    sco_id BIGINT, name VARCHAR, url_path VARCHAR, date_begin TIMESTAMP, date_end TIMESTAMP, event_status BIGINT,
    marketo_event_capacity VARCHAR) LANGUAGE SQL STABLE AS $$
    SELECT s.account_id, ref.value, s.sco_id, s.name, s.url_path, s.date_begin, s.date_end, d.event_status, cap.value
      FROM pps_scos s
      JOIN pps_acl_fields m ON m.acl_id = s.account_id AND m.field_id = 1150 AND lower(m.value) IN ('true', '1')
      LEFT JOIN pps_acl_fields ref ON ref.acl_id = s.account_id AND ref.field_id = 1151
      LEFT JOIN pps_event_details d ON d.event_id = s.sco_id
      LEFT JOIN pps_acl_fields cap ON cap.acl_id = s.sco_id AND cap.field_id = 1238
     WHERE s.type = 16 AND s.disabled IS NULL
     ORDER BY s.account_id, s.date_begin, s.sco_id
$$;

-- BEGIN reporting warehouse: the tables and views the report-dw-query reports read
-- (dw/reports/*Report.java name them). Plain tables here; the warehouse load fills them.
CREATE TABLE reporting_fact_scos (
    dim_sco_details_sco_id BIGINT,
    dim_sco_details_sco_version INTEGER,
    max_retries INTEGER,
    owner_user_id BIGINT,
    disk_usage_kb INTEGER,
    views INTEGER,
    unique_viewers INTEGER,
    slides INTEGER,
    questions INTEGER,
    max_score FLOAT,
    min_score FLOAT,
    average_score FLOAT,
    average_passing_score FLOAT,
    average_failing_score FLOAT,
    account_id BIGINT
);
CREATE TABLE reporting_dim_sco_details (
    sco_id BIGINT,
    sco_version INTEGER,
    sco_name VARCHAR(255),
    sco_description VARCHAR(4000),
    sco_type VARCHAR(255),
    is_content INTEGER,
    url VARCHAR(255),
    language VARCHAR(255),
    parent_sco_id BIGINT,
    parent_link_sco_id BIGINT,
    parent_name VARCHAR(255),
    parent_type VARCHAR(255),
    date_sco_created TIMESTAMP,
    date_sco_modified TIMESTAMP,
    sco_start_date TIMESTAMP,
    sco_end_date TIMESTAMP,
    version_start_date TIMESTAMP,
    version_end_date TIMESTAMP,
    sco_tag_id BIGINT,
    passing_score FLOAT,
    max_possible_score FLOAT,
    linked_type VARCHAR(255),
    linked_course_contents VARCHAR(4000),
    storage_bytes_kb BIGINT,
    is_shared INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_fact_questions (
    dim_question_details_question_id BIGINT,
    dim_sco_details_sco_id BIGINT,
    dim_sco_details_sco_version INTEGER,
    number_correct INTEGER,
    number_incorrect INTEGER,
    total_responses INTEGER,
    high_score FLOAT,
    low_score FLOAT,
    average_score FLOAT,
    account_id BIGINT
);
CREATE TABLE reporting_dim_question_details (
    question_id BIGINT,
    question_display_sequence INTEGER,
    question_description VARCHAR(4000),
    question_type VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_dim_question_responses (
    dim_question_details_question_id BIGINT,
    response_display_sequence INTEGER,
    response_description VARCHAR(4000),
    response_value VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_dim_users (
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    email VARCHAR(255),
    user_description VARCHAR(4000),
    user_type VARCHAR(255),
    manager_name VARCHAR(255),
    disabled VARCHAR(255),
    custom_field_1 VARCHAR(255),
    custom_field_2 VARCHAR(255),
    custom_field_3 VARCHAR(255),
    custom_field_4 VARCHAR(255),
    custom_field_5 VARCHAR(255),
    custom_field_6 VARCHAR(255),
    custom_field_7 VARCHAR(255),
    custom_field_8 VARCHAR(255),
    custom_field_9 VARCHAR(255),
    custom_field_10 VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_concurrent_cumulative_users (
    date_created TIMESTAMP,
    meeting_type VARCHAR(255),
    transcript_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_slide_views (
    slide_view_id BIGINT,
    sco_id BIGINT,
    sco_name VARCHAR(255),
    display_sequence INTEGER,
    date_slide_viewed TIMESTAMP,
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_activities (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    sco_type VARCHAR(255),
    activity_type VARCHAR(255),
    date_activity_started TIMESTAMP,
    date_activity_finished TIMESTAMP,
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_attendance (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    transcript_id BIGINT,
    date_created TIMESTAMP,
    date_end TIMESTAMP,
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    participant_name VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_training_status (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    sco_type VARCHAR(255),
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    current_status VARCHAR(255),
    score FLOAT,
    max_possible_score FLOAT,
    attempt_number INTEGER,
    last_activity_date TIMESTAMP,
    certificate_id BIGINT,
    number_not_taken INTEGER,
    number_passed INTEGER,
    number_failed INTEGER,
    number_complete INTEGER,
    number_incomplete INTEGER,
    number_enrolled INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_learner_status (
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    sco_id BIGINT,
    sco_name VARCHAR(255),
    sco_type VARCHAR(255),
    current_status VARCHAR(255),
    score FLOAT,
    date_enrolled TIMESTAMP,
    last_activity_date TIMESTAMP,
    account_id BIGINT
);
CREATE TABLE reporting_view_training_link_status (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    parent_sco_id BIGINT,
    parent_name VARCHAR(255),
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    current_status VARCHAR(255),
    score FLOAT,
    last_activity_date TIMESTAMP,
    account_id BIGINT
);
CREATE TABLE reporting_view_meeting_status (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    url VARCHAR(255),
    date_begin TIMESTAMP,
    date_end TIMESTAMP,
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    attended INTEGER,
    date_attended TIMESTAMP,
    account_id BIGINT
);
CREATE TABLE reporting_view_all_content_usage (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    sco_type VARCHAR(255),
    views INTEGER,
    unique_viewers INTEGER,
    disk_usage_kb INTEGER,
    date_sco_created TIMESTAMP,
    date_sco_modified TIMESTAMP,
    account_id BIGINT
);
CREATE TABLE reporting_view_all_training_status (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    sco_type VARCHAR(255),
    number_enrolled INTEGER,
    number_passed INTEGER,
    number_failed INTEGER,
    number_complete INTEGER,
    number_incomplete INTEGER,
    number_not_taken INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_disk_usage (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    sco_type VARCHAR(255),
    owner_user_id BIGINT,
    disk_usage_kb INTEGER,
    date_sco_created TIMESTAMP,
    account_id BIGINT,
    total_system_storage_kb BIGINT,
    dim_sco_details_sco_id BIGINT
);
CREATE TABLE reporting_view_burst_pack_named_usage (
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    date_used TIMESTAMP,
    minutes_used INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_burst_pack_concurrent_usage (
    date_used TIMESTAMP,
    peak_users INTEGER,
    overage_users INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_burst_pack_cost_center_usage (
    cost_center VARCHAR(255),
    date_used TIMESTAMP,
    minutes_used INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_active_meetings (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    url VARCHAR(255),
    date_begin TIMESTAMP,
    participants INTEGER,
    length_minutes INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_answers (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    sco_type VARCHAR(255),
    question_id BIGINT,
    question_description VARCHAR(255),
    response VARCHAR(255),
    score FLOAT,
    question_score FLOAT,
    date_answered TIMESTAMP,
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_group_membership (
    group_id BIGINT,
    group_name VARCHAR(255),
    group_description VARCHAR(255),
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_dim_groups (
    group_id BIGINT,
    group_name VARCHAR(255),
    group_description VARCHAR(255),
    group_type VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_custom_fields (
    field_id BIGINT,
    field_name VARCHAR(255),
    field_type VARCHAR(255),
    object_type VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_cost_centers (
    cost_center_id BIGINT,
    cost_center_name VARCHAR(255),
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_meeting_minutes (
    date_created TIMESTAMP,
    sco_id BIGINT,
    sco_name VARCHAR(255),
    meeting_minutes INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_host_meeting_minutes (
    date_created TIMESTAMP,
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    meeting_minutes INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_completed_trainings (
    date_completed TIMESTAMP,
    sco_id BIGINT,
    sco_name VARCHAR(255),
    user_id BIGINT,
    login VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_meeting_sessions_usage (
    date_created TIMESTAMP,
    sco_id BIGINT,
    sco_name VARCHAR(255),
    session_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_meeting_attendees (
    date_created TIMESTAMP,
    sco_id BIGINT,
    sco_name VARCHAR(255),
    attendee_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_meeting_rooms (
    date_created TIMESTAMP,
    room_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_meeting_hosts (
    date_created TIMESTAMP,
    user_id BIGINT,
    login VARCHAR(255),
    host_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_peak_meeting_users (
    date_created TIMESTAMP,
    peak_users INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_peak_single_meeting_users (
    date_created TIMESTAMP,
    sco_id BIGINT,
    sco_name VARCHAR(255),
    peak_users INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_training_managers (
    date_created TIMESTAMP,
    user_id BIGINT,
    login VARCHAR(255),
    manager_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_system_users (
    date_created TIMESTAMP,
    user_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_system_active_users (
    date_created TIMESTAMP,
    active_user_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_training_objects (
    date_created TIMESTAMP,
    sco_type VARCHAR(255),
    object_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_user_usage (
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    meeting_minutes INTEGER,
    training_count INTEGER,
    date_created TIMESTAMP,
    account_id BIGINT
);
CREATE TABLE reporting_view_meeting_usage (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    date_created TIMESTAMP,
    meeting_minutes INTEGER,
    session_count INTEGER,
    participant_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_curriculum_objects (
    curriculum_id BIGINT,
    curriculum_name VARCHAR(255),
    sco_id BIGINT,
    sco_name VARCHAR(255),
    sco_type VARCHAR(255),
    display_sequence INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_curriculum_meetings_not_taken (
    curriculum_id BIGINT,
    curriculum_name VARCHAR(255),
    sco_id BIGINT,
    sco_name VARCHAR(255),
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_curriculum_meeting_status (
    curriculum_id BIGINT,
    curriculum_name VARCHAR(255),
    sco_id BIGINT,
    sco_name VARCHAR(255),
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    current_status VARCHAR(255),
    date_attended TIMESTAMP,
    account_id BIGINT
);
CREATE TABLE reporting_view_curriculum_classroom_status (
    curriculum_id BIGINT,
    curriculum_name VARCHAR(255),
    sco_id BIGINT,
    sco_name VARCHAR(255),
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    current_status VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_classroom_course_status (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    current_status VARCHAR(255),
    date_attended TIMESTAMP,
    account_id BIGINT
);
CREATE TABLE reporting_view_user_disk_usage (
    user_id BIGINT,
    login VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    disk_usage_kb INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_user_cost_center_usage (
    cost_center VARCHAR(255),
    user_id BIGINT,
    login VARCHAR(255),
    date_created TIMESTAMP,
    meeting_minutes INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_cumulative_cost_center_usage (
    cost_center VARCHAR(255),
    date_created TIMESTAMP,
    meeting_minutes INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_mobile_minutes (
    date_created TIMESTAMP,
    device_type VARCHAR(255),
    mobile_minutes INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_mobile_devices (
    date_created TIMESTAMP,
    device_type VARCHAR(255),
    os_version VARCHAR(255),
    user_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_mobile_meeting_hosts (
    date_created TIMESTAMP,
    user_id BIGINT,
    login VARCHAR(255),
    host_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_mobile_guests (
    date_created TIMESTAMP,
    guest_name VARCHAR(255),
    device_type VARCHAR(255),
    account_id BIGINT
);
CREATE TABLE reporting_view_recording_usage (
    sco_id BIGINT,
    sco_name VARCHAR(255),
    date_created TIMESTAMP,
    views INTEGER,
    disk_usage_kb INTEGER,
    duration_minutes INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_meeting_sessions (
    session_id BIGINT,
    sco_id BIGINT,
    sco_name VARCHAR(255),
    principal_id BIGINT,
    date_created TIMESTAMP,
    date_end TIMESTAMP,
    account_id BIGINT
);
CREATE TABLE reporting_view_meeting_activity (
    date_created TIMESTAMP,
    sco_id BIGINT,
    sco_name VARCHAR(255),
    activity_count INTEGER,
    account_id BIGINT
);
CREATE TABLE reporting_view_concurrent_meeting_users (
    date_created TIMESTAMP,
    meeting_type VARCHAR(255),
    transcript_count INTEGER,
    account_id BIGINT
);
-- END reporting warehouse
