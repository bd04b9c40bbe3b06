/*
 * Card event with no fields, so its type alone is the signal.
 */
package com.rentalio.umasou.app.event;

public class CardsRefreshforceEvent implements CardsEvent{

}
