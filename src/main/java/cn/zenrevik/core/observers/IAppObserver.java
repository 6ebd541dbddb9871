/*
 * Callbacks for the app moving to the foreground and to the background.
 */
package cn.zenrevik.core.observers;

public interface IAppObserver {
	void IAppObserver_OnForground();

	void IAppObserver_OnBackground();
}
