package com.talvato.sas.generic.analytics;

public final class R {
	private R() {
	}
}
