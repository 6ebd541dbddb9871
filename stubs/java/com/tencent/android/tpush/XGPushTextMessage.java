/* Stand-in for the push SDK's text message, made by the base receiver from a broadcast. */
package com.tencent.android.tpush;

public class XGPushTextMessage {
	private final String content;
	private final String customContent;

	public XGPushTextMessage(String content, String customContent) {
		this.content = content;
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}

	/**
	 * The text comes out only through toString here; the SDK's message also has getContent and
	 * getTitle.
	 */
	@Override
	public String toString() {
		return content;
	}
}
