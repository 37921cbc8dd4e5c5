package com.alrono.wisoapp.framework.bluetooth;

/**
 * Maintains firmware programming progress data
 */
class FirmwareProgress {

	int position; // current file position
	short sequence; // current block sequence number
	short chunkSize; // chunk size
	int count; // total command count
	int ticks;  // programming task tick count
	final BleConnectionHelper owner;

	// constructor
	FirmwareProgress(BleConnectionHelper owner) {
		this.owner = owner;
		position = 0;
		sequence = 0;
		chunkSize = 0;
		count = 0;
		ticks = 0;
	}

	// reset progress data
	void reset() {
		this.position = 0;
		this.sequence = 0;
		this.count = 0;
		this.ticks = 0;
		// The chunk size is the block count: the image length in 4-byte words (minor) over 4. The
		// constructor leaves it at 0 until reset runs.
		this.chunkSize = (short) (owner.firmwareHeader.minor / 4);
	}
}
