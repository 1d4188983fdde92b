package com.lanvadex.breeze.monitoring.analytics.tracker;

import com.lanvadex.breeze.monitoring.analytics.AaEvent;
import com.lanvadex.breeze.monitoring.analytics.EVar;

/**
 * Constants only; the private constructor keeps the class from being instantiated.
 */
public class InternalAnalyticsFields {

    private InternalAnalyticsFields() {

    }

    /*
     * Adobe Analytics 'Set events' and 'EVars' that are initialized at the app level
     */

    // EVars for Adobe Analytics - Client Type, Browser, and Platform
    public static final EVar CLIENT_TYPE = EVar.Evar15;

    public static final EVar BROWSER = EVar.Evar16;

    //App Version and Browser Version share the same eVar
    public static final EVar BROWSER_VERSION = EVar.Evar17;

    /**
     * This is the same key as BROWSER_VERSION, and a map keeps one value per key, so only one of
     * the two reaches a request.
     */
    public static final EVar APP_VERSION = EVar.Evar17;

    public static final EVar PLATFORM = EVar.Evar18;

    public static final EVar OS_BIT = EVar.Evar19;

    //EVars for Adobe Analytics - Role
    public static final EVar USER_ROLE = EVar.Evar20;

    // EVar for Adobe Analytics - Screen Details
    public static final EVar DISPLAY_RESOLUTION = EVar.Evar21;

    // EVar for Adobe Analytics - Account Status
    public static final EVar ACCOUNT_STATUS = EVar.Evar22;


    /*
     * Adobe Analytics 'Set Events' and 'EVars' that are Common for all events
     */

    // EVar for Adobe Analytics - Cluster Zone
    public static final EVar TRACK_CLUSTER_ZONE = EVar.Campaign;

    // EVar for Adobe Analytics - Account ID
    public static final EVar TRACK_ACCOUNT_ID = EVar.Evar1;

    // EVar for Adobe Analytics - Room ID
    public static final EVar TRACK_ROOM_ID = EVar.Evar2;

    // EVar for Adobe Analytics - SCO Icon
    public static final EVar TRACK_SCO_ICON = EVar.Evar3;

    // EVar for Adobe Analytics - SCO Type
    public static final EVar TRACK_SCO_TYPE = EVar.Evar4;

    // EVar for Adobe Analytics - Join Launch Session ID
    public static final EVar TRACK_LAUNCH_SESSION_ID = EVar.Evar5;

    // EVar for Adobe Analytics - OS Details
    public static final EVar TRACK_OS_DETAILS = EVar.Evar8;

    // EVar for Adobe Analytics - Browser Details
    public static final EVar TRACK_BROWSER_DETAILS = EVar.Evar6;

    // EVar for Adobe Analytics - Browser Version
    public static final EVar TRACK_BROWSER_VERSION = EVar.Evar9;

    // EVar for Adobe Analytics - Meeting Language
    public static final EVar TRACK_MEETING_LANGUAGE = EVar.Evar10;

    // EVar for Adobe Analytics - Meeting Mode (Standard/WebRTC)
    public static final EVar TRACK_MEETING_MODE = EVar.Evar11;

    // EVar for Adobe Analytics - OS
    public static final EVar TRACK_OS_BIT = EVar.Evar12;

    // EVar for Adobe Analytics - Meeting Client (CPS/VNC/WebRTC)
    public static final EVar TRACK_MEETING_CLIENT = EVar.Evar13;

    // EVar for Adobe Analytics - Account Status
    public static final EVar TRACK_ACCOUNT_STATUS = EVar.Evar22;

    public static final EVar TRACK_JOURNEY_ID = EVar.Evar23;

    public static final EVar TRACK_SESSION_ID = EVar.Evar24;

    /* Adobe Analytics Event - Join URL Hit
     * EVARs for capturing the joinHit Data
     * */
    public static final AaEvent EVENT_JOIN_URL_HIT = AaEvent.Event80;

    /**
     * This is also Evar6, like TRACK_BROWSER_DETAILS. prepareEventData puts event data after the
     * common eVars, so this value replaces the common one.
     */
    public static final EVar TRACK_JOIN_HIT_URL = EVar.Evar6;

    public static final EVar TRACK_JOIN_URL_TYPE = EVar.Evar7;

    /**
     * Shares Evar8 with TRACK_OS_DETAILS and overrides it for this event.
     */
    public static final EVar TRACK_JOIN_MARKETO_ACCOUNT = EVar.Evar8;

    /* Adobe Analytics Event - Login Page Start
     * EVARs for capturing Login Page Start
     * */
    public static final AaEvent EVENT_LOGIN_PAGE_START = AaEvent.Event81;

    public static final EVar TRACK_LOGIN_PAGE_START_CUSTOM = EVar.Evar7;

    /* Adobe Analytics Event - Login Page Loaded
     * EVARs for capturing Login Page Loaded
     * */
    public static final AaEvent EVENT_LOGIN_PAGE_LOADED = AaEvent.Event82;

    /**
     * Evar6 again; each event-specific Evar6, Evar8 and Evar9 overrides the common value in the
     * same slot.
     */
    public static final EVar TRACK_LOGIN_PAGE_LOADED_CUSTOM = EVar.Evar6;
    public static final EVar TRACK_LOGIN_PAGE_LOADED_TIME = EVar.Evar7;

    /* Adobe Analytics EVENT - Login SignIn Click
     * EVARs for tracking Login SignIn Click
     * */
    public static final AaEvent EVENT_LOGIN_SIGNIN_CLICK = AaEvent.Event83;

    /**
     * Evar6 here too, which overrides TRACK_BROWSER_DETAILS for this event.
     */
    public static final EVar TRACK_LOGIN_SIGNIN_CLICK_CTA = EVar.Evar6;
    public static final EVar TRACK_LOGIN_SIGNIN_TYPE = EVar.Evar7;

    /* Adobe Analytics Event - Client Load Start */
    public static final AaEvent EVENT_CLIENT_LOAD_START = AaEvent.Event84;

    // EVARs for tracking Client Load Start
    public static final EVar TRACK_CLIENT_LOAD_START_CUSTOM = EVar.Evar6;
    public static final EVar TRACK_CLIENT_LOAD_START_SIGNIN_TYPE = EVar.Evar7;
    public static final EVar TRACK_CLIENT_LOAD_START_TIME_TAKEN = EVar.Evar8;
    /**
     * Shares Evar9 with TRACK_BROWSER_VERSION and overrides it for this event.
     */
    public static final EVar TRACK_CLIENT_LOAD_START_SSO = EVar.Evar9;

    /* Adobe Analytics EVENT - BPP CRUD Trigger
     * EVARs for tracking BPP CRUD actions
     * */
    public static final AaEvent EVENT_BG_BPP_CRUD = AaEvent.Event111;

    /**
     * Evar8 again, which replaces TRACK_OS_DETAILS when passed with this event.
     */
    public static final EVar TRACK_BPP_CRUD_OPERATION = EVar.Evar8;
    /* Adobe Analytics EVENT - BPP Generation */
    public static final AaEvent EVENT_BG_GEN_VARIANT = AaEvent.Event112;

    /* Email Variants generated */
    public static final AaEvent EVENT_EMAIL_GENERATE = AaEvent.Event142;

}
