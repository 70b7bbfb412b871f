package com.lordevia.wrapper;

/**
 * One entry of the app's message list: the message's number and its name.
 */
public class SenderItem {
	public int messageNumber;
	public String messageName;
}
