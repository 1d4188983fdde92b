package com.lanvadex.airspeed.util.commandvalidation;
public final class DiskSpaceCommandValidation extends CommandValidation { public static final String COMMAND = ""; protected void validateParams(String[] cmd) {} }
