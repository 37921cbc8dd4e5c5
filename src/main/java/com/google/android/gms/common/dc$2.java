package com.google.android.gms.common;

final class dc$2 extends bl {
	dc$2(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected byte[] zznr() {
		return j.zzbX("");
	}
}
