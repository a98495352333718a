/*
 * Stand-in for the WeChat SDK (share and pay), which no served package provides: only the members
 * the app calls. Shares are kept for a test to read and accepted; a pay request is answered unpaid
 * unless a test sets the next answer.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
