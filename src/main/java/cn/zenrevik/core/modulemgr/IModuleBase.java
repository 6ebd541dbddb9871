/*
 * Lifecycle of a module: init once after creation, release when dropped.
 */
package cn.zenrevik.core.modulemgr;

public interface IModuleBase {
	void init();

	void release();
}
