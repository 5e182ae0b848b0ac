/*
 * Abstract callback that receives one event's parameters as a name-to-value map.
 */
package com.velsabex.protocol.event;

import java.util.Map;

public abstract class EventListener {

	public abstract void onEvent(final Map<String, Object> param);

}
