package com.velderex.ConferenceApp;

/**
 * The version of the server API that this app speaks; it is part of every API URL.
 */
public class API {
    public static final int MAJOR_VERSION = 2;
    public static final int MINOR_VERSION = 1;
    public static final int REVISION = 0;
}
