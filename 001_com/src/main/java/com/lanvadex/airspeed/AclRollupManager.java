package com.lanvadex.airspeed;

public class AclRollupManager {
}
