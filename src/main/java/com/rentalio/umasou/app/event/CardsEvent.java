/*
 * Marker interface with no methods, implemented by several event classes here.
 */
package com.rentalio.umasou.app.event;

public interface CardsEvent {

}
