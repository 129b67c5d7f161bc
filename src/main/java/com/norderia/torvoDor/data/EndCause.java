/*
 * Reasons a run ended. Statistics keeps one, starting at NotSet, and writes the constant's name as
 * EndCause.
 */
package com.norderia.torvoDor.data;

public enum EndCause
{
	NotSet,
	Unmounted,
	Exit,
	Introduction,
	Settings,
	Share,
	ActivateCam,
	Accessories,
	Upgrade,
	Analytics
}
