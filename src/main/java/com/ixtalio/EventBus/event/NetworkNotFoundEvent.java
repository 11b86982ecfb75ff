package com.ixtalio.EventBus.event;

/**
 * Indicates network not found event
 */
public class NetworkNotFoundEvent
{

}
