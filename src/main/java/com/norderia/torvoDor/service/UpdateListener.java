/*
 * A single no-argument callback interface; onUpdate carries no data.
 */
package com.norderia.torvoDor.service;

public interface UpdateListener {
	void onUpdate();
}
