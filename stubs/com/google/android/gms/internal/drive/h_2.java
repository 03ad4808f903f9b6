// Stand-in for the Google Drive API's table of file metadata fields: each field has its own
// name, as FieldRegistry registers them.
package com.google.android.gms.internal.drive;

import drive.metadata.StringMetadataField;

/**
 * Forty-three constant fields, h_2.a through h_2.Q, each built with 0 as its second constructor
 * argument; the class holds no other state or logic.
 */
public final class h_2 {
    public static final StringMetadataField a = new StringMetadataField("h_2.a", 0);
    public static final StringMetadataField b = new StringMetadataField("h_2.b", 0);
    public static final StringMetadataField c = new StringMetadataField("h_2.c", 0);
    public static final StringMetadataField d = new StringMetadataField("h_2.d", 0);
    public static final StringMetadataField e = new StringMetadataField("h_2.e", 0);
    public static final StringMetadataField f = new StringMetadataField("h_2.f", 0);
    public static final StringMetadataField g = new StringMetadataField("h_2.g", 0);
    public static final StringMetadataField h = new StringMetadataField("h_2.h", 0);
    public static final StringMetadataField i = new StringMetadataField("h_2.i", 0);
    public static final StringMetadataField j = new StringMetadataField("h_2.j", 0);
    public static final StringMetadataField k = new StringMetadataField("h_2.k", 0);
    public static final StringMetadataField l = new StringMetadataField("h_2.l", 0);
    public static final StringMetadataField m = new StringMetadataField("h_2.m", 0);
    public static final StringMetadataField n = new StringMetadataField("h_2.n", 0);
    public static final StringMetadataField o = new StringMetadataField("h_2.o", 0);
    public static final StringMetadataField p = new StringMetadataField("h_2.p", 0);
    public static final StringMetadataField q = new StringMetadataField("h_2.q", 0);
    public static final StringMetadataField r = new StringMetadataField("h_2.r", 0);
    public static final StringMetadataField s = new StringMetadataField("h_2.s", 0);
    public static final StringMetadataField t = new StringMetadataField("h_2.t", 0);
    public static final StringMetadataField u = new StringMetadataField("h_2.u", 0);
    public static final StringMetadataField v = new StringMetadataField("h_2.v", 0);
    public static final StringMetadataField w = new StringMetadataField("h_2.w", 0);
    public static final StringMetadataField x = new StringMetadataField("h_2.x", 0);
    public static final StringMetadataField y = new StringMetadataField("h_2.y", 0);
    public static final StringMetadataField z = new StringMetadataField("h_2.z", 0);
    public static final StringMetadataField A = new StringMetadataField("h_2.A", 0);
    public static final StringMetadataField B = new StringMetadataField("h_2.B", 0);
    public static final StringMetadataField C = new StringMetadataField("h_2.C", 0);
    public static final StringMetadataField D = new StringMetadataField("h_2.D", 0);
    public static final StringMetadataField E = new StringMetadataField("h_2.E", 0);
    public static final StringMetadataField F = new StringMetadataField("h_2.F", 0);
    public static final StringMetadataField G = new StringMetadataField("h_2.G", 0);
    public static final StringMetadataField H = new StringMetadataField("h_2.H", 0);
    public static final StringMetadataField I = new StringMetadataField("h_2.I", 0);
    public static final StringMetadataField J = new StringMetadataField("h_2.J", 0);
    public static final StringMetadataField K = new StringMetadataField("h_2.K", 0);
    public static final StringMetadataField L = new StringMetadataField("h_2.L", 0);
    public static final StringMetadataField M = new StringMetadataField("h_2.M", 0);
    public static final StringMetadataField N = new StringMetadataField("h_2.N", 0);
    public static final StringMetadataField O = new StringMetadataField("h_2.O", 0);
    public static final StringMetadataField P = new StringMetadataField("h_2.P", 0);
    public static final StringMetadataField Q = new StringMetadataField("h_2.Q", 0);
}
