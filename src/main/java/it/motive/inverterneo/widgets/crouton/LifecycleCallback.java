package it.motive.inverterneo.widgets.crouton;

/**
 * LifecycleCallback can be used to receive callbacks on the lifecycle events of a
 * Crouton.
 */
public interface LifecycleCallback {
	/**
	 * Called when a Crouton is displayed.
	 */
	void onDisplayed();

	/**
	 * Called when a Crouton is removed.
	 */
	void onRemoved();
}
