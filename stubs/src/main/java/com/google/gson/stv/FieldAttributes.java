package com.google.gson.stv;

/**
 * Stand-in for the repackaged Gson's FieldAttributes, which ExclusionStrategy names; no caller reads
 * any of its members.
 */
public final class FieldAttributes {
}
