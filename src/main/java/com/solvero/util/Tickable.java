/*
 * A Runnable that can also be advanced one step with tick() and halted with stop().
 */
package com.solvero.util;

public interface Tickable extends Runnable {
	public void tick();
	public void stop();
}
