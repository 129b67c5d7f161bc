/*
 * Five states with no behaviour attached; their meaning lies with the code that sets and reads
 * them.
 */
package com.norderia.torvoDor.data;

public enum StartStatus 
{
	None,
	Started,
	StartFailed,
	Succeeded,
	Failed
}
