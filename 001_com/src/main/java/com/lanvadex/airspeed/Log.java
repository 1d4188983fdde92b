package com.lanvadex.airspeed;

public class Log {
}
