/* Stand-in for the push SDK's register result: the app reads nothing from it. */
package com.tencent.android.tpush;

/**
 * Empty here; the SDK's result carries the device token.
 */
public class XGPushRegisterResult {
}
