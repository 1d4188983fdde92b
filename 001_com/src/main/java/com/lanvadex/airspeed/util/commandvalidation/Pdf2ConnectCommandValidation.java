package com.lanvadex.airspeed.util.commandvalidation;
public final class Pdf2ConnectCommandValidation extends CommandValidation { public static final String COMMAND = ""; protected void validateParams(String[] cmd) {} }
