/*
 * Card event with no state, so code typed to CardsEvent can accept it.
 */
package com.rentalio.umasou.app.event;

public class PostPicEvent implements CardsEvent{

}
