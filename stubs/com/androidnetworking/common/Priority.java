package com.androidnetworking.common;

/** Replacement for Fast Android Networking's request priority; requests run synchronously, so it orders nothing. */
public enum Priority {
    HIGH
}
