package com.lanvadex.airspeed;

public class FieldManager {
}
