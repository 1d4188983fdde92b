package com.lanvadex.airspeed.util.commandvalidation;
public final class CpSwfBrMdExtractorCommandValidation extends CommandValidation { public static final String COMMAND = ""; protected void validateParams(String[] cmd) {} }
