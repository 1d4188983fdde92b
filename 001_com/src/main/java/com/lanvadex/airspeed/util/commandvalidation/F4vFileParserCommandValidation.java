package com.lanvadex.airspeed.util.commandvalidation;
public final class F4vFileParserCommandValidation extends CommandValidation { public static final String COMMAND = ""; protected void validateParams(String[] cmd) {} }
