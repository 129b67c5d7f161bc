/*
 * Kinds of acceleration event. buildXml writes the constant's name as the Event text, so renaming
 * a constant changes the report.
 */
package com.norderia.torvoDor.data;

public enum AccEventType
{
	None,
	MediumBrake,
	HardBrake,
	MediumAcc,
	HardAcc,
	LeftTurn,
	RightTurn
}
