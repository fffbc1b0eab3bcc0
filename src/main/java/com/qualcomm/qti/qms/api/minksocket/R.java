package com.qualcomm.qti.qms.api.minksocket;

public final class R { private R() {} }
