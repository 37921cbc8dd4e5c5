package com.google.android.gms.common;

final class dc {
	static final j[] a = {
			new dc$1(j.zzbX("")),
			new dc$2(j.zzbX("")) };

}
