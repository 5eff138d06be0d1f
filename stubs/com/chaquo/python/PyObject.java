package com.chaquo.python;

/**
 * Replacement for Chaquopy's handle on a Python object: the object lives in the {@link Python} process,
 * this side holds its number there and its {@code str()}.
 */
public class PyObject {
    private final Python python;
    final int id;
    private final String text;

    PyObject(Python python, int id, String text) {
        this.python = python;
        this.id = id;
        this.text = text;
    }

    /** The attribute of that name, or null when the object has none. */
    public PyObject get(Object key) {
        return python.request("get", id, String.valueOf(key), null);
    }

    /** Calls the object; null when it returns None. */
    public PyObject call(Object... args) {
        return python.request("call", id, null, args);
    }

    /** Calls the object's method of that name; null when it returns None. */
    public PyObject callAttr(String name, Object... args) {
        return python.request("call", id, name, args);
    }

    @Override
    public String toString() {
        return text;
    }
}
