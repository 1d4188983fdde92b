package com.lanvadex.airspeed;

public class FeatureManager {
}
