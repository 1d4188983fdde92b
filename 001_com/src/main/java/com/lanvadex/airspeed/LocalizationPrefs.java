package com.lanvadex.airspeed;

public class LocalizationPrefs {
}
