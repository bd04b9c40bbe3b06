/*
 * Empty event class with no fields, so only its type carries meaning.
 */
package com.rentalio.umasou.app.event;

public class UpdateStartEvent {
}
