package com.lanvadex.airspeed.servlet;

public enum APIRequestType {
 XML, JSON;
}
