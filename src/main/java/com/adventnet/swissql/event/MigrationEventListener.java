package com.adventnet.swissql.event;

/**
 * Implementations receive each MigrationEvent through handleEvent.
 */
public interface MigrationEventListener {

	/**
	* Invoked by the migration subsystem when an event occurs. 
	*/
	public void handleEvent(MigrationEvent event);
	
}
