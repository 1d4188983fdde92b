package com.lanvadex.airspeed.servlet;

public class APIRequestHandler extends Handler {
}
