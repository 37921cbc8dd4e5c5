package com.google.android.gms.common;

final class dc$1 extends bl {
	dc$1(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected byte[] zznr() {
		return j.zzbX("");
	}
}
