/* Stand-in for the push SDK's shown-notification result: the app reads nothing from it. */
package com.tencent.android.tpush;

/**
 * Empty here; the SDK's result carries title and content.
 */
public class XGPushShowedResult {
}
