package com.alrono.wisoapp.framework.bluetooth;

import java.util.TimerTask;

/**
 * A timer task that performs firmware programming
 */
class ProgrammingTask extends TimerTask {

	final BleConnectionHelper owner;

	ProgrammingTask(BleConnectionHelper owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Ticks advance on every run, even when no update is in progress. Idle ticks therefore
		// shift the 40-tick refresh.
		owner.progress.ticks++;
		if (owner.firmwareUpdating) {
			owner.sendNextBlock();
			// refresh the progress every 40 ticks
			if (owner.progress.ticks % 40 == 0)
				owner.updateProgress();
		}
	}
}
