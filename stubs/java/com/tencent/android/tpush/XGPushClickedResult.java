/* Stand-in for the push SDK's notification click, made by the base receiver from a broadcast. */
package com.tencent.android.tpush;

/**
 * Holds only the custom content, unlike the SDK's click result, which also gives title and
 * content.
 */
public class XGPushClickedResult {
	private final String customContent;

	public XGPushClickedResult(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}
}
