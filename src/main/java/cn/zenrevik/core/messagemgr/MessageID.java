/*
 * Keys under which MessageManager keeps and notifies its observer lists.
 */
package cn.zenrevik.core.messagemgr;

public enum MessageID {
	OBSERVER_APP
}
