/*
 * Sign classes a TrafficSign can hold. buildXml writes the constant's name, so renaming or
 * reordering by name changes the XML text; NotRecognized covers unmatched signs.
 */
package com.norderia.torvoDor.data;

public enum TrafficSignType
{
	Speed10,
	Speed20,
	Speed30,
	Speed40,
	Speed50,
	Speed60,
	Speed70,
	Speed80,
	Speed90,
	Speed100,
	Speed110,
	Speed120,
	Speed130,
	NoEntry,
	Roundabout,
	Stop,
	Yield,
	NoTrucks,
	NoOverTake,
	NoTurn,
	NoUTurn,
	TurnRight,
	TwoArrows,
	UrbanRoad,
	ClosedRoad,
	NoParking,
	UrbanRoadEU,
	PedestrianCrossing,
	CancelSpeedLimit,
	GeneralLimit,
	BicycleLane,
	UpArrow,
	
	NotRecognized
}
