/*
 * Wraps a parsed org.json value, which may be an object, an array or a scalar, and reads it
 * leniently so callers never handle JSON exceptions. The get method steps one level down and wraps
 * the child. The getStr, getInt, getBool and getList helpers pair a get with the matching
 * conversion. Missing keys, bad indexes, wrong types and nulls turn into defaults: an empty
 * string, zero, false or an empty list.
 */
package com.y2w.av.base;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AVJson {

    private Object _jobj;

    @SuppressWarnings("unused")
    public AVJson(String str) {
        // Only JSON object text parses here; array text, an empty string or malformed input leaves
        // the wrapper holding nothing, so every conversion returns its default.
        try {
            this._jobj = new JSONObject(str);
        } catch (Exception ex) {
            this._jobj = null;
        }
    }

    public AVJson(Object obj) {
        this._jobj = obj;
    }

    @SuppressWarnings("unused")
    public AVJson get(Object key) {
        if (_jobj == null) return null;
        // A null result means nothing was wrapped or the value is a scalar. Any exception below,
        // such as a missing key or an index past the end, yields an empty wrapper instead, and the
        // get helpers treat both cases alike.
        try {
            if (_jobj instanceof JSONArray) {
                int n = 0;
                // String keys on an array are parsed as indexes, so "2" reads element 2 and "x"
                // falls into an empty wrapper.
                if (key instanceof Integer) n = (Integer) key;
                else n = Integer.parseInt((String) key);
                return new AVJson(((JSONArray) _jobj).get(n));
            } else {
                String k = "";
                if (key instanceof String) k = (String) key;
                else k = key.toString();
                if (_jobj instanceof JSONObject) {
                    return new AVJson(((JSONObject) _jobj).get(k));
                } else {
                    return null;
                }
            }
        } catch (Exception ex) {
            return new AVJson(null);
        }
    }

    @SuppressWarnings("unused")
    public int toInt() {
        if (_jobj == null) return 0;
        if (_jobj instanceof Integer) return (Integer) _jobj;
        try {
            // Values that are not Integers go through their text, so the string "42" gives 42, but
            // a Double 3.0 prints as "3.0" and falls back to 0.
            return Integer.parseInt(_jobj.toString());
        } catch (Exception ex) {
            return 0;
        }
    }

    @SuppressWarnings("unused")
    public long toLong() {
        if (_jobj == null) return 0;
        if (_jobj instanceof Long) return (Long) _jobj;
        try {
            return Long.parseLong(_jobj.toString());
        } catch (Exception ex) {
            return 0;
        }
    }

    @SuppressWarnings("unused")
    public String toStr() {
        if (_jobj == null) return "";
        String v = _jobj.toString();
        // A JSON null prints as the text null and is reported as an empty string.
        if ("null".equals(v)) v = "";
        return v;
    }

    @SuppressWarnings("unused")
    public boolean toBool() {
        if (_jobj == null) return false;
        // Only real booleans count; the string "true" still gives false.
        if (_jobj instanceof Boolean) return (Boolean) _jobj;
        return false;
    }

    @SuppressWarnings("unused")
    public String getStr(String key) {
        AVJson c = get(key);
        if (c == null) return "";
        return c.toStr();
    }

    @SuppressWarnings("unused")
    public int getInt(String key) {
        AVJson c = get(key);
        if (c == null) return 0;
        return c.toInt();
    }

    @SuppressWarnings("unused")
    public boolean getBool(String key) {
        AVJson c = get(key);
        if (c == null) return false;
        return c.toBool();
    }

    @SuppressWarnings("unused")
    public JSONObject toJSONObject() {
        if (_jobj == null) return null;
        return ((JSONObject) _jobj);
    }

    @SuppressWarnings("unused")
    public List<AVJson> toList() {
        List<AVJson> jsons = new ArrayList<>();
        if (_jobj instanceof JSONArray) {
            JSONArray arr = (JSONArray) _jobj;
            for (int i = 0; i < arr.length(); i++) {
                AVJson json = get(i);
                if (json == null) break;
                jsons.add(json);
            }
            return jsons;
        } else {
            return jsons;
        }
    }

    @SuppressWarnings("unused")
    public List<AVJson> getList(String key) {
        AVJson c = get(key);
        if (c == null) return new ArrayList<>();
        return c.toList();
    }

    @SuppressWarnings("unused")
    public double toDouble() {
        if (_jobj == null) return 0;
        if (_jobj instanceof Double)
            return ((Double) _jobj).doubleValue();
        try {
            return Double.parseDouble(_jobj.toString());
        } catch (Exception ex) {
            return 0;
        }
    }

    private String emptyStr = new JSONObject().toString();

    @Override
    @SuppressWarnings("unused")
    public String toString() {
        try {
            return _jobj.toString();
        } catch (Exception ex) {
            return "";
        }
    }

}
